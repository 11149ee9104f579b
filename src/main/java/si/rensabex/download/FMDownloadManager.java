/*
 * Runs a batch of file downloads and merges their progress and outcomes into one progress handler
 * and one callback. Each add_download call wraps a new FMFileDownload with its own progress slot
 * and completion callback. start then works on a background thread: it asks each download for its
 * size, reports the summed total and launches every download, each on its own thread. Per-file
 * byte counts are summed into the manager's handler, and each finished file raises a success or
 * failure counter under a lock until all files are accounted for. set_callback and
 * set_progress_handler must be called before start, because both fields are dereferenced directly.
 */
package si.rensabex.download;

import android.app.DownloadManager;
import android.util.Log;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import si.rensabex.ProgressHandler;

public class FMDownloadManager
{
    private FMDownloadCallback callback;
    private ProgressHandler progress_handler;

    /**
     * Holds one slot per download, in the order the downloads were added, with that file's latest
     * byte count.
     */
    private List<Integer> progress_count = new Vector<Integer>();
    private Vector<FMFileDownload> downloads = new Vector<FMFileDownload>();
    private final ReentrantLock lock = new ReentrantLock();
    private int failure_count = 0;
    private int success_count = 0;

    public FMDownloadManager(DownloadManager manager)
    {
    }

    public FMFileDownload add_download(String source, String destination)
    {
        final FMFileDownload download = new FMFileDownload(source, destination);
        // The index is taken before the add, so it is the position the new download gets in both
        // downloads and progress_count, and its progress slot stays fixed.
        final int download_index = downloads.size();

        downloads.add(download);
        progress_count.add(0);
        download.set_progress_handler(new ProgressHandler()
        {

            @Override
            public void set_total(int total){}

            @Override
            public void set_progress(int progress)
            {
                // Stores this file's latest count and then re-sums all slots; for example, slots
                // holding 100 and 250 report 350 as overall progress.
                progress_count.set(download_index, progress);

                int total_progress = 0;
                for (Integer p: progress_count)
                {
                    total_progress += p;
                }

                progress_handler.set_progress(total_progress);
            }
        });

        download.set_callback(new FMDownloadCallback()
        {
            @Override
            public void on_success()
            {
                // The lock keeps each counter update and its completion check together, because
                // files finish on separate threads.
                lock.lock();
                ++success_count;
                process_finished();
                lock.unlock();
            }

            @Override
            public void on_failure()
            {
                lock.lock();
                ++failure_count;
                process_finished();
                lock.unlock();
            }

        });

        return download;
    }

    public void set_callback(FMDownloadCallback callback)
    {
        this.callback = callback;
    }

    public void set_progress_handler(ProgressHandler progress_handler)
    {
        this.progress_handler = progress_handler;
    }

    public void start()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int total_size;
                try
                {
                    total_size = 0;
                    for (FMFileDownload download : downloads)
                    {
                        // get_size opens each download's connection, which download_file later
                        // reads from, so sizes are fetched before any transfer starts.
                        total_size += download.get_size();
                    }
                }
                catch (Exception e)
                {
                    Log.e("FMDownloadManager", "Unable to get file size: " + e.toString());
                    // If any size request fails, the whole batch fails before a single file is
                    // downloaded.
                    callback.on_failure();
                    return;
                }

                // The total is the sum of the reported sizes, the same scale as the summed
                // progress values.
                progress_handler.set_total(total_size);
                for (FMFileDownload download : downloads)
                {
                    download.download_file();
                }
            }
        }).start();
    }

    private void process_finished()
    {
        // The batch callback fires only once the finished count equals the number of added
        // downloads; for example, with 3 files, 2 successes and 1 failure lead to on_failure.
        if (success_count + failure_count == downloads.size())
        {
            if (failure_count > 0)
            {
                callback.on_failure();
            }
            else
            {
                callback.on_success();
            }
        }
    }
}
