/*
 * End-to-end JUnit tests for the lechunk window. The tests press its buttons on the event thread,
 * fill its file choosers and answer its option dialogs from the test thread, then check the
 * repository directory and the list models. setUp wipes the directories and builds a fresh app,
 * and tearDown disposes every window so no dialog carries over to the next test. The helpers poll
 * against a deadline, so a stuck interface fails the test instead of hanging it. waitIdle must be
 * called after an import or export so that the worker's results are in place before anything is
 * asserted.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives the real window; surefire runs in target/, where .lechunk, in/ and out/ are made
public class LechunkTest {
    /**
     * REPO is taken from the app so both sides use one directory; IN and OUT are relative, so they
     * resolve against the working directory.
     */
    static final File REPO = lechunk.REPOSITORY_DIR, IN = new File("in"), OUT = new File("out");
    lechunk app;

    @Before
    public void setUp() throws Exception {
        // Cleaning before construction means each new app starts without repository content left
        // by an earlier test.
        clean();
        app = new lechunk();
    }

    @After
    public void tearDown() throws Exception {
        // Running through onEventThread lets events that are already queued run first, so windows
        // they open are disposed too.
        onEventThread(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    void clean() throws Exception {
        for (File dir : new File[] { REPO, IN, OUT })
            if (dir.exists())
                Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        // The in/ and out/ directories are recreated empty, while the repository directory is left
        // absent.
        IN.mkdirs();
        OUT.mkdirs();
    }

    File input(String name, String content) throws Exception {
        return Files.write(new File(IN, name).toPath(), content.getBytes()).toFile();
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    JButton importButton() {
        // This relies on the import button being the first component in the same container as the
        // export button.
        return (JButton) app.exportButton.getParent().getComponent(0);
    }

    // Runs after what the event thread has queued, failing instead of hanging when it is stuck
    void onEventThread(Runnable action) throws Exception {
        // The FutureTask lets get time out after 10 s and rethrow any exception from the action;
        // since invokeLater queues behind pending events, completion also means those events have
        // run.
        FutureTask<Object> done = new FutureTask<>(action, null);
        EventQueue.invokeLater(done);
        done.get(10, TimeUnit.SECONDS);
    }

    void choose(JFileChooser chooser, JButton button, File... files) throws Exception {
        // The click is posted rather than awaited, because showing a file chooser blocks the
        // click's handler until the chooser closes.
        EventQueue.invokeLater(button::doClick);
        for (long end = System.currentTimeMillis() + 10000; !chooser.isShowing(); Thread.sleep(20))
            assertTrue("no file chooser", System.currentTimeMillis() < end);
        onEventThread(() -> {
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
        });
        // This empty round trip lets the events triggered by approving the chooser run before the
        // test goes on.
        onEventThread(() -> {});
    }

    // Waits for the showing question or message, checks its text and answers it
    void answer(String text, Object value) throws Exception {
        // A single deadline covers both finding the dialog and closing it.
        long end = System.currentTimeMillis() + 10000;
        JDialog dialog = null;
        while (dialog == null) {
            assertTrue("no dialog: " + text, System.currentTimeMillis() < end);
            Thread.sleep(20);
            // A showing JDialog whose first content child is a JOptionPane is taken as the app's
            // question or message; if several match, the last one found wins.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                    dialog = (JDialog) w;
        }
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        // The actual message doubles as the failure text, and contains allows partial texts such
        // as "already exists in".
        assertTrue(pane.getMessage().toString(), pane.getMessage().toString().contains(text));
        // show() posts the COMPONENT_SHOWN that resets the value under this lock: answer after it
        synchronized (dialog.getTreeLock()) {}
        onEventThread(() -> pane.setValue(value));
        // A hide before show() enters its modal loop leaves the loop running: hide until show() returns
        for (JDialog shown = dialog; shown.isDisplayable(); Thread.sleep(20)) {
            assertTrue("dialog not closed: " + text, System.currentTimeMillis() < end);
            onEventThread(() -> shown.setVisible(false));
        }
    }

    // Waits until the worker has run every task and the repository list is refreshed
    void waitIdle(int seconds) throws Exception {
        // For example, waitIdle(300) allows 300000 ms; the long multiply keeps larger values from
        // overflowing int.
        for (long end = System.currentTimeMillis() + seconds * 1000L; ; Thread.sleep(20)) {
            // A round trip first applies any model updates still queued on the event thread.
            onEventThread(() -> {});
            // The app counts as idle only with no queued task and no worker, and both are read
            // while holding the app's monitor.
            synchronized (app) {
                if (app.taskListModel.isEmpty() && app.worker == null)
                    break;
            }
            assertTrue("worker still busy", System.currentTimeMillis() < end);
        }
        // One more round trip after the worker ends applies the list refresh it posted.
        onEventThread(() -> {});
    }

    @Test
    public void startListsOnlyWholeEntries() throws Exception {
        // Entries are named with a leading space, as elsewhere in the tests; " c" gets no .size
        // file and so must not be listed.
        for (String name : new String[] { " a", " b", " c" }) {
            new File(REPO, name).mkdirs();
            new File(REPO, name + "/0000000000000000").createNewFile();
            new File(REPO, name + ".md5").createNewFile();
            if (!name.equals(" c"))
                new File(REPO, name + ".size").createNewFile();
        }
        // The first app was built before these files existed, so a second one is constructed to
        // read them at start.
        app.mainFrame.dispose();
        app = new lechunk();
        Object[] listed = app.repositoryListModel.toArray();
        // Sorting removes any dependence on listing order.
        Arrays.sort(listed);
        assertArrayEquals(new Object[] { " a", " b" }, listed);
    }

    @Test
    public void importOfSeveralFilesAtOnceDoesNotFreeze() throws Exception {
        for (int round = 0; round < 12; round++) {
            // File names carry the round number to stay distinct, so no overwrite question
            // appears; after round 2, for example, 3 * 3 = 9 entries are expected.
            choose(app.importChooser, importButton(), input(round + "a.txt", "a"), input(round + "b.bin", "bb"), input(round + "c.bin", "ccc"));
            waitIdle(30);
            assertEquals(3 * (round + 1), app.repositoryListModel.size());
        }
    }

    @Test
    public void importStoresOneChunkEncryptedOrPlain() throws Exception {
        // A non-empty password is set for the first import and an empty one for the second.
        app.pwdField.setText("secret");
        choose(app.importChooser, importButton(), input("a.txt", "hello world"));
        waitIdle(30);
        app.pwdField.setText("");
        choose(app.importChooser, importButton(), input("b.bin", "plain"));
        waitIdle(30);
        assertArrayEquals(new String[] { "0000000000000000" }, new File(REPO, " a.txt").list());
        // The expected text is "11", matching the 11-byte input, padded with spaces to sixteen
        // characters.
        assertEquals("11              ", read(new File(REPO, " a.txt.md5")));
        // The encrypted chunk must differ from the input, while the plain import is stored byte
        // for byte.
        assertNotEquals("hello world", read(new File(REPO, " a.txt/0000000000000000")));
        assertEquals("plain", read(new File(REPO, " b.bin/0000000000000000")));
        assertTrue(app.repositoryListModel.contains(" a.txt"));
    }

    @Test
    public void importOverExistingEntryAsksAndUnreadableFileLeavesNoEntry() throws Exception {
        File a = input("a.txt", "old");
        choose(app.importChooser, importButton(), a);
        waitIdle(30);
        // The same File object is imported again after its content changes, which triggers the
        // overwrite question.
        input("a.txt", "new");
        choose(app.importChooser, importButton(), a);
        answer(" a.txt already exists in the repository. Overwrite?", JOptionPane.NO_OPTION);
        waitIdle(30);
        assertEquals("old", read(new File(REPO, " a.txt/0000000000000000")));
        choose(app.importChooser, importButton(), a);
        answer("already exists in the repository", JOptionPane.YES_OPTION);
        waitIdle(30);
        assertEquals("new", read(new File(REPO, " a.txt/0000000000000000")));

        // The file is never created, so the import fails with a message naming
        // FileNotFoundException, and no entry may remain.
        choose(app.importChooser, importButton(), new File(IN, "missing.txt"));
        answer("FileNotFoundException", JOptionPane.OK_OPTION);
        waitIdle(30);
        assertFalse(new File(REPO, " missing.txt").exists());
        assertArrayEquals(new Object[] { " a.txt" }, app.repositoryListModel.toArray());
    }

    @Test
    public void exportRebuildsFilesOnlyWithTheRightPassword() throws Exception {
        // A non-ASCII password checks that such characters are handled.
        File a = input("a.txt", "alpha"), b = input("b.bin", "beta"), elsewhere = new File(OUT, "elsewhere");
        elsewhere.mkdirs();
        app.pwdField.setText("пароль");
        choose(app.importChooser, importButton(), a, b);
        waitIdle(30);
        onEventThread(() -> app.repositoryList.setSelectionInterval(0, 1));
        choose(app.exportChooser, app.exportButton, OUT);
        waitIdle(30);
        // Files.mismatch returns -1 for identical files; exported names have no leading space.
        assertEquals(-1, Files.mismatch(a.toPath(), new File(OUT, "a.txt").toPath()));
        assertEquals(-1, Files.mismatch(b.toPath(), new File(OUT, "b.bin").toPath()));

        onEventThread(() -> app.repositoryList.setSelectedIndex(app.repositoryListModel.indexOf(" a.txt")));
        // A wrong password of the same length must still give other key bytes
        for (String password : new String[] { "абвгде", "" }) {
            app.pwdField.setText(password);
            choose(app.exportChooser, app.exportButton, elsewhere);
            answer("Wrong password!", JOptionPane.OK_OPTION);
            waitIdle(30);
            assertEquals(0, elsewhere.list().length);
        }

        app.pwdField.setText("пароль");
        // Exporting into IN now meets the changed a.txt: answering no keeps "changed", and
        // answering yes restores "alpha".
        input("a.txt", "changed");
        choose(app.exportChooser, app.exportButton, IN);
        answer(" a.txt already exists in " + IN.getCanonicalPath() + ". Overwrite?", JOptionPane.NO_OPTION);
        waitIdle(30);
        assertEquals("changed", read(a));
        choose(app.exportChooser, app.exportButton, IN);
        answer("already exists in", JOptionPane.YES_OPTION);
        waitIdle(30);
        assertEquals("alpha", read(a));
    }

    @Test
    public void fileOver512MiBIsSplitAtTheBoundaryAndRebuilt() throws Exception {
        File big = new File(IN, "big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // The sparse file has CHUNK_SIZE + 100 bytes, with bytes 1 and 2 at CHUNK_SIZE - 1 and
            // CHUNK_SIZE, straddling the split, so a wrong split offset breaks the comparison.
            f.setLength(lechunk.CHUNK_SIZE + 100L);
            f.seek(lechunk.CHUNK_SIZE - 1);
            f.write(new byte[] { 1, 2 });
        }
        try {
            choose(app.importChooser, importButton(), big);
            waitIdle(300);
            String[] chunks = new File(REPO, " big.bin").list();
            Arrays.sort(chunks);
            assertArrayEquals(new String[] { "0000000000000000", "0000000000000001" }, chunks);
            assertEquals(100, new File(REPO, " big.bin/0000000000000001").length());
            onEventThread(() -> app.repositoryList.setSelectedIndex(0));
            choose(app.exportChooser, app.exportButton, OUT);
            waitIdle(300);
            assertEquals(-1, Files.mismatch(big.toPath(), new File(OUT, "big.bin").toPath()));
        } finally {
            // clean runs in finally so the large files are removed even when an assertion fails.
            clean();
        }
    }

    @Test
    public void deleteAsksThenRemovesEntriesAndEmptyRepository() throws Exception {
        choose(app.importChooser, importButton(), input("a.txt", "a"), input("b.bin", "b"));
        waitIdle(30);
        onEventThread(() -> app.repositoryList.setSelectedValue(" a.txt", false));
        // The delete is posted because its confirmation dialog blocks the click.
        EventQueue.invokeLater(app.deleteButton::doClick);
        answer("Do you really want to delete this file from the repository?\n\n a.txt", JOptionPane.NO_OPTION);
        onEventThread(() -> {});
        assertEquals(2, app.repositoryListModel.size());
        assertTrue(new File(REPO, " a.txt.size").exists());

        onEventThread(() -> app.repositoryList.setSelectionInterval(0, 1));
        EventQueue.invokeLater(app.deleteButton::doClick);
        answer("Do you really want to delete these files", JOptionPane.YES_OPTION);
        onEventThread(() -> {});
        assertEquals(0, app.repositoryListModel.size());
        // Deleting every entry also removes the repository directory itself.
        assertFalse(REPO.exists());
    }

    @Test
    public void cancelRemovesSelectedQueuedTasksAndButtonsFollowSelection() throws Exception {
        File a = input("a.txt", "a");
        choose(app.importChooser, importButton(), a);
        waitIdle(30);
        // With no selection after the import, the export, delete and cancel buttons are all
        // disabled.
        assertFalse(app.exportButton.isEnabled() || app.deleteButton.isEnabled() || app.cancelButton.isEnabled());
        onEventThread(() -> app.repositoryList.setSelectedIndex(0));
        assertTrue(app.exportButton.isEnabled() && app.deleteButton.isEnabled());

        // The worker waits on the question for a.txt while b.bin and c.bin are queued
        choose(app.importChooser, importButton(), a, input("b.bin", "b"), input("c.bin", "c"));
        onEventThread(() -> {
            for (int i = 0; i < app.taskListModel.size(); i++)
                if (app.taskListModel.get(i).toString().endsWith("b.bin"))
                    app.taskList.setSelectedIndex(i);
        });
        assertTrue(app.cancelButton.isEnabled());
        // Cancel runs while the worker is blocked, removing only the selected b.bin task.
        onEventThread(app.cancelButton::doClick);
        answer("a.txt already exists", JOptionPane.YES_OPTION);
        waitIdle(30);
        // Once every task is done, nothing in the task list is selected, so cancel is disabled
        // again.
        assertFalse(app.cancelButton.isEnabled());
        assertTrue(new File(REPO, " c.bin").exists());
        assertFalse(new File(REPO, " b.bin").exists());
    }
}
