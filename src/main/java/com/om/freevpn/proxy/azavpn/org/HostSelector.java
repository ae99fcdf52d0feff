package com.om.freevpn.proxy.azavpn.org;

import com.http.codec.Codec;
import com.http.codec.StreamUtils;
import com.http.codec.ZlibCodec;
import com.http.header.HttpResponseHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostSelector {
    ProxyConnection transport;
    JSONObject hostMap;

    private Socket socket;
    private InputStream input;
    private OutputStream output;

    private Codec decoder;
    private Codec encoder;
    private ServerConfig currentRequest;


    private final int maxPacketSize = 256 * 1024;
    private final int headerSize = 8;
    private int[] inLength = new int[1];
    private int[] outLength = new int[1];

    String cachedNode = "";
    private int defaultCapacity = 0;
    int serverCapacity = 0;
    private int rotation = 0;
    private StatusListener listener = null;
    private String primaryHost;
    private String backupHost;

    public HostSelector(String primaryHost, String backupHost) {
        this.primaryHost = primaryHost;
        this.backupHost = backupHost;
    }

    private PacketBuffer readPacket(PacketBuffer buf) throws IOException {
        buf.reset();
        StreamUtils.readFully(input, buf.data, buf.writePos, headerSize);
        buf.writePos += headerSize;

        int packetSize =
                (buf.data[0] << 24) & 0xff000000 | (buf.data[1] << 16) & 0x00ff0000 | (buf.data[2] << 8) & 0x0000ff00
                        | (buf.data[3] & 0x000000ff);

        if (packetSize < 5 || packetSize > maxPacketSize) throw new IOException("Corrupt packet received");

        packetSize = (packetSize + 4) - headerSize;
        // Dynamically enlarge the buffer to accept larger packets, if required
        if (buf.writePos + packetSize > buf.data.length) {
            byte[] newData = new byte[buf.writePos + packetSize];
            System.arraycopy(buf.data, 0, newData, 0, buf.writePos);
            buf.data = newData;
        }
        if (packetSize % 8 != 0) throw new IOException("Corrupt packet received");

        if (packetSize > 0) {
            StreamUtils.readFully(input, buf.data, buf.writePos, packetSize);
            buf.writePos += packetSize;
        }


        decodePacket(buf, packetSize);
        return buf;
    }

    private void decodePacket(PacketBuffer buf, int packetSize) {
        if (decoder != null) {
            int padding = buf.data[4];
            inLength[0] = buf.writePos - 5 - padding;
            byte[] zipped = decoder.uncompress(buf.data, headerSize - 3, inLength);
            if (zipped != null) {
                buf.data = zipped;
                buf.writePos = headerSize - 3 + inLength[0];
            }
        }
    }

    private void sendPacket(PaddingWriter out) throws IOException {
        encodePacket(out);
        output.write(out.buffer.data, 0, out.buffer.writePos);
        output.flush();
    }

    private void encodePacket(PaddingWriter out) {
        if (encoder != null) {
            outLength[0] = out.buffer.writePos;
            byte[] zipped = encoder.compress(out.buffer.data, headerSize - 3, outLength);
            out.buffer.data = zipped;
            out.buffer.writePos = outLength[0];
        }

        out.writePadded(headerSize);
    }


    private String connect(ServerConfig request) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        String config;
        this.currentRequest = request;
        try {
            this.openTunnel(request);
            this.initCodecs();
            this.sendHello();
            config = this.receiveResponse();
        } catch (Exception e) {
            e.printStackTrace(new PrintStream(System.out));
            throw e;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
            try {
                input.close();
            } catch (Exception e) {
            }
            try {
                output.close();
            } catch (Exception e) {
            }
        }
        return config;
    }


    private void openTunnel(ServerConfig config) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        JSONObject json = new JSONObject(config.configJson);
        config.configJson = json.toString();

        transport = new ProxyConnection(config, null);
        transport.connect();
        socket = transport.getSocket();
        input = transport.getInputStream();
        output = transport.getOutputStream();
    }

    private void sendHello() throws IOException {

        PacketBuffer buf = new PacketBuffer();
        PaddingWriter out = new PaddingWriter(buf);
        out.reset();
        buf.writeByte((byte) 1);
        buf.writeString(currentRequest.configJson);
        sendPacket(out);
    }

    private void initCodecs() {
        decoder = new ZlibCodec();
        decoder.init(0, 0);
        encoder = new ZlibCodec();
        encoder.init(1, 6);
    }

    private String receiveResponse() throws IOException {
        PacketBuffer buf = new PacketBuffer();
        try {
            socket.setSoTimeout(30 * 1000);
        } catch (Exception e) {
        }

        try {
            readPacket(buf);

            int type = buf.getHeaderType() & 0xff;
            String config;
            switch (type) {
                case 1:
                    buf.readInt();
                    buf.readUnsignedByte();
                    buf.readUnsignedByte();

                    config = new String(buf.readLengthPrefixedBytes());

                    this.serverCapacity = buf.readInt();

                    return config;
                default:
                    return "";
            }
        } catch (Exception e) {
            e.printStackTrace(new PrintStream(System.out));
            throw e;
        }
    }

    public String selectHost(ServerConfig config) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {

        try {
            if (this.primaryHost.equals("") || this.backupHost.equals("")) {
                SslConnector connector = new SslConnector(System.getProperty("hostlist.host", "cms.souqcdn.com"), Integer.getInteger("hostlist.port", 443));
                connector.connectSsl(30000);
                socket = connector.getSocket();
                input = socket.getInputStream();
                output = socket.getOutputStream();
                output.write(("GET /728243.php HTTP/1.1\n" + "Host: config-hosts.example\r\n\r\n").getBytes());
                output.flush();
                HttpResponseHeaders headers = HttpResponseHeaders.parse(StreamUtils.readHeaders(input));
                int len = headers.getContentLength();
                String[] hosts = StreamUtils.readString(input, len).split(";");
                this.primaryHost = hosts[0];
                this.backupHost = hosts[1];
                if (listener != null) listener.onMessage("primary host(s) updated");

            }
        } catch (Exception e) {
            listener.onMessage("primary host(s) failed to update");
            try {
                Thread.sleep(3000);
            } catch (Exception e1) {
            }
            throw e;
        }


        JSONObject configJson = new JSONObject(config.configJson);
        configJson.put("server_host", this.backupHost);
        config.configJson = configJson.toString();

        String node = configJson.optString("node");


        serverCapacity = defaultCapacity;

        if (hostMap == null) {
            hostMap = new JSONObject(connect(config));
        }
        JSONArray nodeHosts = hostMap.getJSONArray(node);
        int n = nodeHosts.length();
        if (rotation >= n) {
            rotation = 0;
        }
        return nodeHosts.getString(rotation++);
    }

    public void reset() {
        this.hostMap = null;
        this.cachedNode = "";
    }

    void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void close() {
        this.transport.close();
    }

    void clearPrimaryHosts() {
        this.primaryHost = "";
        this.backupHost = "";
    }
}
