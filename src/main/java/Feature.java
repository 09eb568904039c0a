import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One column of the data set. Its type is 'U' until the first non-empty value, then stays 'N' or
 * 'C'. known, cValue and nValue are indexed by instance position and stay aligned with the labels
 * only through DataSet.swapInstances.
 */
public class Feature implements Comparable<Feature> {

    String name;
    char type;
    int nInstances;
    boolean[] known;
    ArrayList<CategoricalValue> categoricalValues = new ArrayList<>();
    CategoricalValue[] cValue;
    float[] nValue;
    /**
     * Stays 0 until computeWeight runs.
     */
    float weight = 0;               // The feature weight, between -1 and 1
    int verbosity;
    PrintWriter logWriter;

//****************************************************************************
    public Feature(String name, int nInstances, PrintWriter logWriter, int verbosity) {
        this.name = name;
        this.nInstances = nInstances;
        // A column with only missing values keeps type 'U'.
        type = 'U'; // unknown type
        known = new boolean[nInstances];
        cValue = new CategoricalValue[nInstances];
        nValue = new float[nInstances];
        this.logWriter = logWriter;
        this.verbosity = verbosity;
    }

//****************************************************************************
    // Return the feature name
    public String getName() {
        return name;
    }

//****************************************************************************
    // Return the feature data type
    public char getType() {
        return type;
    }

//****************************************************************************
    // Return true if the feature is categorical
    public boolean categorical() {
        return (type == 'C');
    }

//****************************************************************************
    // Return the weight of this feature
    public float getWeight() {
        return weight;
    }

//****************************************************************************
    // Return the array of categorical values
    public ArrayList<CategoricalValue> getCategoricalValues() {
        return categoricalValues;
    }

//****************************************************************************
    // Return the array of numeric values
    public float[] getNValue() {
        return nValue;
    }

//****************************************************************************
    // Return the value of instance i in the numerical array
    public float getNValue(int i) {
        return nValue[i];
    }

//****************************************************************************
    // Store the value nv at position inst in the numerical array
    public void setNValue(int inst, float nv) {
        nValue[inst] = nv;
    }

//****************************************************************************
    // Return the number of categorical values
    public int getCatValueSize() {
        return categoricalValues.size();
    }

//****************************************************************************
    // Store the categorical value cv of instance inst in the categorical values array
    public void setCValue(int inst, CategoricalValue cv) {
        cValue[inst] = cv;
    }

//****************************************************************************
    // Return the categorical value of instance inst
    public CategoricalValue getCValue(int inst) {
        return cValue[inst];
    }

//****************************************************************************
    // Return the print value of an instance that can be
    // 1) a String in case of numerical feature
    // 2) one of the category names, in case of a categorical feature
    public String getValue(int i) {
        // A missing value gives an empty string, so DataSet.save writes an empty field.
        if (!known[i]) {
            return "";
        } else if (type == 'C') {
            return cValue[i].getName();
        } else {
            return "" + nValue[i];
        }
    }

//****************************************************************************
    // Return a more detailed print value of an instance that can be:
    // 1) for example "23.4 (20..30)" in case of categorized numerical feature
    // 2) one of the category names, in case of a categorical feature
    public String getStringValueDetailed(int instance) {
        // For a numerical feature, cValue holds the bucket set by placeCatValues or toCategorical,
        // so a known value can only be printed after that has run.
        if (type == 'U') {
            return "U";
        } else if (type == 'N') {
            if (known[instance]) {
                return Float.toString(nValue[instance]) + " (" + cValue[instance].getName() + ")";
            } else {
                return "?";
            }
        } else {
            if (known[instance]) {
                return cValue[instance].getName();
            } else {
                return "?";
            }
        }
    }

//****************************************************************************
    // Return true if feature is numerical false otherwise
    public boolean numerical() {
        return (type == 'N');
    }

//****************************************************************************
    // Return true if the instance is known false if it is missing
    public boolean getKnown(int instance) {
        return known[instance];
    }

//****************************************************************************
    // Set the instance known field to value
    public void setKnown(int instance, Boolean value) {
        // The Boolean is unboxed; a null value throws NullPointerException.
        known[instance] = value;
    }

//****************************************************************************
    // Compute the scores for each categorical value using the instances in the ranges [firstStart, firstStart+firstCount) and [secondStart, secondStart+secondCount). These may be the values of all the instances in the dataset, or be only the ones in the training fold
    public void computeCatRisks(char[] classLabel, int firstStart, int firstCount, int secondStart, int secondCount) {
        // Each categorical value starts again from no counts and no score, so the scores come from
        // these ranges alone. Every known instance in the ranges needs a non-null cValue.
        char c;
        for (CategoricalValue cV : categoricalValues) {
            cV.resetCounts();
        }
        for (int i = firstStart; i < firstStart + firstCount; i++) {
            if (this.getKnown(i)) {
                c = classLabel[i];
                cValue[i].incClassCount(c);
            }
        }
        for (int i = secondStart; i < secondStart + secondCount; i++) {
            if (this.getKnown(i)) {
                c = classLabel[i];
                cValue[i].incClassCount(c);
            }
        }
        // Values with no counted instance keep the score -1.
        for (CategoricalValue cV : categoricalValues) {   // Compute the score for each categorical value
            cV.computeScore();
        }
    }

//****************************************************************************
    // Find the categorical value that corresponds to the name string.
    // If such a category does not exist one is created
    private CategoricalValue updateCatValue(String name) {
        // Exact, case-sensitive match by linear search.
        for (int cv = 0; cv < categoricalValues.size(); cv++) {     // Search the categorical values of the feature to find which one corresponds to "name"
            if (categoricalValues.get(cv).getName().equals(name)) {
                return categoricalValues.get(cv);
            }
        }
        // The value was not found! Creating a new category for this string value
        CategoricalValue newValue = new CategoricalValue(name);
        categoricalValues.add(newValue);
        return newValue;
    }

//****************************************************************************
    // Store the value of instance i. A numerical value is stored in the numerical array; otherwise the existing
    // category named "stringValue" is used, or created if it does not exist. Mixing types in one feature exits the program
    public void setValue(int i, String stringValue) {
        float floatValue;
        // An empty field is missing: known stays false and the type is left as it is.
        if (stringValue.length() > 0) {          // !!! If the value is not missing !!!
            try {
                // Parsing decides the type. The first non-empty value fixes it, and a later value
                // of the other kind exits the program. Strings such as "NaN" or "1e3" parse as
                // numbers.
                floatValue = Float.parseFloat(stringValue);  // Check if the value is Numerical or categorical
                if (type == 'C') {
                    System.out.println("Type missmatch! Expected: Categorical, Found Numerical for feature: " + name + " instance " + i + " floatVlue=" + floatValue + " stringValue=" + stringValue);
                    System.exit(1);
                } else {
                    type = 'N';
                    nValue[i] = floatValue;
                    known[i] = true;
                }
            } catch (java.lang.NumberFormatException e) {
                if (type == 'N') {
                    System.out.println("Type missmatch! Expected: Numerical, Found Categorical for feature: " + name + " instance " + i + " stringValue=" + stringValue);
                    System.exit(1);
                } else {
                    type = 'C';
                    cValue[i] = updateCatValue(stringValue);
                    known[i] = true;
                }
            }
        }
    }

//****************************************************************************
    // Convert the numerical values of this feature in the dataset to categorical ones. The process is supervised, meaning that the dataset instances have known class labels.
    // The split values are decided from an ROC curve. If the AUC of this feature is not better than the chance the produced categories will have "NegInf..PosInf", meaning
    // that all instances will actually belong to a single category.
    public void toCategorical(int firstStart, int firstCount, int secondStart, int secondCount, char[] classLabel) {
        // The first thing to do is to determine the Number of Known instances, as well as the number of P and N among the known
        int nKnown = 0;
        // Only known instances of the two ranges, the training part, are counted.
        int N = 0;
        int P = 0;
        for (int i = firstStart; i < firstStart + firstCount; i++) {
            if (known[i]) {
                nKnown++;
                if (classLabel[i] == 'P' || classLabel[i] == 'S') {
                    P++;
                } else {
                    N++;
                }
            }
        }
        for (int i = secondStart; i < secondStart + secondCount; i++) {
            if (known[i]) {
                nKnown++;
                if (classLabel[i] == 'P' || classLabel[i] == 'S') {
                    P++;
                } else {
                    N++;
                }
            }
        }

        // Then, we create an array trainIndexes that stores the indexes of the KNOWN instances
        // This is needed to be able to sort the known instances correctly
        int[] trainIndexes = new int[nKnown];
        // trainIndexes is filled in range order; selectionSort then orders it by value.
        int j = 0;
        for (int i = 0; i < firstCount; i++) {
            if (known[firstStart + i]) {
                trainIndexes[j++] = firstStart + i;
            }
        }
        for (int i = 0; i < secondCount; i++) {
            if (known[secondStart + i]) {
                trainIndexes[j++] = secondStart + i;
            }
        }

        // Sort the array using the nValue array
        selectionSort(trainIndexes);

        // Preparing to find the thresholds of this feature (the values that are going to split the numerical feature categories)
        if (P != 0 && N != 0) {         // The numerical feature is usable only when P!=0 and N!=0
            // Both classes must be present, because a P or N of zero would divide by zero in the
            // rates below.
            float AUC = 0.5f;
            int curN = N;
            int curP = P;
            float curTPR = 1;
            float curFPR = 1;
            ArrayList<ROCPoint> tempPoints = new ArrayList<>();
            // Each step moves instance j below the cut, so curP and curN count the instances above
            // it. They give the rates of calling "value above cut" positive. For example, with
            // P=2, N=2 and a negative at j=0: FPR is 0.5, TPR is 1 and AUC is 0.75.
            for (j = 0; j < trainIndexes.length - 1; j++) {    // For each one of the tested instances
                if (classLabel[trainIndexes[j]] == 'P' || classLabel[trainIndexes[j]] == 'S') {
                    curP--;
                } else {
                    curN--;
                }
                float FPR = (float) curN / (float) N;   // The False Positive Rate for this value
                float TPR = (float) curP / (float) P;   // The True Positive Rate for this value
                // This is the area under (0,0), (FPR,TPR), (1,1): 0.5*FPR*TPR +
                // 0.5*(TPR+1)*(1-FPR) = (1+TPR-FPR)/2.
                AUC = (float) ((1 + TPR - FPR) * 0.5);  // The AUC for this ROC point

                // Only between two different values and with an AUC other than 0.5 is a threshold usable
                if (nValue[trainIndexes[j]] != nValue[trainIndexes[j + 1]]) {
                    // A cut can only separate two different values, so equal neighbours are
                    // skipped. Points on the diagonal, with AUC exactly 0.5, are skipped too.
                    if (AUC != 0.5) {
                        if (AUC > 0.5) {
                            // The point lies above the diagonal and is stored as it is
                            if ((curTPR - TPR <= 0) && (curFPR - FPR <= 0)) {        // the point did not move down in both TPR and FPR
                                // The point is still kept after the message.
                                System.out.println(TPR + " " + FPR + " problem");
                            }
                            curTPR = TPR;
                            curFPR = FPR;
                            // The threshold is the midpoint of the two neighbouring values; 2 and
                            // 4 give 3.
                            ROCPoint rp = new ROCPoint(TPR, FPR, (nValue[trainIndexes[j]] + nValue[trainIndexes[j + 1]]) / 2);
                            tempPoints.add(rp); // store the value as it is (no interchange done)
                        } else {// because the AUC is <0.5 the point lies below the diagonal, so TPR and FPR are interchanged
                            // Below the diagonal the feature predicts negatives, so the point is
                            // mirrored above it by swapping TPR and FPR.
                            if ((curFPR - TPR <= 0) && (curTPR - FPR <= 0)) { // the point did not move down in both TPR and FPR
                                System.out.println(TPR + " " + FPR + " problem");
                            }
                            curFPR = TPR;
                            curTPR = FPR;
                            ROCPoint rp = new ROCPoint(FPR, TPR, (nValue[trainIndexes[j]] + nValue[trainIndexes[j + 1]]) / 2);
                            tempPoints.add(rp); // store the interchanged values of TPR and FPR
                        }
                    }
                }
            }

            // The tempPoints are in reverse order: the first point is the upper right one and the last is the lower left one.
            // The order is reversed so that the points go from (0,0) towards (1,1),
            // swapping the points one by one between the first and the last

            ROCPoint[] rocPoints = new ROCPoint[tempPoints.size()];
            // Points were collected from high rates to low, that is from near (1,1) toward (0,0).
            // The reversal makes them run from (0,0) upward. An odd middle point keeps its place.
            if (tempPoints.size() % 2 != 0) { // if tempPoints size is odd
                rocPoints[tempPoints.size() / 2] = tempPoints.get(tempPoints.size() / 2); // copy the middle point from tempPoints to rocPoints
            }

            for (j = 0; j < tempPoints.size() / 2; j++) {
                rocPoints[j] = tempPoints.get(tempPoints.size() - 1 - j);  // a point from the end goes to the beginning
                rocPoints[tempPoints.size() - 1 - j] = tempPoints.get(j);  // a point from the beginning goes to the end
            }

            // tempPoints is now ascending in both rates.
            tempPoints.clear();
            for (j = 0; j < rocPoints.length; j++) {
                tempPoints.add(rocPoints[j]);
            }

            // use the points (ROCPoints) that have been found so far to create the convex hull

            if (tempPoints.size() > 1) {
                // One pass only compares original neighbours, so removing a point can expose a new
                // concavity. Passes repeat until none is found or only one point is left.
                boolean checkTermination = findConvexHull(tempPoints);
                // Continue checking the points and discarding the points that cause concavities until there are no concave sections (checkTermination==false)
                while (checkTermination == true && tempPoints.size() > 1) {
                    checkTermination = findConvexHull(tempPoints);
                }
            }

            // the remaining points of the convex hull are moved back to an array list (thresholdList)
            ArrayList<Float> thresholdList = new ArrayList<>();
            for (j = 0; j < tempPoints.size(); j++) {
                thresholdList.add(tempPoints.get(j).getBoundaryValue());
            }
            // There is one threshold per hull point; three thresholds allow up to four categories.
            if (thresholdList.size() > 0) {
                placeCatValues(thresholdList);
            } else { // The numerical feature has no usable thresholds. As a result all known instances belong to a single category
                // Old categories are dropped. All known instances, not only those in the training
                // ranges, get the single category. Unknown instances keep their old cValue.
                categoricalValues.clear();
                for (int k = 0; k < nInstances; k++) {
                    if (known[k]) {
                        cValue[k] = updateCatValue("NegInf..PosInf");
                    }
                }
            }

        } else { // a non-discriminative numerical values (all or no P) is transformed to a single category, meaning that all instances are known but belong to this single category
            // The same single category is used when one class is absent from the training ranges.
            categoricalValues.clear();
            for (int k = 0; k < nInstances; k++) {
                if (known[k]) {
                    cValue[k] = updateCatValue("NegInf..PosInf");
                }
            }
        }
    } // End of toCategorical

//****************************************************************************
    // Discard the ROCPoints that cause concavities. Return true if a concavity was found, false otherwise
    public boolean findConvexHull(ArrayList<ROCPoint> thresholdList) {
        // thresholdList is changed in place; the caller reads the result from it.
        boolean concavityFound = false;
        float TOLERANCE = 0;
        ROCPoint currentCheckPoint = thresholdList.get(0);
        ArrayList<ROCPoint> valuesKept = new ArrayList<>();

        // This is the slope from (0,0) to the first point. A positive TPR over an FPR of 0 gives
        // Infinity, whose atan is π/2.
        float previousSlope = currentCheckPoint.getTPR() / currentCheckPoint.getFPR();
        // The sentinel (1,1) gives the last real point a next segment. It never sits at i-1, so it
        // never enters valuesKept, and it is removed when nothing is dropped.
        thresholdList.add(new ROCPoint(1, 1, -1));
        for (int i = 1; i < thresholdList.size(); i++) {
            ROCPoint pointNext = thresholdList.get(i);
            float slope = (pointNext.getTPR() - currentCheckPoint.getTPR()) / (pointNext.getFPR() - currentCheckPoint.getFPR());
            float angleDiff = (float) (Math.atan(previousSlope) - Math.atan(slope));

            // On a convex curve the slope falls at every point. A turn of 0 or upward drops the
            // point at i-1; tolerance is 0, so collinear points are dropped as well.
            if (angleDiff <= TOLERANCE) {
                // This means that there is a concavity. A point will be discarded
                concavityFound = true;
            } else {
                valuesKept.add(thresholdList.get(i - 1)); // Keep the previous point
            }
            // This also advances past a dropped point, so the next comparison still uses it.
            currentCheckPoint = thresholdList.get(i);
            previousSlope = slope;
        }
        // If there are concavities, then replace the ArrayList with the one that has the good points (ROCPoint)
        if (concavityFound) {
            thresholdList.clear();
            for (int i = 0; i < valuesKept.size(); i++) {
                thresholdList.add(valuesKept.get(i));
            }
        } else {
            // The artificial extra point is not needed, remove it
            thresholdList.remove(thresholdList.size() - 1);
        }
        return concavityFound;
    }

//****************************************************************************
    // Place the categorical values at appropriate places among the discrete steps. The process creates
    // an arraylist of categorical values to place at each known instance.
    // The threshold values are arranged in ascending order.
    // For example if the threshold values are -2 0 1 5
    // The Values to be placed will be: <-2, -2..0, 0..1, 1..5, 5<
    public void placeCatValues(ArrayList<Float> thresholdList) {
        // The caller's list is sorted ascending in place, and the buckets below rely on that
        // order.
        Collections.sort(thresholdList);
        if (verbosity > 3) {
            logWriter.print("The thresholds for categorizing the feature " + name + ": ");
            for (int i = 0; i < thresholdList.size(); i++) {
                logWriter.print(thresholdList.get(i) + " ");
            }
            logWriter.println();
            logWriter.flush();
        }

        // Places the categorical values according to the threshold
        categoricalValues.clear();                      // remove the existing categories for this "feature"
        for (int i = 0; i < nInstances; i++) {
            if (known[i]) {                             // consider only the instances that there is a known value for this feature
                // Floats print with a decimal, so thresholds 0 and 5 give "<0.0", "0.0..5.0" and
                // "5.0<". A value equal to a threshold goes to the bucket above it.
                if (nValue[i] < thresholdList.get(0)) {                 // For the smallest values
                    cValue[i] = updateCatValue("<" + thresholdList.get(0));
                } else {
                    for (int t = 1; t < thresholdList.size(); t++) {  // the buckets with values bigger than the minimum threshold
                        if (nValue[i] < thresholdList.get(t)) {
                            cValue[i] = updateCatValue(thresholdList.get(t - 1) + ".." + thresholdList.get(t));
                            break;
                        }
                    }
                    // This is checked after the loop because values at or above the last threshold
                    // found no bucket in it.
                    if (nValue[i] >= thresholdList.get(thresholdList.size() - 1)) {  // For the biggest values after the biggest threshold
                        cValue[i] = updateCatValue(thresholdList.get(thresholdList.size() - 1) + "<");
                    }
                }
            }
        }

    }

//****************************************************************************
    // Sorting the values nValue[indexes[]] in ascending order
    // using selection sort

    public void selectionSort(int[] indexes) {
        // Only the index array is reordered; nValue is untouched. Ties may come out in either
        // order. The cost is quadratic in the number of indexes.
        for (int i = 0; i < indexes.length - 1; i++) {
            int min = i;
            for (int j = i + 1; j < indexes.length; j++) {
                if (nValue[indexes[j]] < nValue[indexes[min]]) {
                    min = j;
                }
            }
            int temp = indexes[min];
            indexes[min] = indexes[i];
            indexes[i] = temp;
        }

    }

//****************************************************************************
    // Compute the risk scores for each one of the categorical values using all the instances
    public void computeCatScores(char[] label) {
        // Same accumulation as computeCatRisks, but over all instances.
        for (int i = 0; i < nInstances; i++) {
            if (known[i]) {
                cValue[i].incClassCount(label[i]);
            }
        }
        for (CategoricalValue cV : categoricalValues) {   // Compute the risk for each categorical value
            cV.computeScore();
        }
    }

//***************************************************************************
    // Sort the categoric values in descending order according to their risk
    public void sortCatValues() {
        // Highest score first; computeWeight walks the list in this order.
        Collections.sort(categoricalValues);
    }

//****************************************************************************
    // Compute the weight (= 2*(AUC-0.5)) for this feature using the ROC curve for the corresponding categoric values
    // The weight is in the range [-1,1].
    public void computeWeight() {
        // Each non-empty category, in list order, adds one ROC point from cumulative counts. For
        // example, A (P3,N1) then B (P1,N3) give TPR 0.75 and 1 and FPR 0.25 and 1. The AUC is
        // 0.09375+0.65625=0.75, so the weight is 0.5.
        int nPoints = categoricalValues.size();
        int size = 0;                          //  keeps track of the used size of the following arrays
        float[] TPR = new float[nPoints];
        float[] FPR = new float[nPoints];
        int[] Pcum = new int[nPoints];
        int[] Ncum = new int[nPoints];

        // A column with no categorical values (only missing values) has no ROC point; its weight
        // stays 0.
        if (nPoints == 0) {
            return;
        }
        Ncum[0] = 0;
        Pcum[0] = 0;
        for (CategoricalValue cv : categoricalValues) {
            // An empty category would only repeat the previous point.
            if (cv.getPcount() + cv.getNcount() > 0) {   // Ignore empty values
                if (size == 0) {
                    Pcum[0] = cv.getPcount();
                    Ncum[0] = cv.getNcount();
                } else {
                    Pcum[size] = Pcum[size - 1] + cv.getPcount();
                    Ncum[size] = Ncum[size - 1] + cv.getNcount();
                }
                size++;
            }
        }
        for (int v = 0; v < size; v++) {
            // Dividing by the totals, the last cumulative counts, puts the final point at (1,1).
            TPR[v] = (float) Pcum[v] / (float) Pcum[size - 1];
            FPR[v] = (float) Ncum[v] / (float) Ncum[size - 1];
        }

        if (verbosity > 4) {
            logWriter.println("\nFor feature " + name + " ROC points:");
            for (int v = 0; v < size; v++) {
                logWriter.println("  v=" + categoricalValues.get(v).getName() + " FPR=" + FPR[v] + " TPR=" + TPR[v]);
            }
        }

        // This is the first trapezoid from (0,0); the rest are added pairwise.
        float auc = (float) (0.5 * (FPR[0] * TPR[0]));      // auc= 0.5*(x1-x0)*(y0+y1)
        for (int v = 0; v < size - 1; v++) {
            auc += 0.5 * (TPR[v] + TPR[v + 1]) * (FPR[v + 1] - FPR[v]);
        }
        // An AUC of 0.5 gives 0, 1 gives 1 and 0 gives -1.
        weight = (float) (2 * (auc - 0.5));
    }

//****************************************************************************
    // Return the score of the category of instance inst, or -1 if the value is missing
    public float getScore(int inst) {
        // A missing value returns -1, the same as an unscored category.
        float score = -1;
        if (getKnown(inst)) {
            score = cValue[inst].getScore();
        }
        return score;
    }

//****************************************************************************
    // Create the rule set that corresponds to the current feature
    public String getRules() {
        /* For example:
            If type = "Gaussian outlier" Then Score=1, #cases=5
        */
        String ruleString = "\r\n";
        for (CategoricalValue cv : categoricalValues) {
            // Categories that were never scored are left out.
            if (cv.getScore() > -1) {
                ruleString += "If " + name + "=\"" + cv.getName() + "\" Then Score=" + cv.getScore() + ", #cases=" + (cv.getPcount() + cv.getNcount()) + "\r\n";
            }
        }
        return ruleString;
    }

    // compareTo is used in the function Collections.sort to sort the features based on their weights
    @Override
    public int compareTo(Feature otherFeature) {
        // Highest weight first.
        if (getWeight() > otherFeature.getWeight()) {
            return -1;
        } else if (getWeight() < otherFeature.getWeight()) {
            return 1;
        }
        return 0;
    }

//***********************************************************************

    @Override
    public String toString() {
        String featureString = name + "\t" + type + "\t" + weight;
        // Numerical and categorical features print the same way; type 'U' lists no categories.
        if (type == 'C') {
            for (CategoricalValue cv : categoricalValues) {
                featureString += "\n\t" + cv.getName() + "\tscore=" + cv.getScore() + ", counts: P=" + cv.getPcount() + " N=" + cv.getNcount();
            }
        }
        if (type == 'N') {
            for (CategoricalValue cv : categoricalValues) {
                featureString += "\n\t" + cv.getName() + "\tscore=" + cv.getScore() + ", counts: P=" + cv.getPcount() + " N=" + cv.getNcount();
            }
        }
        featureString += "\n";
        return featureString;
    }
}
