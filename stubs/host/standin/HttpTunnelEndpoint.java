/*
 * Stand-in for the server's HTTP-tunnel endpoint (connection mode 1), part of VpnServer. A client
 * pairs two POST channels by the Base64 Cookie: "<session>.html" gets a response whose body, as
 * long as the Range the request names, carries the server's frames; "<session>.cgi" carries the
 * client's frames in its body. A channel whose budget runs out is reopened by the client, so the
 * ".cgi" bodies are taken in the order their connections came in.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HttpTunnelEndpoint {
    private final VpnServer server;
    private final Map<String, Channels> sessions = new ConcurrentHashMap<>();

    HttpTunnelEndpoint(VpnServer server) {
        this.server = server;
    }

    private static String header(String head, String name) {
        Matcher m = Pattern.compile("\r\n" + name + ": ([^\r\n]*)").matcher(head);
        return m.find() ? m.group(1) : "";
    }

    void serve(String head, InputStream in, OutputStream out, VpnServer.Turn turn) throws IOException {
        String cookie = new String(Base64.getMimeDecoder().decode(header(head, "Cookie").trim()));
        String id = cookie.substring(0, cookie.lastIndexOf('.'));
        Channels channels = sessions.computeIfAbsent(id, k -> {
            Channels c = new Channels();
            VpnServer.spawn(server.new Session(c.fromClient, c));
            return c;
        });
        if (cookie.endsWith(".html")) {
            turn.pass();
            String[] range = header(head, "Range").replace("bytes=", "").split("-");
            long budget = Long.parseLong(range[1]) - Long.parseLong(range[0]) + 1;
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + budget + "\r\nConsumer-ID: "
                    + Base64.getEncoder().encodeToString("127.0.0.1".getBytes()) + "\r\n\r\n").getBytes());
            out.flush();
            channels.open(out, budget);
        } else {
            long[] ticket = new long[1];
            turn.take(() -> ticket[0] = channels.tickets++);
            synchronized (channels.fromClient) {
                try {
                    while (channels.served != ticket[0]) channels.fromClient.wait();
                    long length = Long.parseLong(header(head, "Content-Length"));
                    byte[] buf = new byte[8192];
                    for (int n; length > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, length))) > 0; length -= n) {
                        channels.fromClient.queue.add(java.util.Arrays.copyOf(buf, n));
                    }
                } catch (InterruptedException e) {
                } finally {
                    channels.served++;
                    channels.fromClient.notifyAll();
                }
            }
        }
    }

    /** The session's two ends: what the client posts, and the current response it streams into. */
    static class Channels extends OutputStream {
        final Feed fromClient = new Feed();
        private OutputStream response;
        private long remaining;
        private long tickets, served;

        synchronized void open(OutputStream out, long budget) {
            response = out;
            remaining = budget;
            notifyAll();
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                while (remaining == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                int n = (int) Math.min(len, remaining);
                response.write(b, off, n);
                remaining -= n;
                off += n;
                len -= n;
            }
            response.flush();
        }
    }

    static class Feed extends InputStream {
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        private byte[] current = new byte[0];
        private int pos;

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                while (pos == current.length) {
                    current = queue.take();
                    pos = 0;
                }
            } catch (InterruptedException e) {
                return -1;
            }
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
