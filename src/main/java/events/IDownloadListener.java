package events;

/**
 * Receives the download events that Base fires.
 *
 * @see DownloadEvent
 */
public interface IDownloadListener {

    void downloadEventOccured(DownloadEvent e);
}
