/*
 * A stream whose traffic the statistics tick reads once a second.
 */
package app.remoteconsole;

public interface StatsSource
{
    /** The statistics since the last call. */
    ByteStats getStats();

    /** The bytes counted since the last call; the count starts again at zero. */
    int takeByteCount();
}
