/*
 * Runs the updater end to end as a child JVM against a local FeedServer serving a feed of two
 * jars, then checks what the run leaves. The first test expects the install filled and a sibling
 * UniJack folder upgraded; the second records the arguments the updater relaunches the product
 * with. Each test polls for its result, then kills the child and stops the server.
 */
package Form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.FeedServer;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UniUpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] unibase = "Unibase 2".getBytes(StandardCharsets.UTF_8);
    private final byte[] uniJack = "UniJack 2".getBytes(StandardCharsets.UTF_8);

    private FeedServer feed() throws Exception {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("/feed/update.xml", ("<update><version>2</version><file>Unibase.jar</file>"
                + "<file>UniJack.jar</file></update>").getBytes(StandardCharsets.UTF_8));
        files.put("/feed/Unibase.jar", unibase);
        files.put("/feed/UniJack.jar", uniJack);
        return new FeedServer(files);
    }

    /** The updater as a product starts it, in a child JVM whose working folder is the temporary folder. */
    private ProcessBuilder updater(FeedServer server, File install, String settings) throws Exception {
        // The child's class path holds the folder or jar UniUpdater was loaded from and the one
        // holding commons-io.
        String classPath = new File(UniUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // After the feed URL come the install folder with a trailing separator, an empty string,
        // the settings path and three fixed values.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "Form.UniUpdater", "Unibase", "http://127.0.0.1:" + server.port() + "/feed/update.xml",
                install.getPath() + File.separator, "", settings, "1", "2", "false")
                .directory(tmp.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "child.log"));
    }

    @Test
    public void updateRunInstallsTheFeedAndUpgradesUniJack() throws Exception {
        FeedServer server = feed();
        File install = tmp.newFolder("Unibase");
        File uniJackFolder = tmp.newFolder("UniJack");
        // UniJack lives beside the install folder and starts with old content, so an upgrade shows
        // as a content change.
        File uniJackJar = new File(uniJackFolder, "UniJack.jar");
        FileUtils.writeStringToFile(uniJackJar, "UniJack 1", StandardCharsets.UTF_8);
        File dll = new File(install, "stray.dll");
        dll.createNewFile();

        Process child = updater(server, install, "settings.xml").start();
        File installedUniJack = new File(install, "UniJack.jar");
        File backup = new File(uniJackFolder, "UniJack_backup.jar");
        // Polling continues while UniJack.jar is still in the install, a backup exists or the jar
        // lacks the new content; 600 rounds of 100 ms cap the wait at 60 seconds.
        try {
            // the run ends on the dialog of its failed relaunch, so wait for its last step
            for (int i = 0; i < 600 && (installedUniJack.exists() || backup.exists()
                    || !FileUtils.readFileToString(uniJackJar, StandardCharsets.UTF_8).equals("UniJack 2")); i++) {
                Thread.sleep(100);
            }
        } finally {
            child.destroyForcibly();
            server.stop();
        }

        assertArrayEquals(unibase, FileUtils.readFileToByteArray(new File(install, "Unibase.jar")));
        assertArrayEquals(uniJack, FileUtils.readFileToByteArray(uniJackJar));
        assertFalse(dll.exists());
        assertFalse(installedUniJack.exists());
        assertFalse(backup.exists());
    }

    @Test
    public void relaunchPassesASettingsPathWithASpaceAsOneArgument() throws Exception {
        FeedServer server = feed();
        File install = tmp.newFolder("Unibase");
        File arguments = new File(tmp.getRoot(), "arguments.txt");
        File start = new File(tmp.getRoot(), "start");
        // The script writes each argument on its own line to a .part file and then renames it, so
        // the polling loop never reads half a file.
        FileUtils.writeStringToFile(start, "#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + arguments + ".part' && mv '"
                + arguments + ".part' '" + arguments + "'\n", StandardCharsets.UTF_8);
        start.setExecutable(true);
        // A path with a space, which a relaunch splitting on spaces would break into two
        // arguments.
        String settings = new File(tmp.getRoot(), "my settings/settings.xml").getPath();
        ProcessBuilder builder = updater(server, install, settings);
        // the product's start script, which records its arguments, stands in a /usr/local of the
        // child's own mount namespace
        List<String> command = new ArrayList<String>(Arrays.asList("unshare", "-rm", "sh", "-c",
                "mount -t tmpfs none /usr/local && mkdir -p /usr/local/UnibaseSolutions/Unibase"
                + " && cp \"$0\" /usr/local/UnibaseSolutions/Unibase/start && exec \"$@\"", start.getPath()));
        // unshare -rm maps the user to root in new user and mount namespaces so the tmpfs mount is
        // allowed; in the sh -c line start.getPath() is $0 and the updater command appended here
        // is "$@", which exec runs.
        command.addAll(builder.command());
        Process child = builder.command(command).start();
        try {
            for (int i = 0; i < 600 && !arguments.exists(); i++) {
                Thread.sleep(100);
            }
        } finally {
            child.destroyForcibly();
            server.stop();
        }

        // Exactly one recorded line, the whole path, shows the path arrived as one argument.
        assertEquals(Arrays.asList(settings), FileUtils.readLines(arguments, StandardCharsets.UTF_8));
    }
}
