package com.om.freevpn.proxy.azavpn.org;

public interface TrafficListener
{		
	
	public void onBytesSent(long count);
		
	
	public void onBytesReceived(long count);
}
