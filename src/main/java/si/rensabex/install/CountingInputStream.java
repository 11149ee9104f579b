/*
 * Wraps an input stream and counts the bytes consumed through reads and skips; get_bytes_read
 * returns the running total at any time.
 */
package si.rensabex.install;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream
{
    private long total_bytes = 0;

    public CountingInputStream(InputStream in)
    {
        super(in);
    }

    public long get_bytes_read()
    {
        return total_bytes;
    }

    @Override
    public int read() throws IOException
    {
        int byte_value = super.read();

        // A value of -1 marks the end of the stream and is not counted as a byte.
        if (byte_value != -1)
        {
            total_bytes++;
        }

        return byte_value;
    }

    public int read(byte[] b) throws IOException
    {
        // Counted by read(byte[], int, int)
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int bytes_read = super.read(b, off, len);

        // A read returning 4096 adds 4096 to the total; the end of the stream returns -1 and adds
        // nothing.
        if (bytes_read != -1)
        {
            total_bytes += bytes_read;
        }

        return bytes_read;
    }

    public long skip(long n) throws IOException
    {
        // Skipped bytes count as consumed, so the total tracks the position in the underlying
        // stream.
        long bytes_skipped = super.skip(n);

        if (bytes_skipped != -1)
        {
            total_bytes += bytes_skipped;
        }

        return bytes_skipped;
    }
}
