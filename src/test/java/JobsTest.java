/*
 * Runs the RIMARC program end to end in a child JVM, so each test checks only what a user sees:
 * the exit code, the merged console output and the files the program leaves beside its data file.
 * Each test writes a tab-separated data set into a fresh temporary directory with write, starts
 * the program there with run, then reads the files it produced with read. The options -t, -x and
 * -v set a held-out test size, a fold count and a verbosity, and the tests check how they shape
 * the output prefix, the score rows and the log file names.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as a user does, in a child JVM, since main ends with System.exit. */
class JobsTest {

    /** 20 rows: a numerical and a categorical feature, with missing values; '|' stands for a tab. */
    static final String DATA = """
        class|x|color
        P|7.5|red
        P|6.5|
        N|2.5|red
        N|1.5|blue
        P|8.5|blue
        N|3.5|blue
        P||red
        N|4.5|blue
        P|9.5|red
        N||blue
        P|5.5|red
        N|2.0|red
        P|7.0|blue
        N|1.0|blue
        P|6.0|red
        N|3.0|
        P|8.0|red
        N|5.0|blue
        P|4.0|red
        N|6.8|blue
        """;

    @TempDir
    Path dir;

    /**
     * Exit code of the child process and everything it printed, with standard error merged in.
     */
    record Run(int exit, String out) {
    }

    Path write(String name, String text) throws IOException {
        // Each '|' becomes a tab, so DATA and other text blocks can be written readably; the
        // returned path is the file inside the temporary directory.
        return Files.writeString(dir.resolve(name), text.replace('|', '\t'));
    }

    Run run(String... args) throws Exception {
        // Uses the running JVM's own java binary and class path, so the child sees the same
        // compiled classes as the test.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "RIMARC"));
        command.addAll(List.of(args));
        // The working directory is the temporary directory, so a relative name like "d.txt"
        // resolves there and the output files land there too; merging standard error lets error
        // messages be matched in out.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that fills the pipe cannot
        // block while the test waits for it to exit.
        String out = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), out);
    }

    String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void usageWithoutArguments() throws Exception {
        Run r = run();
        assertEquals(1, r.exit());
        assertTrue(r.out().startsWith("RIMARC dataFile [-x n] [-t n] [-v n]"), r.out());
    }

    @Test
    void learnsAndTestsOnAllRows() throws Exception {
        write("d.txt", DATA);
        Run r = run("d.txt");
        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().startsWith("AUC= "), r.out());
        String rules = read("d.txt_rules.txt");
        assertTrue(rules.contains("x (weight: "), rules);
        // Red takes 9 rows, 7 of them P, and 7/9 gives 0.7777778; blue takes 9 rows with 2 P, 2/9
        // = 0.22222222. Each rule line ends in CRLF.
        assertTrue(rules.contains("If color=\"red\" Then Score=0.7777778, #cases=9\r\n"), rules);
        assertTrue(rules.contains("If color=\"blue\" Then Score=0.22222222, #cases=9\r\n"), rules);
    }

    @Test
    void holdsOutTheFirstRows() throws Exception {
        write("d.txt", DATA);
        Run r = run("d.txt", "-t", "5");
        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().startsWith("AUC: "), r.out());
        // Rows 5.. only: red holds 7 of them, 6 positive.
        assertTrue(read("d.txt_rules.txt").contains("If color=\"red\" Then Score=0.85714287, #cases=7\r\n"));
    }

    @Test
    void crossValidates() throws Exception {
        write("d.txt", DATA);
        Run r = run("d.txt", "-x", "5");
        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().startsWith("Overall AUC= "), r.out());
    }

    @Test
    void crossValidatesLabelsSAndFAsPAndN() throws Exception {
        write("pn.txt", DATA);
        // Only lines that follow a newline change, so the header "class" stays intact and every P
        // becomes S and every N becomes F.
        write("sf.txt", DATA.replace("\nP", "\nS").replace("\nN", "\nF"));
        Run pn = run("pn.txt", "-x", "5", "-v", "1");
        Run sf = run("sf.txt", "-x", "5", "-v", "1");
        assertEquals(0, sf.exit(), sf.out());
        // The text before the first comma must be the same whichever letters name the two classes.
        assertEquals(pn.out().split(",")[0], sf.out().split(",")[0]);
        // Mapping the P/N labels in the first score file to S/F must give the second file exactly,
        // row for row.
        assertEquals(read("pn.txt_score.txt").replace("\tP\t", "\tS\t").replace("\tN\t", "\tF\t"),
                     read("sf.txt_score.txt"));
    }

    @Test
    void writesLogAndScoreFiles() throws Exception {
        write("d.txt", DATA);
        assertEquals(0, run("d.txt", "-x", "5", "-v", "1").exit());
        // The log name carries the fold option, "-x5", after the data file name.
        String log = read("d.txt-x5.log");
        assertTrue(log.contains("Fold: 4") && log.contains("Overall AUC="), log);
        // At verbosity 1 the log holds fold results but not the learned rules; the run at
        // verbosity 4 below is the one expected to add them.
        assertFalse(log.contains("Rules learned after training:"), log);
        List<String> score = Files.readAllLines(dir.resolve("d.txt_score.txt"));
        assertEquals("Id\tClass\tRisk", score.get(0));
        // One header line plus one line for each of the 20 rows.
        assertEquals(21, score.size());
        // Every original row Id once, with its own label.
        String[] rows = DATA.split("\n");
        for (int id = 0; id < 20; id++) {
            // rows[0] is the header, so row id sits at rows[id + 1], and its first character is
            // its class letter.
            String prefix = id + "\t" + rows[id + 1].charAt(0) + "\t";
            assertEquals(1, score.stream().filter(s -> s.startsWith(prefix)).count(), prefix);
        }
        assertEquals(0, run("d.txt", "-v", "4").exit());
        String detailed = read("d.txt.log");
        assertTrue(detailed.contains("Rules learned after training:") && detailed.contains("Cut-Off point["));
    }

    @Test
    void holdOutWinsOverCrossValidationInTheScoreFile() throws Exception {
        write("d.txt", DATA);
        Run r = run("d.txt", "-t", "10", "-x", "5", "-v", "1");
        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("Complete run time"), r.out());
        List<String> score = Files.readAllLines(dir.resolve("d.txt_score.txt"));
        // With -t 10 the score file holds the header and only the 10 held-out rows, Ids 0 to 9 in
        // order, even though -x 5 is also given.
        assertEquals(11, score.size());
        for (int id = 0; id < 10; id++) {
            assertTrue(score.get(id + 1).startsWith(id + "\t"), score.get(id + 1));
        }
        assertTrue(Files.exists(dir.resolve("d.txt-t10-x5.log")));
    }

    @Test
    void aColumnWithNoValueChangesNoAuc() throws Exception {
        write("d.txt", DATA);
        // Each line, header included, gains a trailing tab, which adds an empty last column.
        write("tab.txt", DATA.replace("\n", "|\n"));
        for (String mode : new String[] {"", " -t 5", " -x 4"}) {
            Run r = run(("tab.txt" + mode).split(" "));
            assertEquals(0, r.exit(), r.out());
            // The second space-separated token of the output, the AUC value, must match the run on
            // the file without the extra column.
            assertEquals(run(("d.txt" + mode).split(" ")).out().split(" ")[1], r.out().split(" ")[1]);
        }
    }

    @Test
    void refusesBadInput() throws Exception {
        write("d.txt", DATA);
        write("mixed.txt", "class|x\nP|1.5\nN|low\n");
        String[][] cases = {
            {"-x must be followed by an integer", "d.txt", "-x", "two"},
            {"Number of folds: 1, it has to be more than 1.", "d.txt", "-x", "1"},
            {"folds: 1001 exceeded 1000", "d.txt", "-x", "1001"},
            {"-t must be followed by an integer", "d.txt", "-t", "x"},
            {"Number of test instances: 0, it has to be more than 0.", "d.txt", "-t", "0"},
            {"Unrecognized command line argument: -q", "d.txt", "-q"},
            {"java.io.FileNotFoundException", "none.txt"},
            {"Type missmatch! Expected: Numerical, Found Categorical for feature: x", "mixed.txt"},
            {"ERROR: FPR[1] can not be computed !", "d.txt", "-t", "2"},
        };
        for (String[] c : cases) {
            // The first entry is the expected message prefix; the rest are the program arguments.
            Run r = run(java.util.Arrays.copyOfRange(c, 1, c.length));
            assertEquals(1, r.exit(), r.out());
            assertTrue(r.out().startsWith(c[0]), r.out());
        }
    }

    @Test
    void savesACopyOfTheDataSet() throws Exception {
        Path data = write("d.txt", DATA);
        new DataSet(data.toString(), null, 0).save();
        // The copy must match the input file character for character.
        assertEquals(Files.readString(data), read("d.txt_copy.txt"));
    }
}
