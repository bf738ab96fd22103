package Form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import main.FeedServer;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UniUpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updateRunInstallsTheFeedAndUpgradesUniJack() throws Exception {
        byte[] unibase = "Unibase 2".getBytes(StandardCharsets.UTF_8);
        byte[] uniJack = "UniJack 2".getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("/feed/update.xml", ("<update><version>2</version><file>Unibase.jar</file>"
                + "<file>UniJack.jar</file></update>").getBytes(StandardCharsets.UTF_8));
        files.put("/feed/Unibase.jar", unibase);
        files.put("/feed/UniJack.jar", uniJack);
        FeedServer server = new FeedServer(files);

        File install = tmp.newFolder("Unibase");
        File uniJackFolder = tmp.newFolder("UniJack");
        File uniJackJar = new File(uniJackFolder, "UniJack.jar");
        FileUtils.writeStringToFile(uniJackJar, "UniJack 1", StandardCharsets.UTF_8);
        File dll = new File(install, "stray.dll");
        dll.createNewFile();

        String classPath = new File(UniUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "Form.UniUpdater", "Unibase", "http://127.0.0.1:" + server.port() + "/feed/update.xml",
                install.getPath() + File.separator, "", "settings.xml", "1", "2", "false")
                .directory(tmp.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "child.log")).start();
        File installedUniJack = new File(install, "UniJack.jar");
        File backup = new File(uniJackFolder, "UniJack_backup.jar");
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
}
