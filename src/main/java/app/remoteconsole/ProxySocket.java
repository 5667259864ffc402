/*
 * A socket tunnelled through an HTTP proxy: the constructor connects to the proxy, asks it with
 * CONNECT for the target host and port, and reads the proxy's reply up to the empty line. Any
 * reply other than 2xx throws an IOException; afterwards the socket carries the target's data.
 */
package app.remoteconsole;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ProxySocket extends Socket
{
    public ProxySocket(String proxyHost, int proxyPort, String targetHost, int targetPort)
        throws IOException
    {
        super(proxyHost, proxyPort);
        try
        {
            OutputStream out = getOutputStream();
            out.write(("CONNECT " + targetHost + ":" + targetPort + " HTTP/1.0\r\n\r\n")
                .getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = getInputStream();
            String status = readLine(in);
            // Skip the headers up to the empty line, so the target's data follows.
            while (readLine(in).length() > 0)
                ;
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("2"))
                throw new IOException("Proxy refused CONNECT: " + status);
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    /** Reads one line byte by byte, so nothing after it is consumed; drops CR and LF. */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
                throw new IOException("Proxy closed the connection");
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }
}
