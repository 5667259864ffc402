/*
 * Checks Connector's login answer: the MD5 of the challenge followed by the session id, as
 * uppercase hex with two digits per byte, written into the buffer from the given offset.
 */
package app.remoteconsole;

import static org.junit.Assert.*;

import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.junit.Test;

public class ConnectorTest
{
    @Test
    public void md5DigestHashesChallengeThenSessionIdAsUpperHex() throws Exception
    {
        ConsoleConfig c = new ConsoleConfig();
        c.sessionId = "demo";
        Connector conn = new Connector(c, new PrintStream(new ByteArrayOutputStream()), "T");
        assertEquals("000AFF7F", conn.toHex(new byte[] { 0, 10, -1, 127 }));

        byte[] challenge = "0123456789abcdef".getBytes("ISO-8859-1");
        // 34 bytes hold the 32 hex digits at offset 2; buf[0] staying 0 shows that bytes before
        // the offset are left alone.
        byte[] buf = new byte[34];
        conn.writeMd5Digest(challenge, buf, 2);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String want = conn.toHex(md5.digest("0123456789abcdefdemo".getBytes("ISO-8859-1")));
        assertEquals(want, new String(buf, 2, 32, "ISO-8859-1"));
        assertEquals(0, buf[0]);
    }
}
