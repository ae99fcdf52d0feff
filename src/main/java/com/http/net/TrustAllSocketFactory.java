/*
 * SSLSocketFactory whose TLS sockets come from an SSLContext initialised with the default key and
 * trust managers. It remembers the last socket it made, which getLastSocket returns. Only the
 * host-and-port overload and the layering overload produce sockets. The layering overload can run
 * TLS over a separate connection to a proxy instead of over the socket the caller supplies; the
 * proxy is set either as a host and port or as a ready socket.
 */
package com.http.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory
{
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	private String proxyHost = null;
	private int proxyPort = 0;
	private Socket lastSocket, proxySocket;

	public TrustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
	{
		super();
		
		sslContext.init(null, null, new SecureRandom());
	}

	public Socket getLastSocket()
	{
		return lastSocket;
	}

	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}

	public void setProxySocket(Socket proxySocket)
	{
		this.proxySocket = proxySocket;
	}

	@Override
	public Socket createSocket() {
		return null;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		lastSocket = sslContext.getSocketFactory().createSocket(host, port);
		return lastSocket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
	{
		return null;
	}

	@Override
	public Socket createSocket(InetAddress host, int port)
	{
		return null;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
	{
		return null;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// A configured proxy host takes precedence over a socket given to setProxySocket. A fresh
		// connection to proxyHost and proxyPort is opened on every call and replaces that socket.
		if (proxyHost != null)
		{
			proxySocket = new Socket();
			proxySocket.connect(new InetSocketAddress(proxyHost, proxyPort));
		}

		if (proxySocket != null)
		{
			try
			{
				// The socket HttpsURLConnection opened is replaced; the proxy socket itself stays open.
				if (socket != proxySocket) socket.close();
			}
			catch (Exception ex) {}

			// The TLS handshake targets host and port, but the bytes travel over the proxy
			// connection.
			lastSocket = sslContext.getSocketFactory().createSocket(proxySocket, host, port, autoClose);
		}
		else
		{
			lastSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
		return lastSocket;
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return new String[0];
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return new String[0];
	}
}
