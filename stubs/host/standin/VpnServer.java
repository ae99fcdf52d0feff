/*
 * Stand-in for the VPN server side, run on this machine by the start and the tests. One port
 * serves all of it, plain and, on a second port, in TLS with a self-signed key made at start; the
 * first bytes a client sends tell the rest apart: "GET /728243.php" gets the host list "primary;backup"; CONNECT is
 * proxied to the named host and port; POST is the HTTP-tunnel endpoint (HttpTunnelEndpoint); other
 * HTTP requests (custom headers, injected requests) get 200; anything else is the VPN protocol in
 * the client's own framing: 4-byte length, padding byte, a zlib stream per direction, padded to 8.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VpnServer {
    /** Settings: the host list body, the host map ({node: [hosts]}), capacity, an optional message (14), refusing (15). */
    public String hostList = "127.0.0.1;127.0.0.1";
    public String hostMap = "{\"us\":[\"127.0.0.1\"],\"gb\":[\"127.0.0.1\"],\"nl\":[\"127.0.0.1\"],"
            + "\"ca\":[\"127.0.0.1\"],\"de\":[\"127.0.0.1\"],\"sg\":[\"127.0.0.1\"]}";
    public int capacity = 10;
    public String message;
    public boolean refuse;

    final AtomicInteger sessions = new AtomicInteger();
    private final AtomicInteger nextAddress = new AtomicInteger(2);
    private final ServerSocket listener, tlsListener;
    private final HttpTunnelEndpoint tunnelEndpoint = new HttpTunnelEndpoint(this);

    public VpnServer(int port, int tlsPort) throws Exception {
        listener = accept(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        tlsListener = accept(selfSigned().getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getLoopbackAddress()));
    }

    private ServerSocket accept(ServerSocket listener) {
        spawn(() -> {
            Turn last = null;
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    Turn turn = last = new Turn(last);
                    spawn(() -> serve(s, turn));
                } catch (IOException e) {
                }
            }
        });
        return listener;
    }

    public void close() throws IOException {
        listener.close();
        tlsListener.close();
    }

    static void spawn(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "standin", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        p.waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "standin".toCharArray());
        }
        store.delete();
        // Clients in this JVM trust the key, as they would a real server's certificate.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", ks.getCertificate("standin"));
        File trust = File.createTempFile("standin-trust", ".p12");
        trust.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trust)) {
            trusted.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** A connection's place in the order they came in; steps taken in turn run in that order. */
    static class Turn {
        private final java.util.concurrent.CountDownLatch before, taken = new java.util.concurrent.CountDownLatch(1);

        Turn(Turn before) {
            this.before = before == null ? null : before.taken;
        }

        void take(Runnable step) {
            if (taken.getCount() == 0) return;
            try {
                if (before != null) before.await();
            } catch (InterruptedException e) {
            }
            step.run();
            taken.countDown();
        }

        void pass() {
            take(() -> {
            });
        }
    }

    private void serve(Socket s, Turn turn) {
        try {
            PushbackInputStream in = new PushbackInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int first;
            while ((first = in.read()) >= 'A') {
                in.unread(first);
                String head = readHead(in);
                String line = head.split("\r?\n")[0];
                if (!line.startsWith("POST ")) turn.pass();
                if (line.startsWith("GET /728243.php")) {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + hostList.length() + "\r\n\r\n" + hostList).getBytes());
                    out.flush();
                    s.close();
                    return;
                } else if (line.startsWith("CONNECT ")) {
                    String[] target = line.split(" ")[1].split(":");
                    Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    out.flush();
                    spawn(() -> copy(in, upstream));
                    copy(upstream, out, s);
                    return;
                } else if (line.startsWith("POST ")) {
                    tunnelEndpoint.serve(head, in, out, turn);
                    return;
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                out.flush();
            }
            turn.pass();
            if (first >= 0) {
                in.unread(first);
                new Session(in, out).run();
                s.close();
            }
        } catch (Exception e) {
            try {
                s.close();
            } catch (IOException e1) {
            }
        } finally {
            turn.pass();
        }
    }

    static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while (sb.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) sb.append((char) c);
        return sb.toString();
    }

    private static void copy(InputStream in, Socket to) {
        try {
            copy(in, to.getOutputStream(), to);
        } catch (IOException e) {
        }
    }

    private static void copy(Socket from, OutputStream out, Socket to) throws IOException {
        copy(from.getInputStream(), out, to);
        from.close();
    }

    private static void copy(InputStream in, OutputStream out, Socket closing) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
        }
        try {
            closing.close();
        } catch (IOException e) {
        }
    }

    /** One client's VPN session over any byte streams; the HTTP tunnel hands its channels in. */
    class Session implements Runnable {
        private final InputStream in;
        private final OutputStream out;
        private final Inflater inflater = new Inflater();
        private final Deflater deflater = new Deflater(6);
        private boolean zip = true;
        private boolean counted;

        Session(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public void run() {
            try {
                for (byte[] content; (content = read()) != null; ) {
                    DataInputStream p = new DataInputStream(new ByteArrayInputStream(content, 1, content.length - 1));
                    switch (content[0]) {
                        case 1:
                            send(1, text(hostMap), capacity);
                            break;
                        case 3:
                            readText(p);
                            readText(p);
                            p.readInt();
                            readText(p);
                            readText(p);
                            boolean compression = readText(p).contains("\"vpn_compression\":\"true\"");
                            counted = true;
                            if (sessions.incrementAndGet() > capacity) {
                                send(16);
                                return;
                            }
                            if (refuse) {
                                send(15);
                                return;
                            }
                            send(9, text("10.8.0." + nextAddress.getAndIncrement() + ",24"));
                            zip = compression;
                            if (message != null) send(14, text(message));
                            break;
                        case 20:
                            synchronized (this) {
                                write(content);
                            }
                            break;
                        case 24:
                            send(24);
                            break;
                        default:
                            break;
                    }
                }
            } catch (IOException e) {
            } finally {
                if (counted) sessions.decrementAndGet();
            }
        }

        private String readText(DataInputStream p) throws IOException {
            byte[] b = new byte[p.readInt()];
            p.readFully(b);
            return new String(b);
        }

        private byte[] text(String s) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try {
                new DataOutputStream(b).writeInt(s.length());
            } catch (IOException e) {
            }
            b.write(s.getBytes(), 0, s.length());
            return b.toByteArray();
        }

        private synchronized void send(int type, Object... parts) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.write(type);
            for (Object part : parts) {
                if (part instanceof Integer) d.writeInt((Integer) part);
                else d.write((byte[]) part);
            }
            write(b.toByteArray());
        }

        private byte[] read() throws IOException {
            DataInputStream d = new DataInputStream(in);
            int length;
            try {
                length = d.readInt();
            } catch (IOException e) {
                return null;
            }
            byte[] rest = new byte[length];
            d.readFully(rest);
            int bodyLength = length - 1 - rest[0];
            if (!zip) {
                byte[] body = new byte[bodyLength];
                System.arraycopy(rest, 1, body, 0, bodyLength);
                return body;
            }
            inflater.setInput(rest, 1, bodyLength);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = inflater.inflate(buf)) > 0; ) b.write(buf, 0, n);
            } catch (java.util.zip.DataFormatException e) {
                throw new IOException(e);
            }
            return b.toByteArray();
        }

        private void write(byte[] content) throws IOException {
            byte[] body = content;
            if (zip) {
                deflater.setInput(content);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                do {
                    n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
                    b.write(buf, 0, n);
                } while (n == buf.length);
                body = b.toByteArray();
            }
            int padding = 8 + (-(5 + body.length) & 7);
            DataOutputStream d = new DataOutputStream(out);
            d.writeInt(5 + body.length + padding - 4);
            d.write(padding);
            d.write(body);
            d.write(new byte[padding]);
            d.flush();
        }
    }
}
