/*
 * Tests the building blocks of the program directly, in the same JVM: the AUC of a scored ranking,
 * a categorical feature's risk scores and weight, binning a numerical feature, stratified fold
 * ordering, and repeated training on one data set. The data-set tests write a small tab-separated
 * file with dataSet and load it through DataSet; the others build Feature objects row by row with
 * setValue and call the scoring steps in the order a training uses them.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: AUC, feature weights, binning, stratified folds and per-fold training. */
class RulesTest {

    @TempDir
    Path dir;

    DataSet dataSet(String text) throws Exception {
        // As in the end-to-end tests, '|' in the text becomes a tab.
        Path file = Files.writeString(dir.resolve("d.txt"), text.replace('|', '\t'));
        return new DataSet(file.toString(), null, 0);
    }

    @Test
    void aucOfRankings() {
        char[] label = {'N', 'N', 'P', 'P'};
        assertEquals(1.0F, RIMARC.auc(new float[] {0.1F, 0.2F, 0.7F, 0.9F}, label));
        assertEquals(0.0F, RIMARC.auc(new float[] {0.9F, 0.7F, 0.2F, 0.1F}, label));
        // N scores 0.1 and 0.4, P scores 0.35 and 0.8; P ranks above N in 3 of the 4 pairs, only
        // 0.35 below 0.4, so 3/4 = 0.75.
        assertEquals(0.75F, RIMARC.auc(new float[] {0.1F, 0.4F, 0.35F, 0.8F}, label));
        // A -1 score is left out of the counts, so it does not spoil a perfect ranking.
        assertEquals(1.0F, RIMARC.auc(new float[] {0.1F, 0.2F, 0.7F, 0.9F, -1F},
                                      new char[] {'F', 'N', 'S', 'P', 'P'}));
    }

    @Test
    void weightOfACategoricalFeature() {
        // A holds 3 positives and 1 negative, B 1 positive and 3 negatives: AUC 0.75, weight 0.5.
        char[] label = {'P', 'P', 'P', 'N', 'P', 'N', 'N', 'N'};
        Feature f = new Feature("f", 8, null, 0);
        for (int i = 0; i < 8; i++) {
            f.setValue(i, i < 4 ? "A" : "B");
        }
        f.computeCatRisks(label, 0, 8, 0, 0);
        f.sortCatValues();
        f.computeWeight();
        assertEquals(0.5F, f.getWeight());
        // Row 0 holds A and gets its share of positives, 3/4; row 4 holds B and gets 1/4.
        assertEquals(0.75F, f.getScore(0));
        assertEquals(0.25F, f.getScore(4));
    }

    @Test
    void numericalValuesAreBinnedAtMidpoints() {
        char[] label = {'N', 'N', 'P', 'P', 'N'};
        Feature f = new Feature("x", 5, null, 0);
        String[] value = {"1", "2", "3", "4", ""};
        for (int i = 0; i < 5; i++) {
            f.setValue(i, value[i]);
        }
        // The one cut lies at 2.5, midway between 2 and 3, so rows 0 and 1 fall below it and rows
        // 2 and 3 above it; the empty value of row 4 shows as "?".
        f.toCategorical(0, 5, 0, 0, label);
        assertEquals("<2.5", f.getCValue(0).getName());
        assertEquals("<2.5", f.getCValue(1).getName());
        assertEquals("2.5<", f.getCValue(2).getName());
        assertEquals("2.5<", f.getCValue(3).getName());
        assertEquals("?", f.getStringValueDetailed(4));
    }

    @Test
    void stratifyKeepsTheShareOfPositivesAndTheRowIds() throws Exception {
        // Rows 0, 1, 4 and 6 carry P or S, four positives in ten rows, so each fold of five should
        // hold two.
        DataSet d = dataSet("class|x\nP|0\nP|1\nN|2\nN|3\nS|4\nF|5\nP|6\nN|7\nF|8\nN|9\n");
        // Reorders the rows in place and returns, for each new position, the Id of the row now
        // there.
        int[] id = d.stratify(2);
        char[] label = d.getClassLabel();
        for (int fold = 0; fold < 2; fold++) {
            int positives = 0;
            for (int i = 5 * fold; i < 5 * fold + 5; i++) {
                positives += label[i] == 'P' || label[i] == 'S' ? 1 : 0;
            }
            assertEquals(2, positives);
        }
        // Each position holds the row whose Id it returns, value and all.
        int[] seen = new int[10];
        for (int i = 0; i < 10; i++) {
            // Column x holds each row's original Id, so this checks the feature values moved
            // together with the labels.
            assertEquals(id[i], (int) d.getFeatures()[0].getNValue(i));
            assertEquals("PPNNSFPNFN".charAt(id[i]), label[i]);
            seen[id[i]]++;
        }
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, seen);
    }

    @Test
    void aNewTrainingCountsOnlyItsOwnRows() throws Exception {
        // "a" appears only in rows 0..3, so a training on rows 4..7 leaves it unscored.
        DataSet d = dataSet("class|c\nP|a\nP|a\nN|b\nP|b\nN|b\nN|b\nP|c\nN|c\n");
        new Knowledge(d).train(0, 4, 0, 0);
        // A second Knowledge over the same DataSet; its counts must start again from zero rather
        // than add to the first training.
        new Knowledge(d).train(4, 4, 0, 0);
        Feature f = d.getFeatures()[0];
        // getCValue takes a row index: row 0 holds "a", row 2 "b", row 6 "c".
        assertEquals(-1F, f.getCValue(0).getScore());
        assertEquals(0, f.getCValue(0).getPcount() + f.getCValue(0).getNcount());
        // Rows 4 and 5 are the only "b" rows in range, both N, so the score is 0/2.
        assertEquals(0F, f.getCValue(2).getScore());
        assertEquals(2, f.getCValue(2).getNcount());
        assertEquals(0, f.getCValue(2).getPcount());
        // "c" in rows 6 and 7 is one P and one N, giving 1/2.
        assertEquals(0.5F, f.getCValue(6).getScore());
    }
}
