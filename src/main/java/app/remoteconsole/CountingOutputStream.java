/*
 * An output stream that counts the bytes written through its write methods, so the statistics
 * timer can read and reset the count once per tick. writeWord and writeUint32 add big-endian 16-
 * and 32-bit writes built on write(int), so every byte they send is counted too.
 */
package app.remoteconsole;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends DataOutputStream implements StatsSource {

    OutputStream out;


    /**
     * Bytes written since the last takeByteCount; it is changed only under this object's lock.
     */
    int byteCount;


    public CountingOutputStream(OutputStream o) {
        super(o);
        out = o;
    }


    public void write(int c) throws IOException {
        out.write(c);
        synchronized (this) {
            byteCount++;
        }
    }


    public void write(byte b[], int off, int len) throws IOException {
        out.write(b, off, len);
        synchronized (this) {
            byteCount += len;
        }
    }


    public void write(byte b[]) throws IOException {
        this.write(b, 0, b.length);
    }


    /**
     * Transmits a 16-bit quantity on the outgoing stream.
     */
    public final void writeWord(int v) throws IOException {
        // High byte first: v = 0x1234 writes 0x12 and then 0x34.
        write((v >> 8) & 0xff);
        write(v & 0xff);
    }


    /**
     * Transmits an unsigned 32-bit quantity on the outgoing stream.
     */
    public final void writeUint32(long v) throws IOException {
        write((int) ((v >> 24) & 0xff));
        write((int) ((v >> 16) & 0xff));
        write((int) ((v >> 8) & 0xff));
        write((int) (v & 0xff));
    }


    public synchronized ByteStats getStats() {
        return new ByteStats(0);
    }


    /**
     * The count is read and zeroed in one locked step, so no write is lost between the two. When
     * this is called once a second, the result is bytes per second.
     */
    public synchronized int takeByteCount() {
        int v = byteCount;
        byteCount = 0;
        return v;
    }

}
