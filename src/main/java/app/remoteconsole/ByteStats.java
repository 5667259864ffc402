/*
 * One reading of a stream's statistics: the bytes moved in the last period.
 */
package app.remoteconsole;

public class ByteStats
{
    public int byteRate;

    public ByteStats(int byteRate)
    {
        this.byteRate = byteRate;
    }
}
