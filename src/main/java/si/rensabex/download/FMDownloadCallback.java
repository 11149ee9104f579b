/*
 * Callback pair reporting whether a single download or a batch of downloads succeeded or failed.
 */
package si.rensabex.download;

public interface FMDownloadCallback
{
    public void on_success();
    public void on_failure();
}
