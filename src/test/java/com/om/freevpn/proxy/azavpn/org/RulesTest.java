package com.om.freevpn.proxy.azavpn.org;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.http.codec.StreamUtils;
import com.http.codec.ZlibCodec;
import com.http.header.HttpResponseHeaders;
import com.http.net.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: framing, compression, HTTP parsing, proxy answers, host rotation. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void paddingWriterFramesToBlocksOfEightWithLengthHeader() {
        for (int payload = 0; payload < 20; payload++) {
            PacketBuffer buf = new PacketBuffer();
            PaddingWriter out = new PaddingWriter(buf);
            out.reset();
            buf.writeByte((byte) 20);
            buf.writeBytes(new byte[payload], 0, payload);
            out.writePadded(8);
            int padding = buf.data[4];
            assertEquals(0, buf.writePos % 8);
            assertTrue(padding >= 8 && padding < 16);
            assertEquals(6 + payload + padding, buf.writePos);
            buf.readPos = 0;
            assertEquals(buf.writePos - 4, buf.readInt());
        }
    }

    @Test
    public void packetBufferReadsWhatItWritesAndRejectsBadLengths() {
        PacketBuffer buf = new PacketBuffer(64);
        buf.writeInt(0x80000001);
        buf.writeString("node");
        assertEquals(0x80000001, buf.readInt());
        assertEquals("node", new String(buf.readLengthPrefixedBytes()));
        buf.writeInt(1000);
        try {
            buf.readLengthPrefixed(new int[1], new int[1]);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    private static void readCorrupt(byte[] frame) throws Exception {
        VpnTunnel tunnel = new VpnTunnel();
        Field input = VpnTunnel.class.getDeclaredField("input");
        input.setAccessible(true);
        input.set(tunnel, new ByteArrayInputStream(Arrays.copyOf(frame, 64)));
        try {
            tunnel.readPacket(new PacketBuffer());
            fail();
        } catch (IOException e) {
            assertEquals("Corrupt packet received", e.getMessage());
        }
    }

    @Test
    public void readPacketRejectsShortHugeAndUnalignedFrames() throws Exception {
        readCorrupt(new byte[] {0, 0, 0, 4});
        readCorrupt(new byte[] {0, 5, 0, 0});
        readCorrupt(new byte[] {0, 0, 0, 13});
    }

    @Test
    public void zlibCodecRoundTripsAStreamOfPackets() {
        ZlibCodec encoder = new ZlibCodec();
        encoder.init(1, 6);
        ZlibCodec decoder = new ZlibCodec();
        decoder.init(0, 0);
        Random random = new Random(7);
        for (int i = 0; i < 200; i++) {
            byte[] packet = new byte[5 + random.nextInt(i % 10 == 0 ? 20000 : 1500)];
            for (int j = 5; j < packet.length; j++) packet[j] = (byte) (random.nextInt(i % 3 == 0 ? 256 : 4));
            int[] length = {packet.length};
            byte[] zipped = encoder.compress(packet.clone(), 5, length);
            length[0] -= 5;
            byte[] plain = decoder.uncompress(zipped, 5, length);
            assertEquals(packet.length - 5, length[0]);
            assertArrayEquals(Arrays.copyOfRange(packet, 5, packet.length), Arrays.copyOfRange(plain, 5, 5 + length[0]));
        }
    }

    @Test
    public void base64RoundTripsAndDecodesKnownText() throws Exception {
        assertEquals("c2Vzc2lvbi5odG1s", new String(Base64.encode("session.html".getBytes())).trim());
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) all[i] = (byte) i;
        for (int n = 0; n < 5; n++) {
            byte[] part = Arrays.copyOf(all, 250 + n);
            assertArrayEquals(part, Base64.decode(Base64.encode(part)));
        }
    }

    @Test
    public void httpHeadersGiveContentLengthOnlyForABody() {
        HttpResponseHeaders h = HttpResponseHeaders.parse("HTTP/1.1 200 OK\r\nContent-Length: 12\r\nConsumer-ID: 7\r\n\r\n");
        assertTrue(h.hasBody());
        assertEquals(12, h.getContentLength());
        assertEquals("7", h.getHeader("Consumer-ID"));
        assertEquals("", h.getHeader("Range"));
        assertFalse(HttpResponseHeaders.parse("HTTP/1.1 200 OK\r\nContent-Length: x\r\n\r\n").hasBody());
        assertEquals(0, HttpResponseHeaders.parse("HTTP/1.1 204 No Content\r\n\r\n").getContentLength());
        assertEquals(5, HttpResponseHeaders.parse("HTTP/1.1 200 OK\r\nno separator\r\ncontent-length: 5\r\n\r\n").getContentLength());
    }

    @Test
    public void streamUtilsStopAtHeaderEndAndReadChunkSizes() throws Exception {
        InputStream s = in("GET / HTTP/1.1\nHost: a\n\nbody");
        assertEquals("GET / HTTP/1.1\nHost: a\n\n", StreamUtils.readHeaders(s));
        assertEquals("body", StreamUtils.readString(s, 4));
        assertEquals(0x1a, StreamUtils.readChunkSize(in("1a;ext=1\r\n")));
        assertEquals(0x10, StreamUtils.readChunkSize(in("\r\n10\r\n")));
        assertThrows(IOException.class, () -> StreamUtils.readChunkSize(in("zz\r\n")));
        assertThrows(IOException.class, () -> StreamUtils.readChunkSize(in("\r\n")));
        assertThrows(IOException.class, () -> StreamUtils.readBytes(in("abc"), 4));
        try {
            StreamUtils.readFully(in("abc"), new byte[4], 0, 4);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void proxyAnswerMustBe200() throws Exception {
        ProxyConnection.checkProxyResponse(in("HTTP/1.1 200 Connection established\r\n\r\n"));
        for (String answer : new String[] {"HTTP/1.1 407 Proxy Authentication Required\r\n\r\n", "garbage\r\n\r\n"}) {
            try {
                ProxyConnection.checkProxyResponse(in(answer));
                fail(answer);
            } catch (IOException e) {
                assertTrue(e.getMessage().startsWith("HTTP Proxy Error"));
            }
        }
        HttpConnectServer local = new HttpConnectServer("127.0.0.1", 0, true);
        local.start();
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", local.getLocalPort())) {
            s.setSoTimeout(5000);
            s.getOutputStream().write("CONNECT a:443 HTTP/1.1\r\n\r\n".getBytes());
            ProxyConnection.checkProxyResponse(s.getInputStream());
            assertEquals("the local server closes what it answered", -1, s.getInputStream().read());
        }
    }

    @Test
    public void hostSelectorRotatesThroughTheNodesHosts() throws Exception {
        HostSelector selector = new HostSelector("primary", "backup");
        selector.hostMap = new JSONObject("{\"us\":[\"h1\",\"h2\"]}");
        ServerConfig config = new ServerConfig();
        config.configJson = "{\"node\":\"us\"}";
        assertEquals("h1", selector.selectHost(config));
        assertEquals("h2", selector.selectHost(config));
        assertEquals("h1", selector.selectHost(config));
        assertEquals("backup", new JSONObject(config.configJson).getString("server_host"));
        config.configJson = "{\"node\":\"xx\"}";
        try {
            selector.selectHost(config);
            fail();
        } catch (org.json.JSONException expected) {
        }
    }
}
