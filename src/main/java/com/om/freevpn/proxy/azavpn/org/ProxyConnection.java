package com.om.freevpn.proxy.azavpn.org;

import android.util.Log;

import com.http.codec.StreamUtils;
import com.http.header.HttpResponseHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProxyConnection
{
	private final ServerConfig config;
	HttpTunnel			httpTunnel;
	SslConnector		sslConnector;
	private Socket			socket;
	private InputStream		input;
	private OutputStream	output;
	private StatusListener	listener;
	final int				directMode	= 0;
	final int				tunnelMode	= 1;
	final int				sslMode		= 2;
	private SocketProtector	protector		= null;
	private final int				timeout			= 30000;

	public ProxyConnection(ServerConfig serverConfig, SocketProtector protector)
	{
		this.config = serverConfig;
		this.protector = protector;
	}

	// Reads the response to an injected request and prints it, including a sized or chunked body.
	static void drainResponse(InputStream in) throws IOException
	{
		String response = StreamUtils.readHeaders(in);
		System.out.println(response);
		HttpResponseHeaders headers = HttpResponseHeaders.parse(response);
		if (headers.hasBody())
		{
			byte[] body = StreamUtils.readBytes(in, headers.getContentLength());
			System.out.println(new String(body));
		}
		else if (response.toLowerCase().contains("transfer-encoding: chunked"))
		{
			for (;;)
			{
				int chunkLength = StreamUtils.readChunkSize(in);
				if (chunkLength == 0)
				{
					return;
				}
				byte[] chunkBody = StreamUtils.readBytes(in, chunkLength);
				System.out.println(new String(chunkBody));
			}
		}
	}

	static void checkProxyResponse(InputStream in) throws IOException
	{
		String response = StreamUtils.readHeaders(in);
		Log.d("TAG", response);
		int code = -1;
		String reason = "unknown reason";
		try
		{
			String firstLine = response.split("\r\n")[0];
			int firstSpace = firstLine.indexOf(' ') + 1;
			int secondSpace = response.indexOf(' ', firstSpace);
			code = Integer.parseInt(response.substring(firstSpace, secondSpace));
			reason = response.substring(secondSpace + 1);
		}
		catch (Exception e)
		{
		}
		if (code != 200)
		{
			throw new IOException("HTTP Proxy Error: " + reason);
		}
	}

	public void connect() throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException
	{
		JSONObject configJson = new JSONObject(config.configJson);

		int connectionMode = configJson.optInt("connection_mode");
		String host = configJson.optString("server_host");
		int port = configJson.optInt("server_port");
		boolean useProxy = configJson.optString("using_proxy").equals("1");
		String proxyHost = configJson.optString("proxy_host");
		int proxyPort = configJson.optInt("proxy_port");
		boolean useHttpHeaders = configJson.optString("using_http_headers").equals("1");
		String httpHeaders = configJson.optString("http_headers");
		boolean injectMethod = (configJson.optString("http_inject_method").equals("") ? false : (configJson.optString("http_inject_method").equals("0") ? false : true));

		int getMin = configJson.optInt("tune_get_min", 100000000);
		int getMax = configJson.optInt("tune_get_max", 150000000);
		int postMin = configJson.optInt("tune_post_min", 100000000);
		int postMax = configJson.optInt("tune_post_max", 150000000);
		boolean useAdvssl = configJson.optString("using_advssl").equals("1");
		boolean advsslTruessl = configJson.optString("using_advssl_truessl").equals("1");
		boolean advsslSpoofSsl = configJson.optString("using_advssl_spoofssl").equals("1");
		String advsslSpoofHost = configJson.optString("adv_ssl_spoofhost");
		int advsslSpoofPort = configJson.optInt("adv_ssl_spoofport");
		boolean useMillHost = configJson.optString("using_mill").equals("1");
		String millFronted = configJson.optString("mill_fronted_host");
		int millFrontedPort = configJson.optInt("mill_fronted_port", 443);
		String millOrigin = configJson.optString("mill_origin_host");

		OutputStream localOutput = null;
		switch (connectionMode)
		{
			case directMode:
				socket = new Socket();
				socket.bind(new InetSocketAddress(0));
				if (protector != null) 
				{
					protector.protect(socket);
				}
				String outBound = "";
				String connectHost = host;
				int connectPort = port;
				if (useProxy)
				{
					connectHost = proxyHost;
					connectPort = proxyPort;
				}
				if (!useHttpHeaders)
				{
					if (useProxy)
					{
						outBound += String.format("CONNECT %s:%s HTTP/1.1\r\n", host, port);
						outBound += "\r\n";
					}
				}
				else
				{
					outBound += httpHeaders.replace("[host]", host).replace("[port]", "" + port).replace("[host_port]", host + ":" + port).replace("[ua]", System.getProperty("http.agent")).replace("[cr]", "\r").replace("[lf]", "\n").replace("[crlf]", "\r\n").replace("[lfcr]", "\n\r");
				}
				socket.connect(new InetSocketAddress(connectHost, connectPort), this.timeout);
				if (!outBound.equals(""))
				{
					socket.getOutputStream().write(outBound.getBytes());
					if (injectMethod)
					{
						drainResponse(socket.getInputStream());
					}
					checkProxyResponse(socket.getInputStream());
				}
				socket.setSoTimeout(5000);
				input = socket.getInputStream();
				localOutput = socket.getOutputStream();
				break;
			case tunnelMode:
				httpTunnel = new HttpTunnel(host,port,protector);
				if (useProxy)
				{
					httpTunnel.setProxy(proxyHost, proxyPort);
				}
				if (useHttpHeaders)
				{
					httpTunnel.setRequestTemplate(httpHeaders);
				}
				httpTunnel.setInjectMethod(injectMethod);
				httpTunnel.setGetMin(getMin);
				httpTunnel.setGetMax(getMax);
				httpTunnel.setPostMin(postMin);
				httpTunnel.setPostMax(postMax);
				httpTunnel.start();
				input = httpTunnel.getInputStream();
				localOutput = httpTunnel.getOutputStream();
				break;
			case sslMode:
				sslConnector = new SslConnector(host, port);
				sslConnector.setListener(listener);
				sslConnector.setProtector(protector);
				if (useProxy)
				{
					sslConnector.setProxy(proxyHost, proxyPort);
				}
				if (useAdvssl)
				{
					sslConnector.trueSsl = advsslTruessl;
					sslConnector.spoofSsl = advsslSpoofSsl;
					sslConnector.spoofHost = advsslSpoofHost;
					sslConnector.spoofPort = advsslSpoofPort;
				}
				sslConnector.connectSsl(this.timeout);
				this.socket = sslConnector.getSocket();
				if (protector != null) {
					protector.protect(this.socket);
				}
				input = socket.getInputStream();
				localOutput = socket.getOutputStream();
				break;
			default:
				return;
		}
		output = localOutput;
	}

	public void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	public Socket getSocket()
	{
		return socket;
	}

	public InputStream getInputStream()
	{
		return input;
	}

	public OutputStream getOutputStream()
	{
		return output;
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			httpTunnel.closeSockets();
		}
		catch (Exception e)
		{
		}
		try
		{
			sslConnector.closeAll();
		}
		catch (Exception e)
		{
		}
	}
}
