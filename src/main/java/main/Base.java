/*
 * Updates an install in three calls that must run in order: readXML fetches and parses the feed
 * into the static version and file list, getFiles downloads each listed file into an update folder
 * while firing start and complete events to the registered listeners, and copyFiles copies that
 * folder over the install. All state is static, so every caller shares one feed, one file list and
 * one listener list. Each connection goes direct or through an HTTP proxy, as openConnection
 * decides.
 */
package main;

import events.DownloadCountingOutputStream;
import events.DownloadEvent;
import events.IDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the update feed, downloads the files it lists and installs them.
 *
 * The feed: &lt;update&gt;&lt;version&gt;2&lt;/version&gt;&lt;file&gt;Unibase.jar&lt;/file&gt;&lt;/update&gt;
 */
public class Base {

    private static String latestVersion = null;
    private static List<String> files = new ArrayList<String>();
    private static List<IDownloadListener> listeners = new ArrayList<IDownloadListener>();

    public static void readXML(String remotePath, String[] proxySettings) throws Exception {
        try {
            InputStream in = openConnection(new URL(remotePath), proxySettings).getInputStream();
            Document doc;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
            // A feed without a version element makes item(0) null; that exception is wrapped below
            // with the feed path, like a parse or download failure.
            latestVersion = doc.getElementsByTagName("version").item(0).getTextContent().trim();
            // Cleared first so a second read replaces the list instead of appending to it.
            files.clear();
            NodeList fileNodes = doc.getElementsByTagName("file");
            for (int i = 0; i < fileNodes.getLength(); i++) {
                files.add(fileNodes.item(i).getTextContent().trim());
            }
        } catch (Exception e) {
            throw new Exception("Unable to read the update feed " + remotePath, e);
        }
    }

    public static String getLatestVersion() {
        return latestVersion;
    }

    public static void addDownloadEventListener(IDownloadListener listener) {
        listeners.add(listener);
    }

    public static void fireDownloadEvent(DownloadEvent e) {
        for (IDownloadListener listener : listeners) {
            listener.downloadEventOccured(e);
        }
    }

    public static void getFiles(String remotePath, String updatePath, String[] proxySettings) throws Exception {
        for (String file : files) {
            // Each name resolves against the feed URL, so a feed at .../feed/update.xml and the
            // name Unibase.jar give .../feed/Unibase.jar.
            URL url = new URL(new URL(remotePath), file);
            URLConnection connection = openConnection(url, proxySettings);
            InputStream in = connection.getInputStream();
            // -1 when the server sends no length; the int casts pass that on to the events.
            long total = connection.getContentLengthLong();
            fireDownloadEvent(new DownloadEvent(0, (int) total, 0, file, url));

            // The target path is built by concatenation, so updatePath must end with a separator.
            DownloadCountingOutputStream out = new DownloadCountingOutputStream(
                    new FileOutputStream(updatePath + file), file, url.toString());
            out.setTotalBytes(total);
            try {
                IOUtils.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            // Unlike readXML, failures here are not wrapped, and one failure ends the loop with
            // earlier files already downloaded.
            fireDownloadEvent(new DownloadEvent(2, (int) total, (int) out.getByteCount(), file, url));
        }
    }

    public static void copyFiles(String updatePath, String localPath) throws Exception {
        FileUtils.copyDirectory(new File(updatePath), new File(localPath));
    }

    /**
     * No proxy settings, or an empty host, means a direct connection; otherwise {host, port} is
     * an HTTP proxy.
     */
    private static URLConnection openConnection(URL url, String[] proxySettings) throws Exception {
        if (proxySettings == null || proxySettings.length == 0 || proxySettings[0].isEmpty()) {
            return url.openConnection(Proxy.NO_PROXY);
        }
        // The port comes from the second element; a host with no port, or a non-numeric one,
        // throws here.
        Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxySettings[0], Integer.parseInt(proxySettings[1])));
        return url.openConnection(proxy);
    }
}
