/*
 * Runs a Swing window that copies files into a ".lechunk" repository as numbered chunks,
 * optionally AES-encrypted, and copies them back out. Button handlers push Job objects through the
 * synchronized updateTaskList. The first push starts a worker thread that pops jobs, drops each
 * from the visible list on the event thread, and runs importFile or exportFile. An entry is a
 * directory whose name starts with a space, holding chunks plus sibling ".md5" and ".size" files.
 * Export checks the password by comparing those two files. The progress fields are shared by the
 * file-level and chunk-level methods.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class lechunk implements ActionListener, Runnable, ListSelectionListener, FilenameFilter {
    
    /**
     * This is 536870912 bytes, which still fits in an int. A chunk ends once it reaches this size,
     * so a partial final read can push a chunk past it by less than one 64 KiB buffer.
     */
    static final int CHUNK_SIZE = 512 * 1024 * 1024;
    /**
     * The path is relative, so the repository lives in the process working directory.
     */
    static final File REPOSITORY_DIR = new File( ".lechunk" );
    
    // Swing: gui
    JFrame mainFrame;
    JProgressBar progressBar;
    JButton cancelButton, exportButton, deleteButton;
    JList taskList, repositoryList;
    JPasswordField pwdField;

    // Swing: lists
    DefaultListModel taskListModel, repositoryListModel;

    // Swing: queue
    Thread worker;

    // Progress bar stuff
    long currentSize, bytesSoFar, startTime;

    // Swing: file choosers
    JFileChooser importChooser, exportChooser;
    
    /**
     * When true, export takes the chooser's current directory instead of its selected file, and
     * the chooser shows a notice telling the user to change into the target.
     */
    boolean brokenJFileChooser;

    // Constructor
    lechunk() {
        brokenJFileChooser = System.getProperty("os.name").equals("Mac OS X");

        // Export destination dialog
        exportChooser = new JFileChooser();
        if (brokenJFileChooser) {
            JPanel jpExportChooser = new JPanel();
            jpExportChooser.setLayout(new BoxLayout( jpExportChooser, BoxLayout.Y_AXIS ));
            
            String[] notice = { "You are running a", "broken operating system.", "Do not select the", "destination directory.", "Change into it!" };
            for (int i = 0; i < notice.length; i++) {
                JLabel label = new JLabel(notice[i]);
                label.setAlignmentX(Component.CENTER_ALIGNMENT);
                jpExportChooser.add(label);
            }
            exportChooser.setAccessory(jpExportChooser);
        }
        exportChooser.setMultiSelectionEnabled(false);
        exportChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Import dialog
        importChooser = new JFileChooser();
        importChooser.setMultiSelectionEnabled(true);
        importChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // Buttons
        JPanel jpButtons = new JPanel();
        jpButtons.setLayout(new BoxLayout(jpButtons, BoxLayout.LINE_AXIS));
        
        JButton importButton = new JButton("Import");
        importButton.setActionCommand("Import");
        importButton.addActionListener(this);
        importButton.setAlignmentY(0.5f);
        importButton.setAlignmentX(0.5f);
        jpButtons.add(importButton);

        exportButton = new JButton("Export");
        exportButton.setActionCommand("Export");
        exportButton.addActionListener(this);
        exportButton.setAlignmentY(0.5f);
        exportButton.setAlignmentX(0.5f);
        // Export and Delete stay disabled until valueChanged sees a repository selection.
        exportButton.setEnabled(false);
        jpButtons.add(exportButton);

        deleteButton = new JButton("Delete");
        deleteButton.setActionCommand("Delete");
        deleteButton.addActionListener(this);
        deleteButton.setAlignmentY(0.5f);
        deleteButton.setAlignmentX(0.5f);
        deleteButton.setEnabled(false);
        jpButtons.add(deleteButton);

        jpButtons.setAlignmentY(0.5f);
        jpButtons.setAlignmentX(0.5f);

        // Repository
        repositoryListModel = new DefaultListModel();
        repositoryList = new JList(repositoryListModel);
        repositoryList.setLayoutOrientation(JList.VERTICAL_WRAP);
        repositoryList.addListSelectionListener(this);

        JPanel jpRepository = new JPanel();
        jpRepository.setLayout(new BoxLayout(jpRepository, BoxLayout.PAGE_AXIS));
        jpRepository.setBorder(new TitledBorder("Repository"));
        jpRepository.add(new JScrollPane(repositoryList));
        jpRepository.add(Box.createVerticalStrut(10));
        jpRepository.add(jpButtons);
        jpRepository.add(Box.createVerticalStrut(10));
        // A maximum of 0 marks the idle state. Import and export raise it to 10000, so the value
        // counts hundredths of a percent.
        progressBar = new JProgressBar(0, 0);
        progressBar.setValue(0);
        progressBar.setStringPainted(false);
        progressBar.setAlignmentY(0.5f);
        progressBar.setAlignmentX(0.5f);
        jpRepository.add(progressBar);
        jpRepository.setAlignmentY(0.5f);
        jpRepository.setAlignmentX(0.5f);

        // Password field
        JPanel jpPassword = new JPanel();
        jpPassword.setLayout(new BoxLayout(jpPassword, BoxLayout.PAGE_AXIS));
        jpPassword.setBorder(new TitledBorder("Password"));
        pwdField = new JPasswordField(1);
        pwdField.setAlignmentY(0.5f);
        pwdField.setAlignmentX(0.5f);
        pwdField.setMinimumSize(new Dimension(50, 20));
        pwdField.setMaximumSize(new Dimension(500, 20));
        pwdField.setPreferredSize(new Dimension(100, 20));
        jpPassword.add(pwdField);
        jpPassword.setAlignmentY(0.5f);
        jpPassword.setAlignmentX(0.5f);

        // Left side
        JPanel jpLeft = new JPanel();
        jpLeft.setLayout(new BoxLayout(jpLeft, BoxLayout.PAGE_AXIS));
        jpLeft.add(jpRepository);
        jpLeft.add(Box.createVerticalStrut(15));
        jpLeft.add(jpPassword);

        // Toplevel panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.LINE_AXIS));
        mainPanel.add(jpLeft);

        // Tasklist
        taskListModel = new DefaultListModel();
        taskList = new JList(taskListModel);
        taskList.addListSelectionListener(this);

        JPanel jpTaskList = new JPanel();
        jpTaskList.setLayout(new BoxLayout(jpTaskList, BoxLayout.PAGE_AXIS));
        jpTaskList.setBorder(new TitledBorder("Tasks"));
        jpTaskList.add(new JScrollPane(taskList));
        jpTaskList.add(Box.createVerticalStrut(10));
        cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.setAlignmentY(0.5f);
        cancelButton.setAlignmentX(0.5f);
        cancelButton.setEnabled(false);
        jpTaskList.add(cancelButton);
        jpTaskList.setAlignmentY(0.5f);
        jpTaskList.setAlignmentX(0.5f);
        mainPanel.add(jpTaskList);

        // Define JFrame
        mainFrame = new JFrame("leChunk") {
            // Closing the window ends the JVM at once, even while the worker is copying.
            protected void processWindowEvent(WindowEvent e) {
                super.processWindowEvent(e);
                if (e.getID() == WindowEvent.WINDOW_CLOSING) { System.exit(0); }
            }
        };
        mainFrame.setIconImage(new ImageIcon(lechunk.class.getResource("logo.png")).getImage());
        mainFrame.getContentPane().add(mainPanel);
        mainFrame.pack();
        mainFrame.setVisible(true);
        mainFrame.setEnabled(true);

        // A null worker means no thread is running; updateTaskList relies on this to start one.
        worker = null;

        // UI in place
        updateRepositoryList();
    }

    // Removes every file in working directory
    void wrkDirCleanup(File wrkDirPath) {
        // Only direct children are removed. The chunk directories contain only files, so this
        // empties them.
        File[] filez = wrkDirPath.listFiles();
        for(int i=0; i<filez.length; i++) { filez[i].delete(); }
    }

    void wrkDirRemove(File wrkDirPath) {
        wrkDirCleanup(wrkDirPath);
        // This succeeds only after the directory is emptied above.
        wrkDirPath.delete();
        new File(wrkDirPath.getAbsolutePath() + ".md5").delete();
        new File(wrkDirPath.getAbsolutePath() + ".size").delete();
        // File.delete removes only an empty directory, so the repository folder disappears only
        // after its last entry is removed.
        REPOSITORY_DIR.delete();
    }

    // Returns true if there is more chunks available
    boolean importChunk(FileInputStream source, OutputStream destination, String name) throws IOException {
        // The method returns false when the input ends during this chunk, and true when the chunk
        // fills. A file of exactly 536870912 bytes fills chunk 0 and returns true, so chunk 1 is
        // created and comes out empty.
        byte[] buffer = new byte[65536];
        int read;
        for(long currentChunkSize = 0; currentChunkSize < CHUNK_SIZE; currentChunkSize += read) {
            // For an empty file this returns before any division, so currentSize being 0 never
            // reaches the progress math.
            if ((read = source.read(buffer)) == -1) { return false; }
            destination.write(buffer, 0, read);
            bytesSoFar += read;
            // For example, 300 of 1200 bytes gives 10000*300/1200 = 2500, shown as 25%.
            progressBar.setValue((int) (10000 * bytesSoFar / currentSize));
            progressBar.setString("Importing " + name + ": " + (int) (100 * bytesSoFar / currentSize) + "%");
            long now = Calendar.getInstance().getTimeInMillis() / 1000;
            // The rate is skipped during the first second so that now - startTime is never zero.
            if (now > startTime) {
                long ave = (bytesSoFar / 1024) / (now - startTime);
                progressBar.setToolTipText(ave + " kB/s");
            }
        }
        return true;
    }

    // Ask to user to replace existing chunks
    boolean importOverwrite(String fileName) {
        int result = JOptionPane.showOptionDialog(
            null,
            fileName + " already exists in " +
            "the repository. Overwrite?",
            fileName,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            null,
            null
        );
        return result == JOptionPane.YES_OPTION;
    }

    void importFile(Job job) {
        File importFile = job.getFile();
        // Because of the leading space, the entry name differs from the source file name, and
        // accept() can tell entries apart from other files.
        String name = " " + importFile.getName(); // the leading space marks repository entries
        File destinationDir = new File(REPOSITORY_DIR, name);
        // Check if we have already named the same
        boolean destinationExists = new File(REPOSITORY_DIR, name + ".md5").exists();
        if (destinationExists) {
            // If the user declines, the job ends without touching the existing entry.
            if(importOverwrite(name))
                wrkDirRemove(destinationDir);
            else
                return;
        }
        // mkdirs also creates REPOSITORY_DIR when this is the first import.
        destinationDir.mkdirs();

        boolean moreChunks = false;
        int chunk = 0;
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        try {
            FileInputStream input = new FileInputStream(importFile);
            bytesSoFar = 0;
            currentSize = importFile.length();
            startTime = Calendar.getInstance().getTimeInMillis() / 1000;
            // The size is written in decimal and padded to a 16-byte multiple. For example, 1200
            // becomes "1200" followed by 12 spaces.
            byte[] size_unenc = Job.AES_align(Long.toString(currentSize)).getBytes("US-ASCII");
            progressBar.setMaximum(10000);
            do {
                // Chunk names are the chunk number padded to 16 digits, so chunk 0 is
                // "0000000000000000", the file accept() looks for.
                OutputStream output = new FileOutputStream(
                    new File(
                        destinationDir,
                        String.format("%016d", chunk)
                    )
                );
                if (job.hasPassword()) {
                    // Each chunk is its own encrypted stream with a fresh cipher, so export can
                    // decrypt the chunks one at a time.
                    output = new CipherOutputStream(output, job.getCipher());
                }
                moreChunks = importChunk(input, output, name);
                // Closing a CipherOutputStream writes the cipher's final block, so every chunk
                // must be closed before the next one is opened.
                output.close();
                ++chunk;
            } while (moreChunks);
            input.close();
            // The ".md5" file holds the plain padded size. It is written only after every chunk
            // succeeds, so an entry becomes visible only when complete.
            FileOutputStream size_output = new FileOutputStream(new File(REPOSITORY_DIR, name + ".md5"));
            size_output.write(size_unenc);
            size_output.close();
            OutputStream size_encrypted = new FileOutputStream(new File(REPOSITORY_DIR, name + ".size"));
            if (job.hasPassword()) {
                // With a password, ".size" holds the same bytes encrypted, which exportFile
                // decrypts to check the key.
                size_encrypted = new CipherOutputStream(size_encrypted, job.getCipher());
            }
            size_encrypted.write(size_unenc);
            size_encrypted.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.toString(), name, JOptionPane.ERROR_MESSAGE);
            // On any failure the partial entry and its sibling files are removed.
            wrkDirRemove(destinationDir);
        }
        // Progress goes back to the idle state whether the import succeeded, failed or was
        // skipped.
        progressBar.setStringPainted(false);
        progressBar.setValue(0);
        progressBar.setMaximum(0);
    }

    /**
     * The method copies the whole source and closes it. The destination stays open because every
     * chunk is appended to the same output file.
     */
    void exportChunk(InputStream source, FileOutputStream destination, String name) throws Exception {
        byte[] buffer = new byte[65536];
        long currentChunkSize = 0;
        int read;
        while((read = source.read(buffer)) != -1) {
            destination.write(buffer, 0, read);
            currentChunkSize += read;
            bytesSoFar += read;
            progressBar.setValue((int) (10000 * bytesSoFar / currentSize));
            progressBar.setString("Exporting " + name + ": " + (int) (100 * bytesSoFar / currentSize) + "%");
            long now = Calendar.getInstance().getTimeInMillis() / 1000;
            if (now > startTime) {
                long ave = (bytesSoFar / 1024) / (now - startTime);
                progressBar.setToolTipText(ave + " kB/s");
            }
        }
        source.close();
    }

    boolean exportOverwrite(File destinationDir, String fileName) {
        int result = JOptionPane.showOptionDialog(
            null,
            fileName + " already exists in " +
            destinationDir.getAbsolutePath() + ". Overwrite?",
            fileName,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            null,
            null
        );
        return result == JOptionPane.YES_OPTION;
    }

    void exportFile(Job job) {
        File destinationDir = job.getFile();
        String name = job.getName();
        // The leading space added on import is dropped to get the output file name.
        String file_name = name.substring(1, name.length());
        File destinationFile = new File(destinationDir, file_name);
        if (destinationFile.exists() && !exportOverwrite(destinationDir, name))
            return;
        
        // Confirm password by decrypting the size info and comparing it to the plain copy
        try {
            FileInputStream size_unenc_input = new FileInputStream(new File(REPOSITORY_DIR, name + ".md5"));
            startTime = Calendar.getInstance().getTimeInMillis() / 1000;
            // available() gives the plain file's length, and both arrays get that length so the
            // decrypted ".size" bytes can be compared byte for byte.
            byte[] size_unenc = new byte[size_unenc_input.available()];
            byte[] size  = new byte[size_unenc_input.available()];
            size_unenc_input.read(size_unenc);
            size_unenc_input.close();
            InputStream size_input = new FileInputStream(new File(REPOSITORY_DIR, name + ".size"));
            if ( job.hasPassword() ) { size_input = new CipherInputStream(size_input, job.getCipher()); }
            size_input.read(size);

            size_input.close();

            // A different key decrypts to different bytes, or makes a call above throw into the
            // catch below. Either way nothing is written.
            if (!new String(size).equals(new String(size_unenc))) {
                JOptionPane.showMessageDialog(null, "Wrong password!", name, JOptionPane.ERROR_MESSAGE);
                return;
            } else {
                bytesSoFar = 0;
                // trim() strips the padding spaces. For example, "1200" followed by 12 spaces
                // parses to 1200, which is the total the progress bar divides by.
                currentSize = Long.parseLong(new String(size).trim());
                progressBar.setValue(0);
                progressBar.setStringPainted(true);
                progressBar.setMaximum(10000);
            }

            FileOutputStream output = new FileOutputStream(destinationFile);
            File[] filez = new File(REPOSITORY_DIR, name).listFiles();
            // Chunk names are zero-padded, so sorting restores their order
            Arrays.sort(filez);
            for(int i=0; i<filez.length; i++) {
                InputStream input = new FileInputStream(filez[i]);
                if (job.hasPassword()) {
                    input = new CipherInputStream(input, job.getCipher());
                }
                exportChunk(input, output, name);
            }
            output.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.toString(), name, JOptionPane.ERROR_MESSAGE);
            // A failed export removes the partly written destination file.
            destinationFile.delete();
        }
        progressBar.setStringPainted(false);
        progressBar.setValue(0);
        progressBar.setMaximum(0);
    }

    // Executed by the worker thread
    public void run() { 
        // The loop ends only when POP returns null. POP also clears worker under the lock, so a
        // later push starts a new thread.
        for(Job current; (current = updateTaskList(TASKLIST_MODE.POP, null)) != null;) {
            // Removed outside the lock: the event thread may be waiting for it in PUSH
            try {
                // invokeAndWait keeps the job on screen until it leaves the model. It is removed
                // before it runs, so Cancel cannot select it while it is in progress.
                EventQueue.invokeAndWait(new SafeTaskListModelRemove(taskListModel, current));
            } catch (Exception e) {
                System.out.println(e.toString());
            }
            switch (current.getMode()) {
                case IMPORT:
                    importFile(current);
                    // A new entry appears only after its import finishes. The list is refreshed on
                    // the event thread.
                    EventQueue.invokeLater(
                        new Runnable() {
                            public void run() {
                                updateRepositoryList();
                            }
                        }
                    );
                    break;
                case EXPORT:
                    exportFile(current);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * PUSH appends and starts the worker if none is running. POP returns the first queued job
     * without removing it, or null when the queue is empty. The check and the reset of worker
     * share one lock, so a push cannot slip in between the worker's last pop and its exit and be
     * left unprocessed.
     */
    enum TASKLIST_MODE { PUSH , POP }
    // Handles the tasklist; popping an empty tasklist returns null and stops the worker
    synchronized Job updateTaskList(TASKLIST_MODE mode, Job job) {
        switch (mode) {
            case PUSH:
                taskListModel.addElement(job);
                if (worker == null) {
                    worker = new Thread(this);
                    worker.start();
                }
                break;
            case POP:
                if (taskListModel.isEmpty()) {
                    worker = null;
                } else {
                    // The job stays in the model here. The worker removes it afterwards through
                    // SafeTaskListModelRemove.
                    job = (Job) taskListModel.firstElement();
                }
                break;
        }
        // For PUSH this is the job that was passed in. For an empty POP it is the null the caller
        // passed.
        return job;
    }

    // Handle import
    void actionImport() {
        if(importChooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
            File[] importFiles = importChooser.getSelectedFiles();
            // Each selected file becomes its own job. The password is read from the field at queue
            // time, so later edits do not affect jobs already queued.
            for(int i=0; i<importFiles.length ; i++)
                updateTaskList(
                    TASKLIST_MODE.PUSH,
                    new Job(Job.MODE.IMPORT, importFiles[i], null, new String(pwdField.getPassword()))
                );
        }
    }

    void actionExport() {
        if(exportChooser.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
            // Selected file is broken on Mac OS X, we have to resort to the current directory.
            File destinationDir = brokenJFileChooser ? exportChooser.getCurrentDirectory() : exportChooser.getSelectedFile();
            String[] selectedRemoteFiles = getSelectedRepositoryFiles();
            for(int i=0; i<selectedRemoteFiles.length ; i++) {
                // Every selected entry is queued with the same destination directory and the
                // current password.
                updateTaskList(
                    TASKLIST_MODE.PUSH,
                    new Job(Job.MODE.EXPORT, destinationDir,  selectedRemoteFiles[i], new String(pwdField.getPassword()))
                );
            }
        }
    }

    // Handle delete
    String[] getSelectedRepositoryFiles() {
        int indices[] =  repositoryList.getSelectedIndices();
        String remoteFiles[] = new String[indices.length];
        // The returned names keep their leading space, as exportFile and wrkDirRemove expect.
        for(int i=0; i< indices.length ; i++) { remoteFiles[i] = (String) repositoryListModel.get(indices[i]); }
        return remoteFiles;
    }

    boolean deleteFromRepository(String[] files) {
        String repository_files = "";
        // Each name goes on its own line under the question.
        for(int i=0; i<files.length ; i++) { repository_files += "\n" + files[i]; }
        String message = (files.length == 1) ?
            ("Do you really want to delete this file from the repository?\n") :
            ("Do you really want to delete these files from the repository?\n");
        int result = JOptionPane.showConfirmDialog(
            null,
            message + repository_files,
            "Confirm deletion",
            JOptionPane.YES_NO_OPTION
        );
        return result == JOptionPane.YES_OPTION;
    }

    void actionDelete() {
        String[] selectedRemoteFiles = getSelectedRepositoryFiles();
        if(deleteFromRepository(selectedRemoteFiles)) {
            for(int i=0; i<selectedRemoteFiles.length ; i++) {
                // Deletion does not check the task list, so a queued export of the same entry may
                // find it gone.
                wrkDirRemove(new File(REPOSITORY_DIR, selectedRemoteFiles[i]));
            }
        }
        // The list is refreshed even when the user declines, which also picks up any changes on
        // disk.
        updateRepositoryList();
    }

    void actionCancel() {
        Object selected_task;
        // Removing a selected element also drops it from the selection, so the loop repeats until
        // nothing is selected.
        while((selected_task = taskList.getSelectedValue()) != null)
            taskListModel.removeElement(selected_task);
    }

    // Action listener to implement callbacks
    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        // These strings must match the action commands set on the buttons in the constructor.
        if (action.equals("Import")) { actionImport(); }
        else if (action.equals("Export")) { actionExport(); }
        else if (action.equals("Delete")) { actionDelete(); }
        else if (action.equals("Cancel")) { actionCancel(); }
    }

    // And another listener
    public void valueChanged(ListSelectionEvent e) {
        // Cancel is enabled only while a task is selected, matching actionCancel's need for a
        // selection.
        if (e.getSource() == taskList) {
            if(taskList.getSelectedIndex() == -1)
                cancelButton.setEnabled(false);
            else
                cancelButton.setEnabled(true);
        }
        if (e.getSource() == repositoryList) {
            if(repositoryList.getSelectedIndex() == -1) {
                exportButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                exportButton.setEnabled(true);
                deleteButton.setEnabled(true);
            }
        }
    }

    // Shows repository files
    void updateRepositoryList() {
        // Only names that pass accept() are listed. If the repository directory does not exist,
        // list returns null and the model stays empty.
        String[] root = REPOSITORY_DIR.list(this);
        repositoryListModel.clear();
        if (root != null)
            for (int i = 0; i < root.length; i++)
                repositoryListModel.addElement(root[i]);
    }

    // Filter for repository directory
    public boolean accept(File dir, String name) {
        File candidate = new File(dir, name);
        // An entry needs all five conditions: a leading space, a directory, a first chunk, and
        // both sibling files. The ".md5" and ".size" files also start with a space but fail the
        // directory test.
        return (  " "               .equals(name.substring(0, 1))     &&
                  candidate         .isDirectory()                    &&
                  new File(candidate, "0000000000000000").isFile()    &&
                  new File(dir,       name + ".md5")     .isFile()    &&
                  new File(dir,       name + ".size")    .isFile()
        );
    }

    // Main

    public static void main(String[] args) {
        // The constructor builds and shows the window. After main returns, the process keeps
        // running until the window is closed.
        new lechunk();
    }
}
