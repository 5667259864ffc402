/*
 * A stand-in for the KVM device, used for trying and testing the console without the hardware.
 * It speaks the console protocol (see ConsoleConnection and ConsoleSession), checks the MD5
 * answer (or user and password), draws its own screen per connection and sends the changed rectangle after each
 * input. Each KVM port has its own resolution; CHAT goes to every console; each KEY, POINTER,
 * MOUSE_SYNC and PAIR received is printed as one line. Optional: SSL with a self-signed key made
 * by keytool at start, and an HTTP/1.0 file server (for the applet host).
 *
 * Run: java stubs/KvmDevice.java [--port 5900] [--session-id ID] [--user U --password P]
 *      [--ssl-port N] [--ports 4] [--name KVM] [--version 001.000] [--http-port N --www DIR]
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KvmDevice
{
    /** Screen size of each KVM port (port N uses entry (N-1) mod 4). */
    static final int[][] RESOLUTIONS = { { 640, 480 }, { 800, 600 }, { 1024, 768 }, { 720, 400 } };

    /** US layout, indexed by set-1 make code: unshifted and shifted characters (0 = none). */
    static final char[] PLAIN = new char[89];
    static final char[] SHIFTED = new char[89];

    static
    {
        putKeys(0x02, "1234567890-=", "!@#$%^&*()_+");
        putKeys(0x10, "qwertyuiop[]", "QWERTYUIOP{}");
        putKeys(0x1e, "asdfghjkl;'`", "ASDFGHJKL:\"~");
        putKeys(0x2b, "\\zxcvbnm,./", "|ZXCVBNM<>?");
        putKeys(0x37, "*", "*");
        putKeys(0x47, "789-456+1230.", "789-456+1230.");
    }

    static String sessionId, user, password, name = "KVM", version = "001.000";
    static int portCount = 4;
    static final List<Console> consoles = new CopyOnWriteArrayList<>();
    static final SecureRandom random = new SecureRandom();

    static void putKeys(int first, String plain, String shifted)
    {
        for (int i = 0; i < plain.length(); i++)
        {
            PLAIN[first + i] = plain.charAt(i);
            SHIFTED[first + i] = shifted.charAt(i);
        }
    }

    public static void main(String[] args) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i += 2)
        {
            if (!args[i].startsWith("--") || i + 1 >= args.length)
            {
                System.err.println("usage: java stubs/KvmDevice.java [--option value]...");
                System.exit(2);
            }
            opt.put(args[i].substring(2), args[i + 1]);
        }
        sessionId = opt.get("session-id");
        user = opt.get("user");
        password = opt.get("password");
        name = opt.getOrDefault("name", name);
        version = opt.getOrDefault("version", version);
        portCount = Integer.parseInt(opt.getOrDefault("ports", "4"));

        listen(new ServerSocket(Integer.parseInt(opt.getOrDefault("port", "5900"))), "", false);
        if (opt.containsKey("ssl-port"))
        {
            ServerSocket ssl = sslContext().getServerSocketFactory()
                .createServerSocket(Integer.parseInt(opt.get("ssl-port")));
            listen(ssl, " (SSL)", false);
        }
        if (opt.containsKey("http-port"))
        {
            www = new File(opt.getOrDefault("www", ".")).getCanonicalFile();
            listen(new ServerSocket(Integer.parseInt(opt.get("http-port"))),
                " (HTTP, serving " + www + ")", true);
        }
    }

    /** Accepts connections on its own thread, each one handled on a new thread. */
    static void listen(ServerSocket server, String what, boolean http)
    {
        System.out.println("KvmDevice: listening on " + server.getLocalPort() + what);
        new Thread(() ->
        {
            while (true)
            {
                try
                {
                    Socket s = server.accept();
                    new Thread(() ->
                    {
                        if (http)
                            serveHttp(s);
                        else
                            new Console(s).run();
                    }).start();
                }
                catch (IOException e)
                {
                    System.out.println("KvmDevice: accept failed: " + e);
                    return;
                }
            }
        }).start();
    }

    /** Makes a self-signed key with keytool in a temporary keystore and builds a server context. */
    static SSLContext sslContext() throws Exception
    {
        Path dir = Files.createTempDirectory("kvmdevice"), store = dir.resolve("device.p12");
        dir.toFile().deleteOnExit();
        store.toFile().deleteOnExit();
        char[] pass = "kvmdevice".toCharArray();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
            "-dname", "CN=KvmDevice", "-storetype", "PKCS12", "-keystore", store.toString(),
            "-storepass", new String(pass), "-keypass", new String(pass)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store))
        {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static File www;

    /** A tiny HTTP/1.0 server: GET and HEAD of files below www, 404 for anything else. */
    static void serveHttp(Socket s)
    {
        try (s)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
                StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
            {
                // headers are not needed
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            File f = null;
            if (parts.length >= 2 && (parts[0].equals("GET") || parts[0].equals("HEAD")))
            {
                String path = URLDecoder.decode(parts[1].replaceAll("[?#].*", ""), "UTF-8");
                f = new File(www, path.endsWith("/") ? path + "index.html" : path).getCanonicalFile();
                if (!f.getPath().startsWith(www.getPath() + File.separator) || !f.isFile())
                    f = null;
            }
            int status = f == null ? 404 : 200;
            byte[] body = f == null ? "Not found\n".getBytes() : Files.readAllBytes(f.toPath());
            String header = "HTTP/1.0 " + (f == null ? "404 Not Found" : "200 OK") + "\r\n"
                + "Content-Type: " + (f == null ? "text/plain" : contentType(f.getName())) + "\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            out.write(header.getBytes(StandardCharsets.ISO_8859_1));
            if (parts.length > 0 && !parts[0].equals("HEAD"))
                out.write(body);
            out.flush();
            System.out.println("HTTP " + request + " " + status);
        }
        catch (IOException e)
        {
            System.out.println("HTTP error: " + e);
        }
    }

    static String contentType(String file)
    {
        return switch (file.substring(file.lastIndexOf('.') + 1))
        {
            case "jnlp" -> "application/x-java-jnlp-file";
            case "jar" -> "application/java-archive";
            case "png" -> "image/png";
            case "html" -> "text/html";
            default -> "application/octet-stream";
        };
    }

    /** One console connection: its handshake, its own screen and its message loop. */
    static class Console implements Runnable
    {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        int kvmPort = 1, width, height;
        BufferedImage image;
        int[] lastSent;                 // the pixels the console has, null = nothing yet
        String power = "on", record = "off", exclusive = "-";
        final StringBuilder typed = new StringBuilder();
        boolean leftShift, rightShift;
        int pointerX = -1, pointerY = -1, buttons, wheel, syncCount;

        Console(Socket socket)
        {
            this.socket = socket;
        }

        public void run()
        {
            String peer = String.valueOf(socket.getRemoteSocketAddress());
            System.out.println("KvmDevice: connection from " + peer);
            try (socket)
            {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                if (!handshake())
                    return;
                consoles.add(this);
                while (handleMessage())
                {
                    // one message per turn
                }
            }
            catch (Exception e)
            {
                System.out.println("KvmDevice: " + peer + ": " + e);
            }
            finally
            {
                consoles.remove(this);
                System.out.println("KvmDevice: connection closed " + peer);
            }
        }

        /** Not synchronized: no other thread writes before the console joins consoles. */
        boolean handshake() throws Exception
        {
            byte[] challenge = new byte[16];
            random.nextBytes(challenge);
            out.write(("RCP " + version + "\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(challenge);
            out.flush();
            int auth = in.readUnsignedByte();
            String reason = null;
            if (auth == 1)
            {
                byte[] answer = new byte[32];
                in.readFully(answer);
                if (sessionId == null
                    || !new String(answer, StandardCharsets.ISO_8859_1).equals(md5Hex(challenge, sessionId)))
                    reason = "Invalid session id";
            }
            else if (auth == 2)
            {
                String u = readString(), p = readString();
                if (user == null || !user.equals(u) || !String.valueOf(password).equals(p))
                    reason = "Invalid user or password";
            }
            else
                reason = "Unsupported authentication";
            System.out.println("KvmDevice: " + (reason == null ? "authenticated"
                : "authentication failed: " + reason));
            out.writeByte(reason == null ? 0 : 1);
            if (reason != null)
            {
                writeString(reason);
                out.flush();
                return false;
            }
            setPort(1);
            out.writeShort(width);
            out.writeShort(height);
            out.writeByte(portCount);
            writeString(name);
            out.flush();
            return true;
        }

        /** Reads and handles one message; false at the end of the stream. */
        boolean handleMessage() throws IOException
        {
            int type = in.read();
            switch (type)
            {
                case -1:
                    return false;
                case 1:
                {
                    int key = in.readUnsignedByte();
                    boolean released = (in.readUnsignedShort() & 1) != 0;
                    System.out.println(String.format("KEY 0x%02x %s", key, released ? "up" : "down"));
                    typeKey(key, released);
                    break;
                }
                case 2:
                {
                    boolean valid = (in.readUnsignedByte() & 1) != 0;
                    int x = in.readUnsignedShort(), y = in.readUnsignedShort();
                    wheel = in.readByte();
                    buttons = in.readUnsignedByte();
                    if (valid)
                    {
                        pointerX = x;
                        pointerY = y;
                    }
                    System.out.println("POINTER " + (valid ? "x=" + x + " y=" + y : "x=- y=-")
                        + " wheel=" + wheel + " buttons=" + buttons);
                    break;
                }
                case 3:
                    System.out.println("MOUSE_SYNC type=" + in.readUnsignedByte());
                    syncCount++;
                    break;
                case 4:
                {
                    String text = readString();
                    System.out.println("CHAT " + text);
                    for (Console c : consoles)
                    {
                        try
                        {
                            c.send(3, text, null);
                        }
                        catch (IOException e)
                        {
                            // that console's own thread notices the broken connection
                        }
                    }
                    return true;
                }
                case 5:
                    handlePair(readString(), readString());
                    break;
                case 6:
                    System.out.println("FULL_UPDATE");
                    redraw();
                    lastSent = null;
                    sendChanges();
                    return true;
                default:
                    System.out.println("KvmDevice: unknown message type " + type + ", closing");
                    return false;
            }
            redraw();
            sendChanges();
            return true;
        }

        void handlePair(String key, String value) throws IOException
        {
            System.out.println("PAIR " + key + "=" + value);
            if (key.equalsIgnoreCase("power"))
                power = value.equals("cycle") ? "on (cycled)" : value;
            else if (key.equalsIgnoreCase("record"))
            {
                record = value;
                send(4, "record", record);
            }
            else if (key.equalsIgnoreCase("exclusive"))
            {
                exclusive = value;
                send(4, "exclusive", exclusive);
            }
            else if (key.equalsIgnoreCase("kvm_port"))
            {
                int p = value.matches("\\d{1,3}") ? Integer.parseInt(value) : 0;
                if (p >= 1 && p <= portCount)
                {
                    setPort(p);
                    redraw();
                    send(2, null, null);
                    sendChanges();
                }
                send(4, "kvm_port", String.valueOf(kvmPort));   // also tells a bad value the port it has
            }
        }

        /** Updates the typed text from a key number (set-1 make code, US layout). */
        void typeKey(int key, boolean released)
        {
            if (key == 0x2a)
                leftShift = !released;
            else if (key == 0x36)
                rightShift = !released;
            else if (released)
                return;
            else if (key == 0x39)
                typed.append(' ');
            else if (key == 0x1c)
                typed.append('\n');
            else if (key == 0x0e && typed.length() > 0)
                typed.setLength(typed.length() - 1);
            else if (key < PLAIN.length && PLAIN[key] != 0)
                typed.append(leftShift || rightShift ? SHIFTED[key] : PLAIN[key]);
        }

        void setPort(int p)
        {
            kvmPort = p;
            int[] r = RESOLUTIONS[(p - 1) % RESOLUTIONS.length];
            width = r[0];
            height = r[1];
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            lastSent = null;
        }

        /** Draws the device's screen for the current state. */
        void redraw()
        {
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new Color(0x10, 0x18, 0x28));
            g.fillRect(0, 0, width, height);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
            g.setColor(new Color(0x80, 0xc0, 0xff));
            g.drawString(name + " - port " + kvmPort + " of " + portCount + " (" + width + "x" + height + ")",
                12, 30);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
            FontMetrics fm = g.getFontMetrics();
            int lh = fm.getHeight(), y = 40 + lh;
            g.setColor(new Color(0xe0, 0xe0, 0xe0));
            g.drawString("Power: " + power + "   Record: " + record + "   Exclusive: " + exclusive, 12, y);
            y += lh;
            g.drawString("Pointer: " + (pointerX < 0 ? "-" : pointerX + "," + pointerY) + "   Buttons: "
                + buttons + "   Wheel: " + wheel + "   Mouse sync: " + syncCount, 12, y);
            y += lh / 2;
            g.setColor(new Color(0x50, 0x60, 0x80));
            g.drawLine(12, y, width - 12, y);
            y += lh;
            g.setColor(new Color(0xe0, 0xe0, 0xe0));
            g.drawString("Typed text:", 12, y);
            y += lh;
            int cols = Math.max(1, (width - 24) / fm.charWidth('M'));
            List<String> lines = new ArrayList<>();
            for (String line : (typed + "_").split("\n", -1))
            {
                int i = 0;
                do
                {
                    lines.add(line.substring(i, Math.min(line.length(), i + cols)));
                    i += cols;
                }
                while (i < line.length());
            }
            int fit = Math.max(1, (height - y) / lh + 1);
            g.setColor(new Color(0xff, 0xff, 0xa0));
            for (String line : lines.subList(Math.max(0, lines.size() - fit), lines.size()))
            {
                g.drawString(line, 12, y);
                y += lh;
            }
            if (pointerX >= 0)
            {
                g.setColor(new Color(0xff, 0x50, 0x50));
                g.drawLine(pointerX - 10, pointerY, pointerX + 10, pointerY);
                g.drawLine(pointerX, pointerY - 10, pointerX, pointerY + 10);
            }
            g.dispose();
        }

        /** Sends the bounding box of the pixels changed since the last sent frame, if any. */
        synchronized void sendChanges() throws IOException
        {
            int[] px = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            int x0 = 0, y0 = 0, x1 = width - 1, y1 = height - 1;
            if (lastSent != null)
            {
                x0 = width;
                y0 = height;
                x1 = -1;
                y1 = -1;
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0, i = y * width; x < width; x++, i++)
                    {
                        if (px[i] != lastSent[i])
                        {
                            x0 = Math.min(x0, x);
                            x1 = Math.max(x1, x);
                            y0 = Math.min(y0, y);
                            y1 = y;
                        }
                    }
                }
                if (x1 < 0)
                    return;
            }
            out.writeByte(1);
            out.writeShort(1);
            out.writeShort(x0);
            out.writeShort(y0);
            out.writeShort(x1 - x0 + 1);
            out.writeShort(y1 - y0 + 1);
            for (int y = y0; y <= y1; y++)
            {
                for (int i = y * width + x0; i <= y * width + x1; i++)
                    out.writeInt(px[i] & 0xffffff);
            }
            out.flush();
            lastSent = px.clone();
        }

        /** Sends RESIZE (2), CHAT (3, a = text) or PAIR (4, a = key, b = value). */
        synchronized void send(int type, String a, String b) throws IOException
        {
            out.writeByte(type);
            if (type == 2)
            {
                out.writeShort(width);
                out.writeShort(height);
            }
            else
                writeString(a);
            if (type == 4)
                writeString(b);
            out.flush();
        }

        void writeString(String s) throws IOException
        {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
        }

        String readString() throws IOException
        {
            byte[] b = new byte[in.readUnsignedShort()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /** Uppercase hex of MD5(challenge, then the session id in ISO-8859-1): the expected answer. */
    static String md5Hex(byte[] challenge, String id) throws Exception
    {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(challenge);
        md5.update(id.getBytes(StandardCharsets.ISO_8859_1));
        return HexFormat.of().withUpperCase().formatHex(md5.digest());
    }
}
