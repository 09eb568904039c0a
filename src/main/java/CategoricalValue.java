/**
 * Counts, for one named category, instances of class P (labels 'P' or 'S') and of any other class,
 * and turns the counts into a score, the P fraction. The score is -1 until computeScore sees a
 * non-zero total, and resetCounts returns to that state; compareTo orders higher scores first.
 */
public class CategoricalValue implements Comparable<CategoricalValue> {
    String name = "";
    float score;
    int nN;
    int nP;

    public CategoricalValue(String name) {
        this.name = name;
        nN = 0;
        nP = 0;
        score = -1;
    }

    public void resetCounts() {
        nN = 0;
        nP = 0;
        score = -1;
    }
    
    public String getName() {
        return name;
    }

    public float getScore() {
        return score;
    }

    public int getNcount() {
        return nN;
    }
    
    public int getPcount() {
        return nP;
    }

    public void incClassCount(char c) {
        // Any label other than 'P' or 'S', including unexpected characters, is counted as N.
        if (  c=='P' || c=='S')
            nP++;
        else
            nN++;
    }

    public void computeScore() {
        int sum = nP + nN;
        // For example nP=3, nN=1 gives 0.75; with no counts the score stays -1.
        if (sum > 0)
            score = (float) nP / (float) sum;
    }

    // compareTo is used in the function Collections.sort to sort the
    // categorical values for a feature for classification purposes
    @Override
    public int compareTo(CategoricalValue otherCategoricalValue) {
        // The comparison is reversed, so a sort puts the highest score first.
        if (score < otherCategoricalValue.score)
            return 1;
        else if (score > otherCategoricalValue.score)
            return -1;
        else
            return 0;
    }

//***********************************************************************
    
    @Override
    public String toString() {
        String result = "    "+name+",  Count= "+(nN+nP)+"\n";
        result += "      P: count= "+nP +" N: count= "+ nN+ " Score= "+score+"\n";
        return result;
    }
}
