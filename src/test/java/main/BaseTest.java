/*
 * Exercises Base against an in-process FeedServer: a download through an HTTP proxy with its event
 * sequence, and the errors for a missing feed and a missing file.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import events.DownloadEvent;
import events.IDownloadListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseTest {

    private static final byte[] FEED = ("<update><version>2</version><file>Unibase.jar</file></update>")
            .getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsThroughTheProxyWithStartProgressCompleteEvents() throws Exception {
        // The test expects 200000 zero bytes to yield at least one progress event between start
        // and complete.
        byte[] jar = new byte[200000];
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("/feed/update.xml", FEED);
        files.put("/feed/Unibase.jar", jar);
        // The server acts as the proxy: updates.invalid never resolves, so requests only succeed
        // through it, and each proxied request carries the absolute URL, which FeedServer records
        // whole but looks up by path.
        FeedServer proxy = new FeedServer(files);
        final List<Integer> types = new ArrayList<Integer>();
        Base.addDownloadEventListener(new IDownloadListener() {
            @Override
            public void downloadEventOccured(DownloadEvent e) {
                types.add(e.getType());
            }
        });
        String[] proxySettings = {"127.0.0.1", String.valueOf(proxy.port())};
        String remotePath = "http://updates.invalid/feed/update.xml";
        try {
            Base.readXML(remotePath, proxySettings);
            Base.getFiles(remotePath, tmp.getRoot().getPath() + File.separator, proxySettings);
        } finally {
            proxy.stop();
        }

        assertEquals("2", Base.getLatestVersion());
        assertTrue(proxy.requests.contains("http://updates.invalid/feed/Unibase.jar"));
        assertArrayEquals(jar, FileUtils.readFileToByteArray(new File(tmp.getRoot(), "Unibase.jar")));
        // Events must run 0, then one or more 1s, then 2.
        assertEquals(Integer.valueOf(0), types.get(0));
        assertEquals(Integer.valueOf(2), types.get(types.size() - 1));
        assertTrue(types.size() > 2);
        for (Integer type : types.subList(1, types.size() - 1)) {
            assertEquals(Integer.valueOf(1), type);
        }
    }

    @Test
    public void unreadableFeedAndFailedDownloadThrow() throws Exception {
        // A file: URL to a feed not yet written.
        String feed = new File(tmp.getRoot(), "update.xml").toURI().toString();
        try {
            Base.readXML(feed, null);
            fail("a missing feed must throw");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains(feed));
        }

        FileUtils.writeByteArrayToFile(new File(tmp.getRoot(), "update.xml"), FEED);
        // {""} selects a direct connection; the feed now exists, so this read must succeed and
        // list Unibase.jar.
        Base.readXML(feed, new String[] {""});
        try {
            // Unibase.jar resolves next to update.xml, where no such file exists, so getFiles
            // fails unwrapped and the message names the file.
            Base.getFiles(feed, tmp.newFolder().getPath() + File.separator, new String[] {""});
            fail("a missing file must throw");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("Unibase.jar"));
        }
    }
}
