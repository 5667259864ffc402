/*
 * Runs a one-shot HTTP proxy on a free port and checks three things about ProxySocket. It must
 * send a CONNECT request for the target, and its stream must start with the tunnelled data after
 * the proxy's reply. When the proxy refuses, it must fail with an IOException naming the status.
 */
package app.remoteconsole;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ProxySocketTest
{
    /** A proxy that reads the request, answers with reply and then sends "data". */
    private static ServerSocket proxy(final String reply, final String[] request) throws IOException
    {
        final ServerSocket ss = new ServerSocket(0);
        new Thread()
        {
            public void run()
            {
                try
                {
                    Socket s = ss.accept();
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // The request line is kept for the test; the following header lines are read
                    // until the empty line that ends them.
                    request[0] = r.readLine();
                    while (r.readLine().length() > 0)
                        ;
                    OutputStream out = s.getOutputStream();
                    // The extra header and blank line come before "data", so reading "data" first
                    // shows that ProxySocket consumed the whole reply head.
                    out.write((reply + "\r\nX-Header: 1\r\n\r\ndata").getBytes("ISO-8859-1"));
                    out.flush();
                    // The pause keeps the socket open long enough for the client to read before it
                    // closes.
                    Thread.sleep(500);
                    s.close();
                }
                catch (Exception e)
                {
                }
            }
        }.start();
        return ss;
    }

    @Test
    public void connectsThroughProxyAndRejectsRefusal() throws Exception
    {
        String[] request = new String[1];
        ServerSocket ss = proxy("HTTP/1.0 200 Connection established", request);
        ProxySocket s = new ProxySocket("127.0.0.1", ss.getLocalPort(), "device", 5900);
        byte[] b = new byte[4];
        new java.io.DataInputStream(s.getInputStream()).readFully(b);
        assertEquals("data", new String(b, "ISO-8859-1"));
        assertEquals("CONNECT device:5900 HTTP/1.0", request[0]);
        s.close();
        ss.close();

        // The same request array is reused; only the refusal matters here, and the constructor is
        // expected to throw before returning a socket.
        ss = proxy("HTTP/1.0 403 Forbidden", request);
        try
        {
            new ProxySocket("127.0.0.1", ss.getLocalPort(), "device", 5900);
            fail();
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage().contains("403"));
        }
        ss.close();
    }
}
