/**
 * Class ROCPoint
 *
 * Represents one specific position in ROC space.
 *
 * TPR - True Positive Rate, likewise, the Sensitivity
 * FPR - False Positive Rate, also, (1 - Specificity)
 * boundaryValue - An optional attribute to record that the TPR and FPR values in
 *                 the ROC space are measured at a specific boundary value.
 */
public class ROCPoint {
    private float TPR;
    private float FPR;
    private float boundaryValue;

    /**
     * The arguments come in the order TPR, FPR, while toString prints FPR first. Both are floats,
     * so swapping them is not caught. Nothing here checks that either rate lies in 0..1.
     */
    public ROCPoint(float TPR, float FPR, float boundaryValue) {
        this.TPR = TPR;
        this.FPR = FPR;
        this.boundaryValue = boundaryValue;
    }

    public float getTPR() {
        return TPR;
    }

    public void setTPR(float TPR) {
        this.TPR = TPR;
    }

    public float getFPR() {
        return FPR;
    }

    public void setFPR(float FPR) {
        this.FPR = FPR;
    }

    public float getBoundaryValue() {
        return boundaryValue;
    }

    public void setBoundaryValue(float val) {
        this.boundaryValue = val;
    }

    @Override
    public String toString() {
        return "ROC: FPR=" + FPR + " TPR=" + TPR + " Boundary=" + boundaryValue;
    }
}
