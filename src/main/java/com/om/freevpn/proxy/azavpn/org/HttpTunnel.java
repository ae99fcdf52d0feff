package com.om.freevpn.proxy.azavpn.org;

import android.util.Log;

import com.http.codec.StreamUtils;
import com.http.header.HttpResponseHeaders;
import com.http.net.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Random;

/**
 *
 * HTTP-based tunnel to send and receive between proxy and client.
 *
 * Sends and receives on separate sockets.
 *
 */

public class HttpTunnel
{
	static
	{
		
		System.setProperty("http.keepAlive", "false");
	}
	
	// generates the session ID used in the cookie or request path
	private static RandomTokenGenerator idGenerator = new RandomTokenGenerator();

	/**
		Sends the session ID as a cookie instead of in the request path.
	*/

	private static boolean cookieEnabled = true;

	
	private DownloadStream downloadStream;
	private UploadStream uploadStream;

	// connections
	HostResolver resolver; // resolves the proxy host; the Consumer-ID header may replace the address
	private Socket downloadSocket;
	private Socket uploadSocket;
	private InputStream responseInput;
	public String hostHeader = ""; // hostname to place in the Host: headers
	private OutputStream uploadOutput; // for sending POST data
	
	private String sessionId = HttpTunnel.idGenerator.nextToken(); 
	private int timeout = 30000; 
	private SocketProtector protector = null;
	private boolean usingProxy = false; 

	private boolean omitPort = true; 
	// tuning
	int getMin = 100000000; // start of the Range header on the receiving request
	int getMax = 150000000; // end of the Range header on the receiving request
	int postMin = 100000000; // minimum Content-Length of the sending request
	int postMax = 150000000; // maximum Content-Length of the sending request
	
	protected String requestTemplate = "";
	
	boolean injectMethod = false; 
	
	private String host; 
	private int port; 

	private String  proxyHost; 
	private int proxyPort; 

	public HttpTunnel(String host, int port, SocketProtector protector)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		this.protector = protector;
	}

	private void openDownload()
	throws IOException
	{
		String request = null;
		String cookieName = this.sessionId + ".html";
		if (this.requestTemplate.equals(""))
		{
			String uri = "/";
			uri += (HttpTunnel.cookieEnabled ? "" : cookieName);
			String requestLine = "POST" + " %s HTTP/1.1\r\n";
			requestLine = String.format(requestLine, this.usingProxy ? "http://" + this.host + (this.omitPort ? "" : ":" + this.port) + uri : uri);
			HttpHeaders headers = new HttpHeaders();
			String targetHost = (this.hostHeader.equals("") ? this.host : this.hostHeader);
			headers.add(new HttpHeader("Host", targetHost));
			headers.add(new HttpHeader("Content-Length", "0"));
			headers.add(new HttpHeader("Range", "bytes=" + this.getMin + "-" + this.getMax));
			if (HttpTunnel.cookieEnabled)
			{
				headers.add(new HttpHeader("Cookie", new String(Base64.encode(cookieName.getBytes()))));
			}
			headers.add(new HttpHeader("Connection", "close"));
			requestLine += headers.build();
			request = requestLine;
		}
		else
		{
			request = this.requestTemplate.replace("[host]", this.host).replace("[port]", "" + this.port).replace("[host_port]", this.host + ":" + this.port).replace("[ua]", System.getProperty("http.agent")).replace("[cr]", "\r").replace("[lf]", "\n").replace("[crlf]", "\r\n").replace("[lfcr]", "\n\r");
			HttpHeaders headers = new HttpHeaders();
			headers.add(new HttpHeader("Content-Length", "0"));
			headers.add(new HttpHeader("Range", "bytes=" + this.getMin + "-" + this.getMax));
			headers.add(new HttpHeader("Cookie", new String(Base64.encode(cookieName.getBytes()))));
			request = request.replace("\r\n\r\n", "\r\n" + headers.build());
		}
		Log.d("TAG_UP", request);
		
		try
		{
			this.downloadSocket.close();
		}
		catch (Exception e)
		{
		}
		this.resolver = new HostResolver(this.proxyHost);
		this.downloadSocket = SocketChannel.open().socket();
		if (this.protector != null)
		{
			this.protector.protect(this.downloadSocket);
		}
		this.downloadSocket.connect(new InetSocketAddress(this.resolver.resolve(), this.proxyPort), this.timeout);
		this.downloadSocket.setSoTimeout(5000);
		this.downloadSocket.setKeepAlive(true);
		
		 this.responseInput = this.downloadSocket.getInputStream();
		 OutputStream requestOutput = this.downloadSocket.getOutputStream();
		requestOutput.write(request.getBytes());
		requestOutput.flush();

		
		String response = StreamUtils.readHeaders(this.responseInput);
		Log.d("RESP",response);
		HttpResponseHeaders headers = HttpResponseHeaders.parse(response);
		
		String consumerId = headers.getHeader("Consumer-ID");
		if (!consumerId.equals(""))
		{
			try
			{
				String consumerHost = new String(Base64.decode(consumerId.getBytes()));
				this.resolver.cachedAddress = consumerHost;
			}
			catch (Exception e)
			{
				Log.d("Consumer-ID","Invalid tag");
				throw new IOException("Consumer-ID");
			}
		}
		int downloadLength = headers.getContentLength();
		if (downloadLength <= 0) downloadLength = -1;
		if (downloadLength == -1) 
			throw new IOException();
		this.downloadStream.remaining = downloadLength;
	}

	private void openUpload()
	throws IOException
	{
		String request = null;
		int postLength = 0;
		if (this.postMin >= this.postMax)
		{
			postLength = this.postMax;
		}
		if (postLength == 0)
		{
			postLength = new Random().nextInt((this.postMax - this.postMin) + 1) + this.postMin + 1;
		}
		String cookieName = this.sessionId + ".cgi";
		if (this.requestTemplate.equals(""))
		{
			String uri = "/";
			uri += (HttpTunnel.cookieEnabled ? "" : cookieName);
			String requestLine = "POST" + " %s HTTP/1.1\r\n";
			requestLine = String.format(requestLine, this.usingProxy ? "http://" + this.host + (this.omitPort ? "" : ":" + this.port) + uri : uri);
			HttpHeaders headers = new HttpHeaders();
			String targetHost = (this.hostHeader.equals("") ? this.host : this.hostHeader);
			headers.add(new HttpHeader("Host", targetHost));
			headers.add(new HttpHeader("Content-Length", "" + postLength));
			if (HttpTunnel.cookieEnabled)
			{
				headers.add(new HttpHeader("Cookie", new String(Base64.encode(cookieName.getBytes()))));
			}
			headers.add(new HttpHeader("Connection", "close"));
			requestLine += headers.build();
			request = requestLine;
		}
		else
		{
			request = this.requestTemplate.replace("[host]", this.host).replace("[port]", "" + this.port).replace("[host_port]", this.host + ":" + this.port).replace("[ua]", System.getProperty("http.agent")).replace("[cr]", "\r").replace("[lf]", "\n").replace("[crlf]", "\r\n").replace("[lfcr]", "\n\r");
			HttpHeaders headers = new HttpHeaders();
			headers.add(new HttpHeader("Content-Length", "" + postLength));
			headers.add(new HttpHeader("Cookie", new String(Base64.encode(cookieName.getBytes()))));
			request = request.replace("\r\n\r\n", "\r\n" + headers.build());
		}
		Log.d("TAG_DOWN",request);
		try
		{
			this.uploadSocket.close();
		}catch (Exception e) {}
		this.uploadSocket = SocketChannel.open().socket();
		if (this.protector != null)
		{
			this.protector.protect(this.uploadSocket);
		}
		this.uploadSocket.connect(new InetSocketAddress(this.resolver.resolve(), this.proxyPort), this.timeout);
		this.uploadSocket.setKeepAlive(true);
		
		InputStream uploadInput = this.uploadSocket.getInputStream();
		this.uploadOutput = this.uploadSocket.getOutputStream();
		this.uploadOutput.write(request.getBytes());
		this.uploadOutput.flush();
		this.uploadStream.remaining = postLength;
		this.uploadStream.input = uploadInput;
	}

	public void start()
	throws IOException
	{
		startWithTimeout(this.timeout);
	}

	public void startWithTimeout(int connectTimeout)
	throws IOException
	{
		this.timeout = connectTimeout;
		this.downloadStream = new DownloadStream();
		this.uploadStream = new UploadStream();
		openDownload();
	}

	public void setRequestTemplate(String template)
	{
		this.requestTemplate = template;
	}

	public void setProxy(String proxyHost, int proxyPort)
	{
		this.usingProxy = true;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setInjectMethod(boolean v)
	{
		this.injectMethod = v;
	}

	public InputStream getInputStream()
	{
		return this.downloadStream;
	}

	public void setGetMin(int v)
	{
		this.getMin = v;
	}

	public OutputStream getOutputStream()
	{
		return this.uploadStream;
	}

	public void setGetMax(int v)
	{
		this.getMax = v;
	}

	void closeSockets()
	{
		try
		{
			this.downloadSocket.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			this.uploadSocket.close();
		}
		catch (Exception e)
		{
		}
	}

	public void setPostMin(int v)
	{
		this.postMin = v;
	}

	public void setPostMax(int v)
	{
		this.postMax = v;
	}

	class UploadStream
	extends OutputStream
	{
		int remaining = 0;
		InputStream input;

		public void close()
		{
			HttpTunnel.this.closeSockets();
		}

		public void flush()
		throws IOException
		{
			HttpTunnel.this.uploadOutput.flush();
		}

		public void write(int b)
		throws IOException
		{
			HttpTunnel.this.uploadOutput.write(b);
		}

		public void write(byte[] b)
		throws IOException
		{
			write(b, 0, b.length);
		}

		public void write(byte[] b, int off, int len)
		throws IOException
		{
			if (this.remaining == 0) 
			{
				HttpTunnel.this.openUpload();
			}
			int writeLen = this.remaining;
			if (this.remaining > len)
			{
				writeLen = len;
			}
			HttpTunnel.this.uploadOutput.write(b, off, writeLen);
			flush();
			this.remaining -= writeLen;
			int remainderLen = len - writeLen;
			if (remainderLen > 0) {
				write(b, off + writeLen, remainderLen);
			}
		}

	}

	class DownloadStream
	extends InputStream
	{
		int remaining = 0;

		public void close()
		{
			HttpTunnel.this.closeSockets();
		}

		public int read()
		throws IOException
		{
			byte[] data = new byte[1];
			int read = read(data, 0, 1);
			if (read == -1) 
			{
				return -1;
			}
			return data[0] & 0xFF;
		}

		public int read(byte[] b)
		throws IOException
		{
			return read(b, 0, b.length);
		}

		public int read(byte[] b, int off, int len)
		throws IOException
		{
			if (this.remaining == 0) {
				HttpTunnel.this.openDownload();
			}
			int readLen = this.remaining;
			if (readLen > len) 
			{
				readLen = len;
			}
			int read = HttpTunnel.this.responseInput.read(b, off, readLen);
			this.remaining -= read;
			return read;
		}
	}

}
