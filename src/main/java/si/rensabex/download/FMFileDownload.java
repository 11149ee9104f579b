/*
 * Downloads one HTTP resource to a local path, writing to a ".part" file first and renaming it
 * when the transfer is complete. get_size must run first: it opens and connects the connection
 * that try_download_file later reads, and returns the length the server reports. download_file
 * runs the transfer on a new thread and reports the outcome through the callback, while byte
 * counts go to the progress handler, so both must be set beforehand. Any exception during the
 * transfer is logged and becomes a failure result, after which the stream and connection are
 * closed and the destination file is removed.
 */
package si.rensabex.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import si.rensabex.Log;
import si.rensabex.ProgressHandler;

public class FMFileDownload
{
    /**
     * Passed to the logger created in try_download_file.
     */
    private static final boolean ENABLE_LOGGING = true;

    private String source;
    private String destination;
    private FMDownloadCallback callback;
    private HttpURLConnection connection;
    private ProgressHandler handler;

    public FMFileDownload(String source, String destination)
    {
        this.source = source;
        this.destination = destination;
    }

    public void set_progress_handler(ProgressHandler handler)
    {
        this.handler = handler;
    }

    public void download_file()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // try_download_file catches its own exceptions and returns a boolean, so exactly
                // one of the two callbacks runs per call.
                if (try_download_file() == true)
                {
                    callback.on_success();
                }
                else
                {
                    callback.on_failure();
                }
            }
        }).start();
    }

    public int get_size() throws Exception
    {
        URL url = new URL(source);
        // Kept in a field and left open, so that the transfer later reads the body of this same
        // request.
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();

        // getContentLength returns -1 when the server sends no length, and that value is returned
        // unchanged.
        return connection.getContentLength();
    }

    public void set_callback(FMDownloadCallback callback)
    {
        this.callback = callback;
    }

    private boolean try_download_file()
    {
        Log log = new Log(getClass(), ENABLE_LOGGING);
        log.i("download_file() - Connecting to: " + source);

        // The connection is opened by get_size()
        FileOutputStream output_stream = null;
        try
        {
            log.i("download_file() - Connection established");

            // Write to a .part file until the download is finished
            String part_destination = destination + ".part";
            File download_file = new File(part_destination);

            // A leftover .part file from an earlier attempt is removed so the file holds only this
            // attempt's bytes.
            if (download_file.exists() == true)
            {
                download_file.delete();
                log.i("download_file() - deleted existing instance of file");
            }

            output_stream = new FileOutputStream(download_file);
            log.i("download_file() - output stream created");

            InputStream in = connection.getInputStream();
            log.i("download_file() - input stream created");

            // A 512 KiB buffer; each read may fill less than this.
            byte[] data = new byte[512 * 1024];
            int total = 0;
            int bytes_read = 0;

            final long DEFAULT_UPDATE_INTERVAL = 1000;
            long last_update = 0;

            // Report progress at most once per update interval
            while ((bytes_read = in.read(data, 0, data.length)) > 0)
            {
                output_stream.write(data, 0, bytes_read);
                // A running count for this file only, and the value passed to the handler.
                total += bytes_read;

                long millis = System.currentTimeMillis();
                // Because last_update starts at 0, the first chunk always reports; after that a
                // chunk reports only when more than 1000 ms have passed, so a read 1500 ms after
                // the last report triggers one and a read at 800 ms does not.
                if (millis - last_update > DEFAULT_UPDATE_INTERVAL)
                {
                    handler.set_progress(total);
                    last_update = millis;
                }
            }
            // The last chunks may fall inside the interval, so the final count is always reported.
            handler.set_progress(total);

            // The stream is closed before the rename, so every byte is in the .part file when it
            // takes the final name.
            output_stream.close();
            connection.disconnect();

            log.i("download_file() - Download completed ok");

            File destination_file = new File(destination);
            // If renameTo fails, control falls through past the catch blocks to the failure
            // cleanup below.
            if (download_file.renameTo(destination_file) == true)
            {
                return true;
            }

            log.e("download_file() - cannot rename file.");
        }
        catch (NullPointerException e)
        {
            // Raised, for example, when get_size was never called and connection is still null.
            log.e("download_file() - NULL POINTER Exception occurred -");
            if (e.getMessage() != null)
            {
                log.i(e.getMessage());
            }
        }
        catch (FileNotFoundException e)
        {
            log.e("download_file() - FILE NOT FOUND Exception occurred -");
            if (e.getMessage() != null)
            {
                log.i(e.getMessage());
            }
        }
        catch (IOException e)
        {
            log.e("download_file() - IO Exception occurred -");
            if (e.getMessage() != null)
            {
                log.i(e.getMessage());
            }
        }
        catch (Exception e)
        {
            log.e("download_file() - Exception occurred -");
            if (e.getMessage() != null)
            {
                log.i(e.getMessage());
            }
        }

        // On any failure, the output file and the connection are closed, and a file already at the
        // destination path is removed.
        try
        {
            // Errors while closing are ignored, since the result is already a failure.
            if (output_stream != null)
            {
                output_stream.close();
            }
        }
        catch (IOException e)
        {
        }
        // connection is set only by get_size, so it is null if that method was never called.
        if (connection != null)
        {
            connection.disconnect();
        }

        // Only the destination path is deleted here; the .part file stays on disk until the next
        // attempt removes it.
        File file = new File(destination);
        if (file.exists() == true)
        {
            file.delete();
        }

        return false;
    }

}
