/*
 * Carries one download notification from Base to its listeners: a type code, byte counts, file
 * name and URL, all set once by the constructor.
 */
package events;

import java.net.URL;

/**
 * A download event: 0 = started, 1 = progress, 2 = complete.
 */
public class DownloadEvent {

    private int type;
    /**
     * Base fills this from the response's content length cast to int, so it is -1 when the server
     * sends none.
     */
    private int totalSize;
    private int alreadyDownloaded;
    private String fileName;
    private URL url;

    public DownloadEvent(int type, int totalSize, int alreadyDownloaded, String fileName, URL url) {
        this.type = type;
        this.totalSize = totalSize;
        this.alreadyDownloaded = alreadyDownloaded;
        this.fileName = fileName;
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getAlreadyDownloaded() {
        return alreadyDownloaded;
    }

    public String getFileName() {
        return fileName;
    }
}
