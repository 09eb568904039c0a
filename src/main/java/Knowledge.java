import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

//--------------------------------------------------------------------------------------------------
// Class Knowledge
//--------------------------------------------------------------------------------------------------

/**
 * Learns a model from a training set, and computes scores of test instances using that model.
 */

public class Knowledge {

    /** The dataset. Noe that actually it contains a set of features. */
    DataSet dataSet;
    /** The number of instances in the full dataset. */
    int nInstances;
    /** Set of features retrieved from the dataset. */
    Feature[] feature;
    /** The number of positives in the training set. Positives include both P and S examples. */
    int nP;
    /** The number of negatives in the training set. */
    int nN;
    /** The class label for the instances. Filled from the class information in the dataset. */
    char[] classLabel;
    /** Indicates how much information to give. */
    int verbosity;
    /** The file to keep the statistics and other information about the model, training and testing processes. */
    PrintWriter logWriter;

    /** Constructor. Initializes the important data structures from the information in the dataset.*/
    public Knowledge(DataSet dataSet) {
        // These are the dataset's own references, so work done on the features during training
        // happens on what the dataset returned.
        this.dataSet = dataSet;
        feature = dataSet.getFeatures();
        nInstances = dataSet.getNInstances();
        classLabel = dataSet.getClassLabel();
        logWriter = dataSet.getLogWriter();
        verbosity = dataSet.getVerbosity();
    }

    /** Computes informativeness of each value of a feature, given the instances in the training set.
     * At the end, sorts the values of the feature according to their informatieness.
     * @param f the feature to compute the informativeness of
     * @param firstStart for the first training set, the index of the first example of that set
     * @param firstCount  for the first training set, number of instances to use
     * @param secondStart for the second training set, the index of the first example of that set
     * @param secondCount  for the second training set, number of instances to use
     * */
    public void train(Feature  f, int firstStart, int firstCount, int secondStart, int secondCount) {

        try {
            // If computing the value risks throws, the stack trace and ranges are printed and
            // training goes on. Sorting and weighting then work on whatever state the feature
            // holds.
            f.computeCatRisks(classLabel, firstStart, firstCount, secondStart, secondCount);
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println( f.getName() + "-" + firstStart + " " + firstCount + " " + secondStart + " " + secondCount  + " " + f.getCatValueSize() );
        }
        // This runs after the risks are computed, so the values are ordered by the risks from
        // these training ranges.
        f.sortCatValues();
        f.computeWeight();
        if (verbosity > 2) {
            logWriter.println(f);
            logWriter.flush();
        }
    }

    /** Counts the positives and negatives among the instances in the given training ranges */
    private void countTrainingClasses(int firstStart, int firstCount, int secondStart, int secondCount) {
        // The counts are reset so that a second call does not add to the counts of an earlier
        // training. Only 'P' and 'S' count as positive; every other label counts as negative. A
        // count of 0 skips that range. Both ranges must lie inside classLabel.
        nP = 0;
        nN = 0;
        for (int i = firstStart; i < firstStart + firstCount; i++) {
            if ((classLabel[i] == 'P') || (classLabel[i] == 'S')) {
                nP++;
            } else {
                nN++;
            }
        }
        for (int i = secondStart; i < secondStart + secondCount; i++) {
            if ((classLabel[i] == 'P') || (classLabel[i] == 'S')) {
                nP++;
            } else {
                nN++;
            }
        }
    }

    /* Trains for each feature.
    For description of the parameters, go to the train() method*/
    public void train(int firstStart, int firstCount, int secondStart, int secondCount) {
        int f;

        // The counts are taken before logging, so the log shows the counts for this training set.
        countTrainingClasses(firstStart, firstCount, secondStart, secondCount);
        if (verbosity > 0) {
            if (firstCount > 0) {
                // Ranges are logged inclusively: start 10 with count 5 prints "10..14".
                logWriter.print("Training with instances " + firstStart + ".." + (firstStart + firstCount - 1));
                if (secondCount > 0) {
                    logWriter.print(" and " + secondStart + ".." + (secondStart + secondCount - 1));
                }
                logWriter.println();
            } else if (secondCount > 0) {
                logWriter.println("Training with instances " + secondStart + ".." + (secondStart + secondCount - 1));
            } 
            logWriter.flush();
            logWriter.println("Class counts in the training set: P=" + nP + " N=" + nN);
        }
        for ( f = 0; f < feature.length; f++) {
            // A numerical feature is binned using only the training ranges and their labels. This
            // has to happen before train(), which works on categorical values.
            if (feature[f].numerical()) {
                // Convert to categorical
                feature[f].toCategorical(firstStart, firstCount, secondStart, secondCount, classLabel);
            }
            train( feature[f], firstStart, firstCount, secondStart, secondCount);    
        }
        
        if (verbosity > 1) {
            logWriter.println("Rules learned after training:");
            for ( f = 0; f < feature.length; f++) {
                logWriter.println( feature[f]);
            }
            logWriter.flush();
        }
    }

    /** Applies the model to an example and returns its score.
     * The score is weighted average of the informativeness of the values for the example.
     * If a value is unavailable it is ignored.
     * If all values are unavailable, the score is undefined (-1). */
    public float computeScore(int inst) {
        // The result is a weighted average of the known, non-negative feature scores. Example:
        // score 0.8 with weight 2 and score 0.2 with weight 1 give (1.6 + 0.2) / 3 = 0.6. A
        // feature score below 0 is skipped.
        int f;
        float totalScore = 0F;
        float totalWeight = 0F;
        float weight;

        if (verbosity > 2) {
            logWriter.println("Computing score for instance " + inst + " (class: " + classLabel[inst] + ")");
        }
        for ( f = 0; f < feature.length; f++) {
            if (verbosity > 2) {
                // The try covers only the detail printing. A failure is reported on stdout and
                // scoring continues.
                try {
                   logWriter.print("\t" + feature[f].getName() + "=" + feature[f].getStringValueDetailed(inst) + " weight=" + feature[f].getWeight());
                } catch(Exception e) {
                   System.out.println(feature[f].getName() + " " + inst);
                }
                if (feature[f].getKnown(inst)) {
                    if (feature[f].getScore(inst) >= 0.0F) {
                        logWriter.println(" score=" + feature[f].getScore(inst));
                    }
                    else {
                        logWriter.println(" score= *?");
                    }
                } else {
                    logWriter.println( " score= ??");
                }
            }
            // This is the same test the logging uses to show a usable score, so logged and counted
            // features agree.
            if (feature[f].getKnown(inst) && feature[f].getScore(inst) >= 0.0F) {
                /*
                 * Ensure that weight of each rule is not negative;
                 * negative weights count as zero.
                */
                if (feature[f].getWeight() >= 0.0F) {
                    weight = feature[f].getWeight();
                }
                else {
                    weight = 0F;
                }
                totalWeight += weight;
                totalScore += feature[f].getScore(inst) * weight;
            }
        }

        float score;
        // If no feature contributes a positive weight (all unknown, or all weights zero or
        // negative), the result is the sentinel -1. Otherwise the result is never negative,
        // because it averages non-negative scores with non-negative weights.
        if (totalWeight > 0.0F) {
            score = totalScore / totalWeight;
        } else {
            score = -1.0F;
        }
        if (verbosity > 2) {
            logWriter.print("\t TotalScore=" + totalScore + " TotalWeight=" + totalWeight + " Instance score");
            // An exact comparison works here because -1 can only come from the sentinel assignment
            // above.
            if (score == -1.0F) {
                logWriter.println(" can not be determined !");
            } else {
                logWriter.println("= " + score);
            }
        }
        return score;
    }

    /** Applies the model to the given instances and returns their scores
     * @param start index of the first test instance
    * @param count number of test instances
    * @return the scores for each test instance
    * */
    public float[] computeScore(int start, int count) {
        int i;
        // The result is indexed from 0: score[0] belongs to instance start.
        float[] score = new float[count];

            if (verbosity > 1) {
                logWriter.print("Computing scores ");
                if (count > 0) {
                    logWriter.println("of instances " + start + ".." + (start + count - 1));
                }
            }
            for (i = start; i < start + count; i++) {
                score[i - start] = computeScore(i);
            }
        return score;
    }

    /**  Prints the rules from all features to a file */
    public void saveRules() {
        Feature[] sortedFeature;
        // The rule file is named after the data file and is overwritten on every call. If it
        // cannot be opened, the process exits with status 1.
        String ruleFileName = dataSet.getDataFileName() + "_rules.txt";
        PrintWriter ruleWriter = null;

        try {
            ruleWriter = new PrintWriter(new BufferedWriter(new FileWriter(new File(ruleFileName))));
        } catch (IOException e) {
            System.out.println(e);
            System.exit(1);
        }
        
        // Create array of features
        sortedFeature = new Feature[feature.length];
        // Sorting a copy leaves the order of the feature array unchanged for later scoring and
        // logging.
        for (int f = 0; f < feature.length; f++) {
            sortedFeature[f] = feature[f];
        }

        // Sort array
        Arrays.sort(sortedFeature);

        // Print rules
        ruleWriter.println("Rules learned:");
        for (Feature f : sortedFeature) {
            // Each feature starts on a new CRLF line, with its weight printed to 4 decimals in a
            // field 6 characters wide.
            ruleWriter.printf("\r\n%s (weight: %6.4f)", f.getName(), f.getWeight());
            ruleWriter.print(f.getRules());
        }
        ruleWriter.flush();
        ruleWriter.close();
    }
}
//--------------------------------------------------------------------------------------------------
// end class Knowledge
//--------------------------------------------------------------------------------------------------
