/*
 * Tests SystemUtils: platform cleanup of a product folder, finding and killing a process by
 * command line, moving .so files into the library path and building usermod commands. Most checks
 * compare against lists of commands or existence flags in a fixed order.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File[] makeProduct(String name) throws Exception {
        File product = tmp.newFolder(name);
        new File(product, "sub").mkdir();
        new File(product, "resources").mkdir();
        // The order here is the order of the flags that exist() returns.
        File[] files = {new File(product, "a.dll"), new File(product, "b.exe"), new File(product, "c.bat"),
            new File(product, "sub/d.dll"), new File(product, "resources/e.png"), new File(product, "keep.jar")};
        for (File file : files) {
            file.createNewFile();
        }
        return files;
    }

    @Test
    public void cleanupRemovesWindowsFilesOnlyOffWindows() throws Exception {
        File[] linux = makeProduct("linux");
        SystemUtils.Cleanup(linux[0].getParent(), "linux");
        // Off Windows, top-level .dll, .exe and .bat files go while sub/d.dll and keep.jar stay;
        // on either platform the resources folder is removed.
        assertEquals(Arrays.asList(false, false, false, true, false, true), exist(linux));
        assertFalse(new File(linux[0].getParent(), "resources").exists());

        File[] windows = makeProduct("windows");
        SystemUtils.Cleanup(windows[0].getParent(), "Windows 10");
        assertEquals(Arrays.asList(true, true, true, true, false, true), exist(windows));
        assertFalse(new File(windows[0].getParent(), "resources").exists());
    }

    private List<Boolean> exist(File[] files) {
        List<Boolean> exist = new ArrayList<Boolean>();
        for (File file : files) {
            exist.add(file.exists());
        }
        return exist;
    }

    @Test
    public void checkRunningFindsAndKills() throws Exception {
        // A unique fractional duration makes the command line match only this process; splitting
        // on the space gives sleep and its argument.
        String signature = "sleep 600." + System.nanoTime() % 1000000;
        Process process = new ProcessBuilder(signature.split(" ")).start();
        try {
            // With false the match is only reported; with true it is killed and the returned list
            // is empty, so waitFor returns.
            assertEquals(1, SystemUtils.CheckRunning(signature, false).size());
            assertTrue(SystemUtils.CheckRunning(signature, true).isEmpty());
            process.waitFor();
            assertFalse(process.isAlive());
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    public void installSOFilesGoIntoTheFirstExistingLibraryFolder() throws Exception {
        String libraryPath = System.getProperty("java.library.path");
        File library = tmp.newFolder("lib");
        File so = tmp.newFile("libx.so");
        ArrayList<String> files = new ArrayList<String>(Arrays.asList(so.getPath()));
        // The first entry does not exist, so the command must target the second.
        System.setProperty("java.library.path", new File(tmp.getRoot(), "missing") + ":" + library);
        try {
            // With true only the mv command comes back and nothing moves; with false the file
            // moves and the list is empty.
            assertEquals(Arrays.asList("mv " + so + " " + new File(library, "libx.so")),
                    SystemUtils.InstallSOFiles(files, true));
            assertFalse(new File(library, "libx.so").exists());

            assertTrue(SystemUtils.InstallSOFiles(files, false).isEmpty());
            assertTrue(new File(library, "libx.so").exists());

            // Null and empty input both give null.
            assertNull(SystemUtils.InstallSOFiles(null, true));
            assertNull(SystemUtils.InstallSOFiles(new ArrayList<String>(), true));
        } finally {
            System.setProperty("java.library.path", libraryPath);
        }
    }

    @Test
    public void addUserModsScriptsOneCommandAGroupAndUser() throws Exception {
        String[] users = SystemUtils.GetUserNames();
        List<String> expected = new ArrayList<String>();
        // One command per user and group, users outer and groups in the given order.
        for (String user : users) {
            expected.add("usermod -aG dialout " + user);
            expected.add("usermod -aG video " + user);
        }
        assertEquals(expected, SystemUtils.AddUserMods(new ArrayList<String>(Arrays.asList("dialout", "video")), true));
    }
}
