/*
 * The incoming twin of CountingOutputStream: counts the bytes read from the device, so the
 * statistics tick can show the incoming rate. getStats takes the count since its last call, so
 * when it is called once a second the rate is in bytes per second.
 */
package app.remoteconsole;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream implements StatsSource
{
    /** Bytes read since the last takeByteCount; changed only under this object's lock. */
    int byteCount;

    public CountingInputStream(InputStream in)
    {
        super(in);
    }

    public int read() throws IOException
    {
        int c = in.read();
        if (c >= 0)
            count(1);
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0)
            count(n);
        return n;
    }

    public synchronized ByteStats getStats()
    {
        return new ByteStats(takeByteCount());
    }

    public synchronized int takeByteCount()
    {
        int v = byteCount;
        byteCount = 0;
        return v;
    }

    private synchronized void count(int n)
    {
        byteCount += n;
    }
}
