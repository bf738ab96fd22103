/*
 * Wraps an output stream so that every write sends a progress event through Base. The event
 * carries the file name, the expected total given to setTotalBytes and the byte count so far.
 */
package events;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import main.Base;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * A CountingOutputStream that fires a download progress event
 * through Base after every write.
 *
 * @see CountingOutputStream
 */
public class DownloadCountingOutputStream extends CountingOutputStream {

    /**
     * Zero until setTotalBytes is called, and then reported as zero in every event.
     */
    private long totalBytes;
    private String fileName;
    private String remoteURL;

    public DownloadCountingOutputStream(OutputStream out, String file, String url) {
        super(out);
        this.fileName = file;
        this.remoteURL = url;
    }

    public void setTotalBytes(long total) {
        this.totalBytes = total;
    }

    @Override
    protected void afterWrite(int n) throws IOException {
        super.afterWrite(n);

        long byteCount = getByteCount();

        // calculate percentage
        if (totalBytes > 0) {
            long percLong = byteCount / totalBytes;
            percLong *= 100;

            int perc = Math.round(percLong);
        }
        // 1 = progress event
        DownloadEvent e = new DownloadEvent(1, (int) totalBytes, (int) byteCount, this.fileName, new URL(remoteURL));
        Base.fireDownloadEvent(e);
    }
}
