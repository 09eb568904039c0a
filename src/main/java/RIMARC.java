import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;

//--------------------------------------------------------------------------------------------------
// Class RIMARC
//--------------------------------------------------------------------------------------------------

/**
Builds a model from a training set, and applies the model to infer scores for the test examples.
 */

public class RIMARC {

    /**
     * This is the upper bound accepted for -x.
     */
    final static int MAX_FOLDS = 1000;
    /** The name of the file holding the dataset. */
    static String dataSetName;
    /** The dataset. */
    static DataSet dataSet;
    /** The acquired knowledge */
    static Knowledge knowledge;
    /** Name of the log file */
    static String logFileName;
    /** Indicates how much information to give. */
    static int verbosity = 0;
    /** The number of folds that we want to use.
     * If it is 0, no crossvalidation will be used.
     */
    static int nFolds = 0;
    /** The number of instances in the full dataset. */
    static int nInstances;
    /** The number of test instances.
     * If it is greater than 0 then this many first instances are used for testing.
     * If it is 0 and nFolds is also 0 then
     * the all the instances are used both for training and testing.
     */
    static int nTests = 0;
    /** The file to keep the statistics and other information about the model, training and testing processes. */
    static PrintWriter logWriter = null;
    /** The file to keep the classification score and the correct class for each test instance. */
    static PrintWriter scoreWriter = null;

    /** Prints out the short description how to use the software. */
    public static void show_command_line() {
        System.out.println("RIMARC dataFile [-x n] [-t n] [-v n]");
        System.out.println(
        "The dataFile is the name of the file containing the data, in tab separeted values format.");
        System.out.println("If -x n is given:");
        System.out.println(
        "  Applies and Returns n fold cross-validation results.");
        System.out.println("If -t n is given:");
        System.out.println(
        "  The first n instances in the dataset are used as the test set, and the remaining as train set.");
        System.out.println("If -v n is given:");
        System.out.println(
        "   Verbosity level is set to n. Possible values are 0, 1, 2, 3 or 4. Default: 0");
        System.out.println(
        "If -x or -t is not given the dataset is used as both as train and test sets.");
    }

    /** Parses the command line arguments and fills the global variables accordingly. Opens the log and score files. */
    public static void parse_command_line(String[] args) throws IOException {
        int i;

        // args[0] is always the data file. Each flag consumes the argument that follows it as its
        // value.
        dataSetName = args[0];
        for (i = 1; i < args.length; i++) {
            if (args[i].equals("-v")) {
                i++;
                // Unlike -x and -t, this parse has no catch, so a non-integer ends the run with a
                // NumberFormatException.
                verbosity = Integer.parseInt(args[i]);
            } else if (args[i].equals("-x")) {
                try {
                    i++;
                    nFolds = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    System.out.println(
                        "-x must be followed by an integer, representing the number of folds.");
                    System.exit(1);
                }

                if (nFolds < 2) {
                    System.out.println("Number of folds: "
                                       + nFolds + ", it has to be more than 1.");
                    System.exit(1);
                }
                if (nFolds > MAX_FOLDS) {
                    System.out.println("folds: " + nFolds + " exceeded " + MAX_FOLDS);
                    System.exit(1);
                }
            } else if (args[i].equals("-t")) {
                try {
                    i++;
                    nTests = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    System.out.println(
                        "-t must be followed by an integer, representing the number of test instances.");
                    System.exit(1);
                }
                if (nTests < 1) {
                    System.out.println("Number of test instances: "
                                       + nTests + ", it has to be more than 0.");
                    System.exit(1);
                }

            } else {
                System.out.println("Unrecognized command line argument: " + args[i]);
                System.exit(1);
            }
        }

        // The log and score files are opened only when verbosity > 0. Otherwise both writers stay
        // null, so every use of them must sit behind a verbosity check.
        if (verbosity > 0) {
            // Open the log file for detailed logging
            logFileName = dataSetName;
            if (nTests > 0) {
                // Example: data file "d.txt" with -t 100 -x 5 gives "d.txt-t100-x5.log".
                logFileName += "-t" + nTests;
            }
            if (nFolds > 0) {
                logFileName += "-x" + nFolds;
            }
            logFileName += ".log";
            try {
                logWriter = new PrintWriter(
                    new BufferedWriter(new FileWriter(new File(logFileName))));
            } catch (IOException e) {
                System.out.println(e);
                System.exit(1);
            }

            // Open the score file for reporting the score for each instance
            String scoreFileName = dataSetName + "_score.txt";
            try {
                scoreWriter = new PrintWriter(
                    new BufferedWriter(new FileWriter(new File(scoreFileName))));
            } catch (IOException e) {
                System.out.println(e);
                System.exit(1);
            }
            // These tab-separated columns match the rows written at the end of main.
            scoreWriter.println("Id\tClass\tRisk");
            scoreWriter.flush();
        }

        // Write information concerning the run in the log file (but not on the screen)
        if (logWriter != null) {
            logWriter.println("Classifier: RIMARC");
            logWriter.println("Domain: " + dataSetName);
            logWriter.println("Verbosity: " + verbosity);
            if (nFolds > 0) {
                logWriter.println("Cross Validation, Number of Folds: " + nFolds);
            }
            if (nTests > 0) {
                logWriter.println("First: " + nTests + " instances will be used for testing.");
            }
            logWriter.println();
            logWriter.flush();
        }
    }

    /** Computes the time difference between the two given time point */
    public static int time_diff(Calendar finish, Calendar start) {
        // The difference is in milliseconds.
        return (int)(finish.getTimeInMillis() - start.getTimeInMillis());
    }

    /** Finds the area under the ROC curve. */
    public static float auc(float[] score, char[] label) {
        int i, j;
        float area, cop;
        int copID;
        int TP, FP, TN, FN;
        int nCop;
        float[] sortedScore;
        float[] TPR, FPR;
        float tmp_FPR, tmp_TPR;

        // A single score returns 1 without looking at its label.
        if (score.length == 1) {
            return 1.0F;
        }
        // Sort the instance scores in an increasing order.
        sortedScore = new float[score.length];
        for (i = 0; i < score.length; i++) {
            sortedScore[i] = score[i];
        }
        Arrays.sort(sortedScore);
        // Compute coordinates on ROC curve for each cut-off point (a possible class boundary point)
        nCop = score.length + 1;
        TPR = new float[nCop];
        FPR = new float[nCop];
        FPR[0] = 0.0F;
        TPR[0] = 0.0F;
        FPR[nCop - 1] = 1.0F;
        TPR[nCop - 1] = 1.0F;
        for (copID = 1; copID < nCop - 1; copID++) {
            TN = 0;
            FP = 0;
            FN = 0;
            TP = 0;
            cop = 0.5F * (sortedScore[copID - 1] + sortedScore[copID]);
            for (i = 0; i < score.length; i++) {
                // Negative scores (the -1 sentinel from computeScore) are left out of the counts.
                // They still take part in choosing cut-offs.
                if (score[i] < 0.0F) { // not valid
                    continue;
                }
                if (score[i] < cop) { // predicted negative
                    // Only 'N' and 'F' count as negative here; every other label counts as
                    // positive.
                    if ((label[i] == 'N') || (label[i] == 'F')) { // actually negative
                        TN++;
                    } else { // actually positive
                        FN++;
                    }
                } else { // predicted positive
                    if ((label[i] == 'N') || (label[i] == 'F')) { // actually negative
                        FP++;
                    } else { // actually positive
                        TP++;
                    }
                }
            }
            // Every cut-off needs at least one valid positive and one valid negative. Otherwise
            // the process exits with status 1.
            if (TP + FN == 0) {
                System.out.println("ERROR: TPR[" + copID + "] can not be computed !");
                System.exit(1);
            }
            TPR[copID] = (float)TP / (float)(TP + FN);
            if (FP + TN == 0) {
                System.out.println("ERROR: FPR[" + copID + "] can not be computed !");
                System.exit(1);
            }
            // This equals FP / (FP + TN).
            FPR[copID] = 1.0F - ((float)TN / (float)(FP + TN));
            if (verbosity > 3) {
                logWriter.print(
                    "Cut-Off point["
                    + copID
                    + "]="
                    + cop
                    + ": TP="
                    + TP
                    + ", FP="
                    + FP
                    + ", FN="
                    + FN
                    + ", TN="
                    + TN);
                logWriter.println(", FPR=" + FPR[copID] + ", TPR=" + TPR[copID]);
            }
        }
        // Sort again the coordinates in an increasing order according to FPR and TPR
        // (Bubble sort is time costly, O(N^2/2) !)
        for (i = nCop - 1; i > 0; i--) {
            for (j = 0; j < i; j++) {
                if (FPR[j] > FPR[j + 1]) {
                    tmp_FPR = FPR[j];
                    FPR[j] = FPR[j + 1];
                    FPR[j + 1] = tmp_FPR;

                    tmp_TPR = TPR[j];
                    TPR[j] = TPR[j + 1];
                    TPR[j + 1] = tmp_TPR;
                } else if (FPR[j] == FPR[j + 1]) {
                    if (TPR[j] > TPR[j + 1]) {
                        tmp_TPR = TPR[j];
                        TPR[j] = TPR[j + 1];
                        TPR[j + 1] = tmp_TPR;
                    }
                }
            }
        }
        if (verbosity > 2) {
            logWriter.println("Sorted curve points:");
            logWriter.println("No: FPR  TPR");
            logWriter.println("0: " + FPR[0] + " " + TPR[0]);
            for (i = 1; i < nCop; i++) {
                // Only points that differ from the previous one are logged.
                if ((FPR[i] > FPR[i - 1]) || (TPR[i] != TPR[i - 1])) {
                    logWriter.println(i + ": " + FPR[i] + " " + TPR[i]);
                }
            }
        }
        // Assuming linear trapezoidal interpolation gives the area under the ROC curve by
        // adding the trapezium areas
        area = 0.0F;
        for (copID = 0; copID < nCop - 1; copID++) {
            // The trapezoid sum is halved once at the end. Example: points (0,0), (0.5,1), (1,1)
            // give 0.5*1 + 0.5*2 = 1.5, so the area is 0.75.
            area += (FPR[copID + 1] - FPR[copID]) * (TPR[copID] + TPR[copID + 1]);
        }
        return area / 2.0F;
    }

    /** The whole application.
     * Parses the parameters, prepares the data, trains the model and tests it.
     * pre: args contiains the command line arguments.
     * */
    public static void main(String[] args) throws IOException {
        float score[];
        char label[];
        // This stays empty unless cross-validation runs, and it is read only when it was filled.
        int[] initID = {};
        float[] foldScore;
        float auc = 0;
        int minRange, remaining;
        int testStart, testRange;
        int totalTrainingTime, totalTestingTime;
        int i, fold;
        Calendar train_start, train_finish;
        Calendar test_start, test_finish;
        Calendar whole_start, whole_finish;

        whole_start = Calendar.getInstance();
        if (args.length == 0) {
            show_command_line();
            System.exit(1);
        }
        parse_command_line(args);
        dataSet = new DataSet(dataSetName, logWriter, verbosity);
        nInstances = dataSet.getNInstances();

        if (nTests > 0) { // Train on the rest of the instances, start testing immediately.
            train_start = Calendar.getInstance();
            knowledge = new Knowledge(dataSet);
            // Training uses instances nTests..nInstances-1; the second range is empty. Testing
            // uses the first nTests instances.
            knowledge.train(nTests, nInstances - nTests, 0, 0);
            train_finish = Calendar.getInstance();
            knowledge.saveRules();
            // Test
            test_start = Calendar.getInstance();
            score = knowledge.computeScore(0, nTests);
            label = dataSet.getClassLabel(0, nTests);
            auc = auc(score, label);
            test_finish = Calendar.getInstance();
            if (verbosity > 0) {
                logWriter.println("AUC: " + auc);
                logWriter.println(
                    "Time to learn the model: "  + time_diff(train_finish, train_start) + " ms.");
                logWriter.println(
                    "Time to test the model: " + time_diff(test_finish, test_start) + " ms.");
            }
            System.out.println(
                "AUC: "
                + auc
                + " Training time: "
                + time_diff(train_finish, train_start)
                + " ms."
                + " Testing time: "
                + time_diff(test_finish, test_start)
                + " ms.");
        } else { // Use all instaces for both training and testing
            if (nFolds > 0) { // Cross Validation
                // The first (nInstances % nFolds) folds get one extra instance. Example: 10
                // instances and 3 folds give fold sizes 4, 3, 3.
                minRange = nInstances / nFolds;
                remaining = nInstances % nFolds;
                testStart = 0;
                totalTrainingTime = 0;
                totalTestingTime = 0;
                // This must run before the folds, which are contiguous blocks of positions.
                // initID[i] is written as the Id of position i in the score file.
                initID = dataSet.stratify(nFolds);
                score = new float[nInstances]; // store score for all instances
                for (fold = 0; fold < nFolds; fold++) {
                    if (verbosity > 0) {
                        logWriter.println();
                        logWriter.println("Fold: " + fold);
                    }

                    testRange = minRange;
                    if (remaining > 0) {
                        testRange++;
                        remaining--;
                    }

                    // Train
                    train_start = Calendar.getInstance();
                    // Each fold gets a fresh Knowledge object.
                    knowledge = new Knowledge(dataSet);
                    // Training takes the positions before the test block plus those after it.
                    // Example: 10 instances, testStart 4 and testRange 3 train on 0..3 and 7..9.
                    knowledge.train(0, testStart, testStart + testRange, nInstances - testStart - testRange);
                    train_finish = Calendar.getInstance();
                    totalTrainingTime += time_diff(train_finish, train_start);
                    // Test;
                    test_start = Calendar.getInstance();
                    foldScore = knowledge.computeScore(testStart, testRange);
                    test_finish = Calendar.getInstance();
                    totalTestingTime += time_diff(test_finish, test_start);
                    // Each position receives its score from the one fold that held it out. A
                    // single AUC is then computed over all instances together.
                    for (i = testStart; i < testStart + testRange; i++) {
                        score[i] = foldScore[i - testStart];
                    }
                    testStart += testRange; // from here the other fold will be tested
                }
                label = dataSet.getClassLabel(0, nInstances);
                auc = auc(score, label);
                if (verbosity > 0) {
                    logWriter.println();
                    logWriter.println("Overall AUC=" + auc);
                    logWriter.println(
                        "Average time to learn a model: "
                        + (totalTrainingTime / nFolds)
                        + " ms.");
                    logWriter.println(
                        "Average time to test a model: "
                        + (totalTestingTime / nFolds)
                        + " ms.");
                }
                System.out.println(
                    "Overall AUC= "
                    + auc
                    + ", Average Training time: "
                    + (totalTrainingTime / nFolds)
                    + " ms."
                    + ", Average Testing time: "
                    + (totalTestingTime / nFolds)
                    + " ms.");
            } else { // No Cross Validation, neither First, use all instances as both train and test.
                // Train
                train_start = Calendar.getInstance();
                knowledge = new Knowledge(dataSet);
                knowledge.train(0, nInstances, 0, 0);
                train_finish = Calendar.getInstance();
                // Rules are saved in this mode and the -t mode, never per fold.
                knowledge.saveRules();
                // Test
                test_start = Calendar.getInstance();
                score = knowledge.computeScore(0, nInstances);
                label = dataSet.getClassLabel(0, nInstances);
                test_finish = Calendar.getInstance();
                auc = auc(score, label);
                if (verbosity > 0) {
                    logWriter.println("AUC= " + auc);
                    logWriter.println(
                        "Time to learn the model: " + time_diff(train_finish, train_start) + " ms.");
                    logWriter.println(
                        "Time to test the model: " + time_diff(test_finish, test_start) + " ms.");
                }
                System.out.println(
                    "AUC= "
                    + auc
                    + " Training time= "
                    + time_diff(train_finish, train_start)
                    + " ms."
                    + " Testing time= "
                    + time_diff(test_finish, test_start)
                    + " ms.");
            }
        }
        // Write the score of each instance to the score file.
        if (verbosity > 0) {
            // In -t mode, score and label cover only the first nTests instances.
            for (i = 0; i < score.length; i++) {
                if (initID.length > 0) {
                    scoreWriter.println(initID[i] + "\t" + label[i] + "\t" + score[i]);
                } else {
                    scoreWriter.println(i + "\t" + label[i] + "\t" + score[i]);
                }
            }
            scoreWriter.flush();
            scoreWriter.close();
            logWriter.flush();
            logWriter.close();
        }

        whole_finish = Calendar.getInstance();
        System.out.println("Complete run time: " + time_diff(whole_finish, whole_start) + " ms.");
        // The process exits explicitly with status 0.
        System.exit(0);
    }
}

// end class RiMARC
