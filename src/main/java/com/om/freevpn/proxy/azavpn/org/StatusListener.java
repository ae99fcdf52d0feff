package com.om.freevpn.proxy.azavpn.org;

public interface StatusListener 
{
	void onMessage(String message);
	
	void onError(String error);
}
