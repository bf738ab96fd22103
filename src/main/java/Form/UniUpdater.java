/*
 * A borderless Swing splash window that runs a product update and shows its progress. main turns
 * eight command-line arguments into a constructor call; the constructor reads the remote feed
 * through Base, makes a dated staging folder under the local install path and starts a background
 * thread. That thread registers a download listener that drives the progress bar, downloads into
 * the staging folder and copies the files into the installation. It then pushes delivered jars
 * into sibling product folders that exist and deletes leftovers. Its finally block relaunches the
 * program and exits the JVM whether or not the update succeeded.
 */
package Form;

import events.DownloadEvent;
import events.IDownloadListener;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import main.Base;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import utils.SystemUtils;

/**
 * This program updates all UniSolutions products
 *
 * @see       Base.java
 */
public class UniUpdater extends javax.swing.JFrame {

    /**
     * Static because the update thread's relaunch command reads it; it must be set before
     * initComponents, which builds the icon resource path from it.
     */
    private static String programName = null;
    /**
     * Passed as the single argument to the relaunched program.
     */
    private static String settingsFile = "";
    private int currentVersion = 0;
    private int latestVersion = 0;
    /**
     * Lowercased once here; it picks the relaunch command and is passed to each Cleanup call.
     */
    private String _osName = null;

    /**
     * Everything up to starting the update thread runs on the caller's thread, so a failure
     * reading the feed or creating the window propagates to main's error dialog. The window only
     * becomes visible after this returns, while the update thread may already be running.
     */
    public UniUpdater(Frame parent, String progName, String remotePath, String localPath,
            String[] proxySettings, String settingsxml, int currentVer, int latestVer, boolean hasRoot) throws Exception {
	super();
        this.setTitle(progName);
        this._osName = System.getProperty("os.name").toLowerCase();
        UniUpdater.programName = progName;
        this.currentVersion = currentVer;
        this.latestVersion = latestVer;
        UniUpdater.settingsFile = settingsxml;

        this.initComponents();
        //Read the XML feed 
        Base.readXML(remotePath, proxySettings);
        // The version shown comes from the feed just read by Base, not from the latestVer
        // argument.
        this.programText.setText("<html>Updating To...<br></br>" + progName + " " + Base.getLatestVersion() + "</html>");
        this.pack();
        this.center();

        //Create a new updater folder
        File updatePath = new File(localPath + System.getProperty("file.separator") + "update_" + getDateTime() + System.getProperty("file.separator"));
        // The folder name is "update_" plus the yyyyMMdd date, so every run on the same day uses
        // the same folder, and deleting an existing one is attempted first.
        if (updatePath.exists()) {
            updatePath.delete();
        }
        updatePath.mkdirs();

        // The staging path is passed with a trailing separator appended.
        this.performUpdate(localPath, remotePath, proxySettings, updatePath.getPath() + System.getProperty("file.separator"), hasRoot);
    }

    /**
     * Used from the update thread to set the bar value and status text together; invalidate marks
     * both labels for relayout.
     */
    private void updateProgress(int prog, String progString) {
        this.progressBar.setValue(prog);
        this.progressLabel.setText(progString);
        this.progressLabel.invalidate();
        this.progressBar.invalidate();
    }

    /**
     * Must run after pack so getWidth and getHeight are real; a 383 by 285 window with a center
     * point of (960, 540) is placed at (769, 398).
     */
    private void center() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        int x = center.x - this.getWidth() / 2;
        int y = center.y - this.getHeight() / 2;
        this.setLocation(x, y);
        this.validate();
    }

    private String getDateTime() {
        // Gives an eight-digit day stamp with no separators, used only to name the staging folder.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Uses absolute positioning on a null-layout panel, so every child needs explicit bounds.
     */
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        programIcon = new javax.swing.JLabel();
        programText = new javax.swing.JLabel();
        progressLabel = new javax.swing.JLabel();
        picUnibase = new javax.swing.JLabel();
        picBackground = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Undecorated means the window has no title bar or close button; it disappears when the
        // update thread calls System.exit.
        setUndecorated(true);
        setIconImage(null);

        mainPanel.setBackground(java.awt.Color.black);
        mainPanel.setLayout(null);

        progressBar.setOpaque(true);
        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        progressBar.setBounds(10, 230, 360, 21);

        mainPanel.add(programIcon);
        programIcon.setBounds(20, 20, 150, 140);

        // The image name is the lowercased program name, so a program name of "Tool" loads
        // /images/tool.png from the classpath.
        programIcon.setIcon(new ImageIcon(getClass().getResource("/images/" + programName.toLowerCase() + ".png")));
        // Style 3 is Font.BOLD | Font.ITALIC.
        programText.setFont(new Font("Arial", 3, 18)); // NOI18N
        programText.setForeground(java.awt.Color.BLACK);
        programText.setText("<html>Updating to...<br>Unijack v1.2</html>");
        mainPanel.add(programText);
        programText.setBounds(190, 20, 160, 140);

        progressLabel.setForeground(java.awt.Color.black);
        progressLabel.setText("Starting update...");
        mainPanel.add(progressLabel);
        progressLabel.setBounds(10, 250, 360, 14);

        picUnibase.setBackground(java.awt.Color.black);
        picUnibase.setIcon(new ImageIcon(getClass().getResource("/images/unibase.png"))); // NOI18N
        picUnibase.setFocusable(false);
        mainPanel.add(picUnibase);
        picUnibase.setBounds(80, 70, 310, 220);
        // Swing paints earlier-added children on top, so the background added last sits beneath
        // every other component.
        picBackground.setIcon(new ImageIcon(getClass().getResource("/images/blueBackround.jpg"))); // NOI18N
        mainPanel.add(picBackground);
        picBackground.setBounds(-3, 0, 390, 290);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
                );

        pack();
    }

    /**
     * Arguments in order: program name, remote path, local path, "~"-separated proxy settings,
     * settings file, current version, latest version and root flag. With fewer than eight
     * arguments the array access fails before the try, so no dialog is shown.
     */
    public static void main(String[] arg) {
        String[] proxySettings = null;
        if (arg[3] != null) {
            // For example "host~8080" becomes the two-element array {"host", "8080"}.
            proxySettings = arg[3].split("~");
        }
        try {
            new UniUpdater(null, arg[0], arg[1], arg[2], proxySettings, arg[4], Integer.parseInt(arg[5]),
                    Integer.parseInt(arg[6]), Boolean.parseBoolean(arg[7])).setVisible(true);
        } catch (Exception startException) {
            // Any construction failure is shown to the user and the JVM exits with status 0.
            JOptionPane.showMessageDialog(null, startException.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    /**
     * The work runs on a separate thread so the constructor can return and the window can be shown
     * while downloading proceeds.
     */
    private void performUpdate(final String localPath, final String remotePath, final String[] proxySettings, final String updatePath, final boolean hasRoot) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The listener must be registered before getFiles so that it receives the
                    // start, progress and completion events of every file.
                    Base.addDownloadEventListener(new IDownloadListener() {

                        @Override
                        public void downloadEventOccured(DownloadEvent e) {
                            int type = e.getType();
                            // 0 = started, 1 = progress, 2 = complete
                            if (type == 0) {

                                progressLabel.setText("Downloading - " + e.getFileName());
                                progressLabel.invalidate();

                            } else if (type == 1) {
                                double dprogress = e.getAlreadyDownloaded();
                                // get the percentage
                                double newprogress = dprogress / e.getTotalSize() * 100.00;
                                // The fraction is scaled to a percentage and truncated, so 512 of
                                // 2048 bytes gives 25.0 and a bar value of 25.
                                progressBar.setValue((int) newprogress);
                                progressBar.invalidate();
                            } else if (type == 2) {
                                progressBar.setValue(100);
                                // Appends to whatever the label holds, giving for example
                                // "Downloading - a.jar Complete".
                                progressLabel.setText(progressLabel.getText() + " Complete");
                                progressLabel.invalidate();
                                progressBar.invalidate();
                            }
                        }
                    });

                    // Get the files
                    Base.getFiles(remotePath, updatePath, proxySettings);
                    updateProgress(0, "Installing Updates...");
                    updateProgress(0, "Creating Directory...");

                    // Built by plain concatenation, so localPath needs a trailing separator for
                    // Backup to land inside it: "/opt/suite/Tool/" gives
                    // "/opt/suite/Tool/Backup/".
                    String backupPath = localPath + "Backup" + System.getProperty("file.separator");
                    File backupDir = new File(backupPath);
                    if (!backupDir.exists()) {
                        backupDir.mkdirs();
                    }
                    //Copy all files into the root directory of the installation ;)
                    Base.copyFiles(updatePath, localPath);
                    updateProgress(70, "Peforming Finalization Operations...");
                    SystemUtils.Cleanup(localPath, _osName.toLowerCase());

                    updateProgress(80, "Upgrading Other Products...");

                    //Copy updater file to uniJack if is exists
                    String parent_path = new File(localPath).getParent();
                    // Sibling product folders are looked up next to the installation: a localPath
                    // of "/opt/suite/Tool/" has the parent "/opt/suite", and the folder name is
                    // joined onto that.
                    String uniJack_path = FilenameUtils.concat(parent_path, "UniJack");
                    File uniJackProduct = new File(uniJack_path);
                    ArrayList<String> deleteFiles = new ArrayList<String>();
                    // If the sibling folder exists, its current jar is backed up, then overwritten
                    // with the jar just delivered into localPath. Only on success are the
                    // delivered copy and the backup queued for deletion. Otherwise the delivered
                    // jar is not needed and is queued for deletion directly.
                    if (uniJackProduct.exists() && uniJackProduct.isDirectory()) {

                        String uniJackJar_path = FilenameUtils.concat(uniJack_path, "UniJack.jar");
                        String backupFile = FilenameUtils.concat(uniJack_path, "UniJack_backup.jar");
                        // The backup copy sits outside the inner try, so a failure here reaches
                        // the outer catch and skips every remaining step, although the finally
                        // block still relaunches.
                        FileUtils.copyFile(new File(uniJackJar_path), new File(backupFile));

                        try {
                            //The updated jar in the local installation
                            String exeFile = FilenameUtils.concat(localPath, "UniJack.jar");
                            FileUtils.copyFile(new File(exeFile), new File(uniJackJar_path));

                            //Add the newly copied files to the delete list
                            deleteFiles.add(exeFile);
                            deleteFiles.add(backupFile);
                        } catch (Exception uniJackException) {
                            // A failed copy leaves both the delivered jar and the backup on disk,
                            // because neither was added to the delete list.
                            JOptionPane.showMessageDialog(null, "UniJack Update Failed - UniJack is open - please copy manually");
                        }


                        SystemUtils.Cleanup(uniJack_path, _osName.toLowerCase());
                    } else {
                        deleteFiles.add(FilenameUtils.concat(localPath, "UniJack.jar"));
                    }

                    SystemUtils.DeleteFiles(deleteFiles);
                    // Cleared so the second product's list does not try again to delete the files
                    // just processed.
                    deleteFiles.clear();


                    //Copy the Unique file if it exists
                    String unique_path = FilenameUtils.concat(parent_path, "Unique");
                    File uniqueProduct = new File(unique_path);
                    // Same backup-then-overwrite sequence as above, except that Cleanup for this
                    // folder runs only when the copy succeeds.
                    if (uniqueProduct.exists() && uniqueProduct.isDirectory()) {
                        String exeFile = FilenameUtils.concat(unique_path, "Unique.jar");
                        String backupFile = FilenameUtils.concat(unique_path, "Unique_backup.jar");
                        FileUtils.copyFile(new File(exeFile), new File(backupFile));

                        try {
                            String sourceFile = FilenameUtils.concat(localPath, "Unique.jar");
                            FileUtils.copyFile(new File(sourceFile), new File(exeFile));

                            //Add the newly copied files to the delete list
                            deleteFiles.add(sourceFile);
                            deleteFiles.add(backupFile);
                            //This is the last step, so clean up afterwards
                            SystemUtils.Cleanup(unique_path, _osName.toLowerCase());
                        } catch (Exception uniqueException) {
                            JOptionPane.showMessageDialog(null, "Unique Update Failed - Unique is open - please copy manually");
                        }

                    } else {
                        deleteFiles.add(FilenameUtils.concat(localPath, "Unique.jar"));
                    }

                    SystemUtils.DeleteFiles(deleteFiles);

                    //Delete the resource files, as it's no longer needed
                    File resources = new File("./resources/");
                    // Resolved against the process working directory, not localPath.
                    if (resources.exists()) {
                        updateProgress(90, "Deleting Resources...");
                        FileUtils.deleteDirectory(resources);
                    }

                    updateProgress(100, "Update Complete.");

                } catch (Exception updateException) {
                    JOptionPane.showMessageDialog(null, updateException.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    // Returning here still runs the finally block, so the program is relaunched
                    // and the JVM exits after a failed update too.
                    return;
                } finally {
                    //Execute the program
                    try {
                        // On Windows the jar is started relative to the working directory;
                        // elsewhere a fixed per-program start script is run. Either way the
                        // settings file is the only argument.
                        if (_osName.startsWith("windows")) {
                            Runtime.getRuntime().exec(new String[] {"java", "-jar", programName + ".jar", settingsFile});
                        } else {
                            //It's a nix, it should be in start
                            String[] cmd = {"/usr/local/UnibaseSolutions/" + programName + "/start", settingsFile};

                            Runtime.getRuntime().exec(cmd);
                        }
                    } catch (Exception launchException) {
                        JOptionPane.showMessageDialog(null, launchException.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }

                    // Ends this updater, including its window, straight after the launch attempt,
                    // whether or not the launch succeeded.
                    System.exit(0);
                }
            }
        });
        thread.start();
    }
    /**
     * Created in initComponents; the listener and updateProgress write to them from the update
     * thread.
     */
    private javax.swing.JPanel mainPanel;
    private javax.swing.JLabel picBackground;
    private javax.swing.JLabel picUnibase;
    private javax.swing.JLabel programIcon;
    private javax.swing.JLabel programText;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel progressLabel;
}
