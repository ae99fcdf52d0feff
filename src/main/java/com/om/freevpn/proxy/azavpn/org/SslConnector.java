package com.om.freevpn.proxy.azavpn.org;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import com.http.net.TrustAllSocketFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslConnector
{
	private static HttpConnectServer localProxy;

	static
	{
		try
		{
			SslConnector.localProxy = new HttpConnectServer("127.0.0.1", 0, true);
			SslConnector.localProxy.start();
		}catch(Exception e) {}
	}
	
	

	HttpsURLConnection	connection;
	Socket				plainSocket;
	String				spoofHost;
	int					spoofPort;
	private Socket					sslSocket;
	private SocketProtector			protector;
	private StatusListener			listener;
	private boolean					usingProxy	= false;
	boolean						spoofSsl	= false;
	boolean						trueSsl		= false;
	private String					targetHost;
	private int						targetPort;

	
	private String					host;
	private int						port;
	
	String				originalHost;
	int					originalPort;

	
	public SslConnector(String host, int port)
	{
		this.targetHost = (this.originalHost = host);
		this.targetPort = (this.originalPort = port);
		this.host = host;
		this.port = port;
	}

	private void openHttpsConnection(String host, int port, SSLSocketFactory factory)
	throws IOException
	{
		URL url = new URL("https", host, port, "/");
		
		this.connection = (HttpsURLConnection) (this.spoofSsl && SslConnector.localProxy.isRunning() ? url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", SslConnector.localProxy.getLocalPort()))) : url.openConnection());
		
		HostnameVerifier hv = new HostnameVerifier()
		{
			public boolean verify(String hostname, SSLSession session)
			{
				return true;
			}
		};
		this.connection.setHostnameVerifier(hv);
		this.connection.setSSLSocketFactory(factory);
		
		this.connection.connect();
	}

	public Socket getSocket()
	{
		return this.sslSocket;
	}

	public void connectSsl(int timeout)
	throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		TrustAllSocketFactory factory = new TrustAllSocketFactory();
		Socket ssl;
		
		if (this.usingProxy)
		{
			this.plainSocket = SocketChannel.open().socket();
			if (this.protector != null)
			{
				this.protector.protect(this.plainSocket);
			}
			String outBound = "";
			outBound += String.format("CONNECT %s:%s HTTP/1.1\r\nHost: %s\r\n", this.targetHost, this.targetPort, this.targetHost);
			outBound += "\r\n";

			this.plainSocket.connect(new InetSocketAddress(this.host, this.port), timeout);
			this.plainSocket.getOutputStream().write(outBound.getBytes());
			ProxyConnection.checkProxyResponse(this.plainSocket.getInputStream());
			this.plainSocket.setSoTimeout(5000);
			factory.setProxySocket(this.plainSocket);
			if (!this.trueSsl)
			{
				ssl = factory.createSocket(this.plainSocket, this.host, this.port, true);
				((SSLSocket) ssl).startHandshake();
			}
			else
			{
				String host = "";
				int port = 0;
				if (!this.spoofSsl)
				{
					host = this.host;
					port = this.port;
				}
				else
				{
					host = this.spoofHost;
					port = this.spoofPort;
				}
				openHttpsConnection(host, port, factory);
			}
		}
		else if (!this.trueSsl)
		{
			ssl = factory.createSocket(this.host, this.port);
			((SSLSocket) ssl).startHandshake();
		}
		else
		{
			String host = "";
			int port = 0;
			if (!this.spoofSsl)
			{
				host = this.host;
				port = this.port;
			}
			else
			{
				factory.setProxyHost(this.host);
				factory.setProxyPort(this.port);
				host = this.spoofHost;
				port = this.spoofPort;
			}
			openHttpsConnection(host, port, factory);
		}
		this.sslSocket = factory.getLastSocket();
	}

	public void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	public void setProtector(SocketProtector protector)
	{
		this.protector = protector;
	}

	public void setProxy(String host, int port)
	{
		this.usingProxy = true;
		this.host = host;
		this.port = port;
	}

	void closeAll()
	{
		try
		{
			this.connection.disconnect();
		}
		catch (Exception e){}
		try
		{
			this.sslSocket.close();
		}
		catch (Exception e){}
		try
		{
			this.plainSocket.close();
		}
		catch (Exception e){}
	}
}
