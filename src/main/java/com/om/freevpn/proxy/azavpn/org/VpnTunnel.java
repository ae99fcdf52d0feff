package com.om.freevpn.proxy.azavpn.org;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.http.codec.Codec;
import com.http.codec.StreamUtils;
import com.http.codec.ZlibCodec;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnTunnel {
	private static final Object lock = new Object();
	private Callback stateCallback;
	private StatusListener logListener;
	private Thread readerThread;
	private SocketProtector protector;

	private Socket socket;
	private InputStream input;
	private OutputStream output;

	private Codec decoder;
	private Codec encoder;

	private Object writeLock = new Object();
	private ParcelFileDescriptor tunFd;
	private FileOutputStream tunOut;
	private FileInputStream tunIn;

	private ServerConfig config;
	private String sessionKey;
	private String deviceId;

	private VpnBuilderProvider builderProvider;
	private TrafficListener trafficListener;

	private final int maxPacketSize = 256 * 1024;
	private final int headerSize = 8;
	int[] decodedLength = new int[1];
	int[] encodedLength = new int[1];
	private final int connectTimeout = 30 * 1000;
	ProxyConnection tunnel;
	static HostSelector hostSelector = new HostSelector("", "");
	boolean serverBusy = false;
	private String assignedIp = "";
	private final Object addressLock = new Object();
	private String loadBalancedIp = "";
	private boolean compressionEnabled = true;
	private int mtu = 1400;
	private boolean googleDns = false;
	boolean connected = false;
	public volatile boolean stopped;
	int busyRetries = -1;

	public VpnTunnel() {

	}

	private void reportSent(long length) {
		if (this.trafficListener != null) {
			this.trafficListener.onBytesSent(length);
		}
	}
	private void decodePacket(PacketBuffer buf, int packetSize) {
		if (decoder != null) {
			int padding = buf.data[4];
			decodedLength[0] = buf.writePos - 5 - padding;
			byte[] zipped = decoder.uncompress(buf.data, headerSize - 3, decodedLength);
			if (zipped != null) {
				buf.data = zipped;
				buf.writePos = headerSize - 3 + decodedLength[0];
			}
		}
	}

	private void sendPacket(PaddingWriter out) {
		if (encoder != null) {
			encodedLength[0] = out.buffer.writePos;
			byte[] zipped = encoder.compress(out.buffer.data, headerSize - 3, encodedLength);
			out.buffer.data = zipped;
			out.buffer.writePos = encodedLength[0];
		}

		out.writePadded(headerSize);
	}

	private void reportError(String msg) {
		if (this.logListener != null) {
			this.logListener.onError(msg);
		}
	}

	private void startTunnel(String[] parts) {
		VpnService.Builder builder = this.builderProvider.createBuilder();
		builder.setSession(parts[0]);
		builder.addAddress(parts[0], Integer.parseInt(parts[1]));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.addRoute(parts[0], 32);
			builder.addRoute(new Ipv4Address(new Ipv4Address(parts[0]).getAddress() - 1).toString(), 32);
		}

		builder.addRoute("0.0.0.0", 0);

		builder.setMtu(mtu);
		if (googleDns) {
			builder.addDnsServer("8.8.8.8");
		}
		closeTun();
		this.assignedIp = parts[0];
		tunFd = builder.establish();
		tunOut = new FileOutputStream(tunFd.getFileDescriptor());
		tunIn = new FileInputStream(tunFd.getFileDescriptor());
		this.readerThread = new Thread(new TunReader(tunIn));
		this.readerThread.setDaemon(true);
		this.readerThread.start();
	}

	private void reportReceived(long length) {
		if (this.trafficListener != null) {
			this.trafficListener.onBytesReceived(length);
		}
	}

	private void handleMessagePacket(PacketBuffer buf) {
		buf.readInt();
		buf.readUnsignedByte();
		buf.readUnsignedByte();

		String error = new String(buf.readLengthPrefixedBytes());
		reportMessage(error);
	}

	private void writePacket(PaddingWriter out) throws IOException {
		synchronized (writeLock) {
			sendPacket(out);
			output.write(out.buffer.data, 0, out.buffer.writePos);
			output.flush();
			reportSent(out.buffer.writePos);
		}
	}

	private void reportMessage(String error) {
		if (this.logListener != null) {
			this.logListener.onMessage(error);
		}
	}

	private void sendHandshake() throws IOException, JSONException {

		PacketBuffer buf = new PacketBuffer();
		PaddingWriter out = new PaddingWriter(buf);
		out.reset();
		buf.writeByte((byte) 3);
		buf.writeString(this.sessionKey);
		buf.writeString(this.deviceId);
		JSONObject config = new JSONObject(this.config.configJson);
		buf.writeInt(config.getInt("app-version-code"));
		buf.writeString(config.getString("app-version-name"));
		buf.writeString(config.getString("app-version-xxxx"));

		JSONObject pvtDeviceInfo = new JSONObject();
		pvtDeviceInfo.put("vpn_compression", config.optString("vpn_compression"));
		pvtDeviceInfo.put("vpn_mtu_size", config.optString("vpn_mtu_size"));
		buf.writeString(pvtDeviceInfo.toString());
		compressionEnabled = config.optString("vpn_compression").equals("true");
		mtu = Integer.parseInt(config.optString("vpn_mtu_size"));
		googleDns = config.optString("vpn_google_dns").equals("true");
		this.writePacket(out);
	}


	private void initCodecs() {
		this.decoder = new ZlibCodec();
		this.decoder.init(0, 0);
		this.encoder = new ZlibCodec();
		this.encoder.init(1, 6);
	}

	private void disableCompression() {
		this.decoder = null;
		this.encoder = null;
		Log.d("COMPRESSION","compression disabled");
	}

	private void receiveLoop() {
		PacketBuffer buf = new PacketBuffer();
		int[] len = new int[1];
		int[] pos = new int[1];
		try {
			socket.setSoTimeout(5 * 1000);
		} catch (Exception e) {
		}
		int count;
		while (!this.stopped) {
			try {
				count = 0;
				while (true) {
					if (this.stopped) {
						return;
					}
					try {
						buf = readPacket(buf);
						break;
					} catch (InterruptedIOException e) {
						if (count < 6) {
							this.sendKeepAlive();
							count++;
						} else {
							this.reportError("Connection timed out");
							throw e;
						}
					}
				}
				int type = buf.getHeaderType() & 0xff;
				switch (type) {
					case 20:
						buf.readInt();
						buf.readUnsignedByte();
						buf.readUnsignedByte();
						buf.readInt();
						byte[] data = buf.readLengthPrefixed(pos, len);
						if (len[0] <= 0) {
							continue;
						}

						tunOut.write(data, pos[0], len[0]);
						tunOut.flush();
						break;
					case 16://server busy
						this.resetHost();
						busyRetries++;
						if (busyRetries > hostSelector.serverCapacity - 1) {
							reportMessage("Server Busy. Try again later.");
							this.markBusy();
							throw new Exception();
						}
						break;
					case 24:
						this.sendPing();
						break;
					case 14:
						this.handleMessagePacket(buf);
						break;
					case 15:
						this.markBusy();
						break;
					case 9:
						if (!this.compressionEnabled) {
							this.disableCompression();
						}
						buf.readInt();
						buf.readUnsignedByte();
						buf.readUnsignedByte();
						String[] parts = new String(buf.readLengthPrefixedBytes()).split(",");
						this.startTunnel(parts);
						synchronized (this.addressLock) {
							this.addressLock.notifyAll();
						}
						this.onConnected();
						break;
					default:
						break;

				}
			} catch (Exception e) {
				e.printStackTrace(new PrintStream(System.out));
				break;
			}
		}
	}

	private void markBusy() {
		this.serverBusy = true;
	}

	private void sendKeepAlive() throws IOException {

		PacketBuffer buf = new PacketBuffer(32);
		PaddingWriter out = new PaddingWriter(buf);
		out.reset();
		buf.writeByte((byte) 24);
		this.writePacket(out);
	}

	private void sendPing() throws IOException {

		PacketBuffer buf = new PacketBuffer(32);
		PaddingWriter out = new PaddingWriter(buf);
		out.reset();
		buf.writeByte((byte) 25);
		this.writePacket(out);
	}

	private void onConnected() {
		this.busyRetries = -1;
		if (this.stateCallback != null) {
			this.stateCallback.onDone();
		}
	}

	public PacketBuffer readPacket(PacketBuffer buf) throws IOException {
		buf.reset();
		StreamUtils.readFully(input, buf.data, buf.writePos, headerSize);
		buf.writePos += headerSize;
		this.reportReceived(headerSize);
		int packetSize = (((buf.data[0] << 24) & 0xff000000 | (buf.data[1] << 16) & 0x00ff0000
				| (buf.data[2] << 8) & 0x0000ff00 | (buf.data[3] & 0x000000ff)));

		if (packetSize < 5 || packetSize > maxPacketSize)
			throw new IOException("Corrupt packet received");

		packetSize = (packetSize + 4) - headerSize;
		// Dynamically enlarge the buffer to accept larger packets, if required
		if (buf.writePos + packetSize > buf.data.length) {
			byte[] newData = new byte[buf.writePos + packetSize];
			System.arraycopy(buf.data, 0, newData, 0, buf.writePos);
			buf.data = newData;
		}
		if (packetSize % 8 != 0)
			throw new IOException("Corrupt packet received");

		if (packetSize > 0) {
			StreamUtils.readFully(input, buf.data, buf.writePos, packetSize);
			buf.writePos += packetSize;
			this.reportReceived(packetSize);
		}

		decodePacket(buf, packetSize);
		return buf;
	}

	public void disconnect() {
		if (this.busyRetries != -1) {
			hostSelector.reset();
		}
		try {
			hostSelector.close();
		} catch (Exception e) {
		}
		try {
			tunnel.close();
		} catch (Exception e) {
		}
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
		closeTun();
	}

	public void setBuilderProvider(VpnBuilderProvider builderProvider) {
		this.builderProvider = builderProvider;
	}

	public void connect(ServerConfig config)
			throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {

		this.connected = false;
		this.serverBusy = false;
		this.stopped = false;
		this.sessionKey = "-";
		this.deviceId = "-";
		this.config = config;
		JSONObject configJson = new JSONObject(config.configJson);
		hostSelector.setListener(logListener);
		if (this.loadBalancedIp.equals(""))
			this.loadBalancedIp = hostSelector.selectHost(config);
		this.connected = true;
		Log.d("LOAD_BALANCED_IP", this.loadBalancedIp);
		configJson.put("server_host", this.loadBalancedIp);
		configJson.put("mill_origin_host", this.loadBalancedIp);
		config.configJson = configJson.toString();

		tunnel = new ProxyConnection(config, protector);
		tunnel.setListener(this.logListener);
		tunnel.connect();
		socket = tunnel.getSocket();
		input = tunnel.getInputStream();
		output = tunnel.getOutputStream();
		try {
			initCodecs();
			sendHandshake();
			receiveLoop();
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

			closeTun();
		}
	}

	public void setTrafficListener(TrafficListener trafficListener) {
		this.trafficListener = trafficListener;
	}

	public void setStateListener(Callback stateCallback) {
		this.stateCallback = stateCallback;
	}

	public void setLogListener(StatusListener logListener) {
		this.logListener = logListener;
	}

	public void setProtector(SocketProtector protector) {
		this.protector = protector;
	}

	public void closeTun() {
		try {
			tunFd.close();
		} catch (Exception e) {
		}
		try {
			tunOut.close();
		} catch (Exception e) {
		}
		try {
			tunIn.close();
		} catch (Exception e) {
		}
		try {
			readerThread.interrupt();
		} catch (Exception e) {
		}
		synchronized (this.addressLock) {
			this.addressLock.notifyAll();
		}
		try {
			readerThread.join();
		} catch (Exception e) {
		}
	}

	void resetHost() {
		this.loadBalancedIp = "";
		hostSelector.cachedNode = "";
	}

	private class TunReader implements Runnable {

		final InputStream stream;

		public TunReader(FileInputStream in) {
			stream = in;
		}

		@Override
		public void run() {
			int len;
			PacketBuffer p = new PacketBuffer(32 * 1024);
			PaddingWriter dataOut = new PaddingWriter(p);
			while (!readerThread.isInterrupted()) {
				try {
					boolean makeDelay = true;
					len = stream.read(p.data, 14, p.data.length - 14 - 64);
					if (len > 0) {
						dataOut.reset();
						p.writeByte((byte) 20);
						p.writeInt(1);
						p.writeInt(len);

						p.skip(len);
						writePacket(dataOut);
						makeDelay = false;
					} else if (len == -1) {
						break;
					}
					if (makeDelay) {
						Thread.sleep(100);
					}
				} catch (Exception e) {
					break;
				}
			}
		}
	}
}
