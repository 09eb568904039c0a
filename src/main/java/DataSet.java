import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tab-separated data: a header holding the class column name and then the feature names, then one
 * row per instance whose first field starts with the class label.
 */
public class DataSet {

    String dataFileName;
    String className;
    private final String delimiter = "\t";
    /**
     * Static, so each construction replaces the reader shared by every DataSet.
     */
    private static BufferedReader dataReader = null;
    char[] classLabel;
    Feature[] feature;
    int nFeatures;
    int nInstances;
    int verbosity;          // Verbosity=0: minimal information displayed; higher values display more information
    PrintWriter logWriter;

    //***************************************************************************
    //  class constructor
    //***************************************************************************
    public DataSet(String dataFileName, PrintWriter logWriter, int verbosity) throws IOException {
        this.dataFileName = dataFileName;
        File dataFile = new File(dataFileName);
        this.logWriter = logWriter;
        this.verbosity = verbosity;
        try {
            // A missing file ends the whole program.
            dataReader = new BufferedReader(new FileReader(dataFile));
        } catch (FileNotFoundException e) {
            System.out.println(e);
            System.exit(1);
        }
        // Every line after the header counts as one instance.
        String line = dataReader.readLine();                    // skip the header line

        nInstances = 0;                                         // count the number of instances for this dataset
        line = dataReader.readLine();
        while (line != null) {
            nInstances++;
            line = dataReader.readLine();
        }
        if (verbosity > 0) {
            logWriter.println("Number of instances: " + nInstances);
            logWriter.flush();
        }

        classLabel = new char[nInstances];
        // Second pass: the arrays could only be sized once the row count was known.
        dataReader.close();
        dataReader = new BufferedReader(new FileReader(dataFile));   // The file is read again
        line = dataReader.readLine();                                // read the header line
        // Limit -1 keeps trailing empty fields, so a missing last value still arrives as an empty
        // string, which setValue leaves unknown.
        String[] word = line.split(delimiter, -1);
        nFeatures = word.length-1;

        feature = new Feature[nFeatures];
        if (verbosity > 0) {
            logWriter.println("Number of features: " + nFeatures);
            logWriter.flush();
        }
        className = word[0];
        for (int w = 1; w < word.length; w++) {
            feature[w - 1] = new Feature(word[w], nInstances, logWriter, verbosity);
        }

        for (int i = 0; i < nInstances; i++) {       // For each instance in the dataset
            line = dataReader.readLine();
            word = line.split(delimiter, -1);
            // Only the first character of the class field is kept.
            classLabel[i] = word[0].charAt(0);
            for (int f = 0; f < nFeatures; f++) {
                // Each row needs at least nFeatures+1 fields. setValue fixes each feature's type
                // from its first non-empty value.
                feature[f].setValue(i, word[f + 1]);
            }
        }
        dataReader.close();
    } // End of class constructor

//********************************************************************************************
    // Return true if 'c' is one of the delimiters
    public boolean isDelimiter(char c) {
        return delimiter.indexOf(c) >= 0;
    }

//********************************************************************************************
    // Return the number of instances in the dataset
    public int getNInstances() {
        return nInstances;
    }

    // Return the array of features
    public Feature[] getFeatures() {
        return feature;
    }

//********************************************************************************************
    // Change the label of the instance with index i
    public void setLabel(int i, char c) {
        classLabel[i] = c;
    }

//********************************************************************************************
    // Return the log writer
    public PrintWriter getLogWriter() {
        return logWriter;
    }

//********************************************************************************************
    // Return the verbosity
    public int getVerbosity() {
        return verbosity;
    }

//********************************************************************************************
    // Return the internal dataFileName
    public String getDataFileName() {
        return dataFileName;
    }

//***************************************************************************
    // Return the classLabel array
    public char[] getClassLabel() {
        // This is the internal array itself, so changes made by setLabel and swapInstances show
        // through it.
        return classLabel;
    }

//***************************************************************************
    // Return part of the classLabel array
    public char[] getClassLabel(int start, int count) {
        // Copies count labels starting at start; start+count must not exceed nInstances.
        char[] label = new char[count];
        for (int i = 0; i < count; i++) {
            label[i] = classLabel[start + i];
        }
        return label;
    }

//********************************************************************************************
    // Exchange the location of two instances in the dataset
    public void swapInstances(int i, int j) {
        // The per-instance arrays must move together, so the label, the value and the known flag
        // of every feature are all swapped.
        int nFeatures = feature.length;
        char tempClassLabel = classLabel[i];
        classLabel[i] = classLabel[j];
        classLabel[j] = tempClassLabel;
        for (int f = 0; f < nFeatures; f++) {
            if (feature[f].categorical()) {
                CategoricalValue tempCvalue = feature[f].getCValue(i);
                feature[f].setCValue(i, feature[f].getCValue(j));
                feature[f].setCValue(j, tempCvalue);
            } else {
                float tempNvalue = feature[f].getNValue(i);
                feature[f].setNValue(i, feature[f].getNValue(j));
                feature[f].setNValue(j, tempNvalue);
            }
            boolean tempKnown = feature[f].getKnown(j);
            feature[f].setKnown(j, feature[f].getKnown(i));
            feature[f].setKnown(i, tempKnown);
        }
    }
//********************************************************************************************
    // Split the dataset to 'nFolds' parts keeping equal percentages of 'P' and 'N' in
    // each part. It returns the initID array that keeps track of the instance mapping.
    public int[] stratify(int nFolds) {
        // 'P' and 'S' count as positive, as in CategoricalValue.
        int nP = 0;
        int nN = 0;
        int[] initID = new int[nInstances];
        for (int i = 0; i < nInstances; i++) {
            if (classLabel[i] == 'P' || classLabel[i] == 'S')
                nP++;
            else
                nN++;
            initID[i] = i;          // keep track of the instance location in the initial dataset
        }
        int[] foldIndex = new int[nFolds];     // Keep track of the index of the first instance for each one of the 'nFolds'
        foldIndex[0] = 0;
        // With 10 instances in 3 folds, minRange is 3 and remaining is 1, so the folds start at 0,
        // 4 and 7 with sizes 4, 3 and 3.
        int minRange = nInstances / nFolds;  // minimum number of instances in a part
        int remaining = nInstances % nFolds; // number of parts that have (minRange +1) instances

        // Find first index of each fold
        for (int f = 1; f < nFolds; f++) {
            foldIndex[f] = foldIndex[f - 1] + minRange;
            if (remaining > 0) {
                foldIndex[f]++;
                remaining--;
            }
        }

        // find the index range of each fold segment
        char[] order = new char[nInstances];   // The new order of instances
        for (int i = 0; i < nInstances; i++)
            order[i] = 'U';

        // Positives are dealt one per fold in turn at each fold's cursor. Negatives then fill the
        // rest, so each fold holds its positives first and then its negatives.
        while (nP > 0) {
            for (int f = 0; f < nFolds; f++) {
                if (nP > 0) {
                    // A fold whose cursor has reached the next fold's already filled start is full
                    // and is passed over.
                    if (order[foldIndex[f]] == 'U') {
                        order[foldIndex[f]] = 'P';
                        foldIndex[f]++;
                        nP--;
                    }
                }
            }
        }
        while (nN > 0) {
            for (int f = 0; f < nFolds; f++) {
                if (nN > 0) {
                    if (order[foldIndex[f]] == 'U') {
                        order[foldIndex[f]] = 'N';
                        foldIndex[f]++;
                        nN--;
                    }
                }
            }
        }

        // Grouping all the "fold segments" together
        for (int i = 0; i < nInstances; i++) {
            // This pulls forward the first later instance with the planned label. Earlier
            // positions are already final.
            if (order[i] != (classLabel[i] == 'P' || classLabel[i] == 'S' ? 'P' : 'N')) {               // if i is "out of fold" and the segment fold is at position x
                int x = i;                                  // instance number i will have to be swapped with instance number x
                while ((classLabel[x] == 'P' || classLabel[x] == 'S' ? 'P' : 'N') != order[i])
                    x++;
                swapInstances(i, x);                        // Now everything is in place, swap the out-of-place instance with the fold segment place
                // initID moves with the instance, so initID[i] stays the original row of the
                // instance now at i.
                int tmp = initID[i];
                initID[i] = initID[x];
                initID[x] = tmp;
            }
        }
        return initID;
    }

//********************************************************************************************
    // The constructor reads the dataset in memory. The save method writes back the
    // dataset to file for testing purposes. The content of the saved file should be identical to the
    // content of the file used to create the DataSet object
    public void save() throws IOException {
        // The copy is written next to the data file, under the same name plus "_copy.txt".
        String dataCopyName = dataFileName + "_copy.txt";
        PrintWriter copyWriter = null;
        try {
            copyWriter = new PrintWriter(new BufferedWriter(new FileWriter(new File(dataCopyName))));
        } catch (IOException e) {
            System.out.println(e);
            System.exit(1);
        }
        copyWriter.print(className);
        for (Feature f : feature) {
            copyWriter.print("\t" + f.getName());
        }
        copyWriter.println();
        for (int i = 0; i < nInstances; i++) {
            copyWriter.print(classLabel[i]);
            for (Feature f : feature) {
                // Missing values print as empty fields, as in the input.
                copyWriter.print("\t" + f.getValue(i));
            }
            copyWriter.println();
        }
        copyWriter.flush();
        copyWriter.close();
    }

//********************************************************************************************
}
