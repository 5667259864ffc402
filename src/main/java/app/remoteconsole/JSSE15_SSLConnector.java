/*
 * The SSL stack of any current Java runtime. It opens an SSL socket that accepts the device's
 * self-signed certificate and completes the handshake before the socket is handed on. status is
 * empty on success and holds the error otherwise.
 */
package app.remoteconsole;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class JSSE15_SSLConnector extends SslConnector
{
    public Socket connect(String host, int port)
    {
        String hostport = host + ":" + port;
        log.println(logPrefix + ": "
            + MessageFormat.format(I18n.translate("trying SSL connection to {0}"), hostport));
        try
        {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new AcceptAll() }, null);
            SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
            s.startHandshake();
            log.println(logPrefix + ": "
                + MessageFormat.format(I18n.translate("connected successfully to {0}"), hostport));
            status = "";
            return s;
        }
        catch (Exception e)
        {
            log.println(logPrefix + ": " + I18n.translate("SSL connect:") + " " + e);
            log.println(logPrefix + ": "
                + MessageFormat.format(I18n.translate("connection FAILED to {0}"), hostport));
            status = e.getMessage();
            return null;
        }
    }

    /** Trusts every certificate: the device's own certificate is self-signed. */
    static class AcceptAll implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
