/*
 * Tests ProxyUtils.getBrowserProxyInfo by faking os.name and user.home, writing browser profile
 * files under the temporary folder and Windows registry values as java.util.prefs user nodes,
 * where a "dword:" prefix marks a DWORD. Each test's property changes and registry nodes are
 * undone afterwards, since the preferences store outlives the JVM.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyUtilsTest {

    private static final String INTERNET_SETTINGS =
            "HKEY_CURRENT_USER/Software/Microsoft/Windows/CurrentVersion/Internet Settings";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String osName;
    private String userHome;

    @Before
    public void keepProperties() {
        // Saved so the tests can change them and restoreProperties can put them back.
        osName = System.getProperty("os.name");
        userHome = System.getProperty("user.home");
        // Preferences picks its store by os.name when first used, so before the tests change it
        Preferences.userRoot();
    }

    @After
    public void restoreProperties() throws Exception {
        System.setProperty("os.name", osName);
        System.setProperty("user.home", userHome);
        // Removing both top nodes deletes every key the tests wrote.
        for (String top : new String[] {"HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER"}) {
            Preferences.userRoot().node(top).removeNode();
        }
    }

    private void writeProfile(String firefoxFolder, String prefs) throws Exception {
        // One profile whose path is relative to the browser folder; the folder argument must end
        // with a separator because paths are concatenated.
        FileUtils.writeStringToFile(new File(firefoxFolder + "profiles.ini"),
                "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=abc.default\n",
                StandardCharsets.ISO_8859_1);
        FileUtils.writeStringToFile(new File(firefoxFolder + "abc.default/prefs.js"), prefs,
                StandardCharsets.ISO_8859_1);
    }

    @Test
    public void firefoxProfileOnLinux() throws Exception {
        System.setProperty("os.name", "Linux");
        System.setProperty("user.home", tmp.getRoot().getPath());
        // With no profile folder under user.home the result is null.
        assertNull(ProxyUtils.getBrowserProxyInfo());

        String firefox = tmp.getRoot().getPath() + "/.mozilla/firefox/";
        // Host, port and type 1 in prefs.js give a manual proxy.
        writeProfile(firefox, "user_pref(\"network.proxy.http\", \"proxy.example\");\n"
                + "user_pref(\"network.proxy.http_port\", 3128);\nuser_pref(\"network.proxy.type\", 1);\n");
        BrowserProxyInfo info = ProxyUtils.getBrowserProxyInfo();
        assertEquals(1, info.getType());
        assertEquals("proxy.example", info.getHttpHost());
        assertEquals(3128, info.getHttpPort());

        // A prefs.js with no proxy entries gives type 0, a direct connection.
        writeProfile(firefox, "user_pref(\"browser.startup.homepage\", \"about:blank\");\n");
        assertEquals(0, ProxyUtils.getBrowserProxyInfo().getType());
    }

    @Test
    public void internetExplorerSettingsOnWindows() throws Exception {
        Preferences settings = Preferences.userRoot().node(INTERNET_SETTINGS);
        // ProxyServer is host:port and ProxyEnable a DWORD; no http open command is set under
        // HKEY_CLASSES_ROOT here.
        settings.put("ProxyEnable", "dword:1");
        settings.put("ProxyServer", "proxy.example:8081");
        System.setProperty("os.name", "Windows 10");

        BrowserProxyInfo info = ProxyUtils.getBrowserProxyInfo();
        assertEquals(1, info.getType());
        assertEquals("proxy.example", info.getHttpHost());
        assertEquals(8081, info.getHttpPort());

        // Turning ProxyEnable off gives type 0.
        settings.put("ProxyEnable", "dword:0");
        assertEquals(0, ProxyUtils.getBrowserProxyInfo().getType());
    }

    @Test
    public void firefoxAsDefaultBrowserOnWindows() throws Exception {
        // on Linux the Windows path "<AppData>\mozilla\firefox\" names files beside AppData
        String appData = tmp.getRoot().getPath() + "/AppData";
        writeProfile(appData + "\\mozilla\\firefox\\", "user_pref(\"network.proxy.http\", \"firefox.example\");\n");
        // The http open command names the browser's executable, and the Shell Folders key gives
        // the AppData location its profile is read from.
        Preferences.userRoot().node("HKEY_CLASSES_ROOT/http/shell/open/command")
                .put("", "\"C:\\Program Files\\Mozilla Firefox\\firefox.exe\" -url \"%1\"");
        Preferences.userRoot().node("HKEY_CURRENT_USER/Software/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders")
                .put("AppData", appData);
        // ProxyEnable is on, yet the expected type 0 shows that the browser profile, which sets no
        // type, decides.
        Preferences.userRoot().node(INTERNET_SETTINGS).put("ProxyEnable", "dword:1");
        System.setProperty("os.name", "Windows 10");

        BrowserProxyInfo info = ProxyUtils.getBrowserProxyInfo();
        assertEquals(0, info.getType());
        assertEquals("firefox.example", info.getHttpHost());
        // No port in the profile gives 8080.
        assertEquals(8080, info.getHttpPort());
    }
}
