/*
 * A ConsoleConnection variant in which every write and request fails at once with an IOException,
 * so callers get an error and nothing is sent. Only flushPending does any work. It passes straight
 * to the inherited flushBuffer, so any output already buffered still goes out along the base class
 * path.
 */
package app.remoteconsole;

import java.io.IOException;
import java.io.PrintStream;

class UnsupportedConnection extends ConsoleConnection 
{
    /**
     * Passes the configuration and the log stream unchanged to the ConsoleConnection constructor
     * and keeps no state of its own.
     */
    UnsupportedConnection (ConsoleConfig cfg, PrintStream log)
    {
        super (cfg, log);
    }

    void sendPair (String key, String val)
        throws IOException 
    {
        // Every operation below throws the same checked exception. A caller's IOException
        // handling, such as the chat sender's warning, is therefore the only path that runs.
        throw new IOException ("Operation not supported");
    }

    void writeKeyWithFlags (byte key, short flags) 
        throws IOException
    {
        throw new IOException ("Operation not supported");
    }
    
    void writeByteValue (byte k) 
        throws IOException
    {
        throw new IOException ("Operation not supported");
    }

    void writeChar ()
        throws IOException 
    {
        throw new IOException ("Operation not supported");
    }

    void writeString (String s) 
        throws IOException
    {
        throw new IOException ("Operation not supported");
    }

    void writeUpdate (int x, int y, boolean mouse, boolean focus,
        int w, int h, int ox, int oy, int repeatDelay, int repeatRate) 
        throws IOException
    {
        throw new IOException ("Operation not supported");
    }
    
    void requestNewSession () 
        throws IOException
    {
        throw new IOException ("Operation not supported");
    }

    public void writePointerEvent 
        (boolean valid, int x, int y, int wheel, int buttons)
            throws IOException
    {
        throw new IOException ("Operation not supported");
    }
            
    public void writeMouseSyncEvent (byte type)
            throws IOException
    {
        throw new IOException ("Operation not supported");
    }
            
    public void writeKeyboardEvent (byte id) 
            throws IOException
    {
        throw new IOException ("Operation not supported");
    }

    /**
     * This is the one override that does not fail. It delegates to the base class buffer flush.
     */
    protected void flushPending() throws IOException
    {
        flushBuffer ();
    }
}
