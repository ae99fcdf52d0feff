package com.om.freevpn.proxy.azavpn.org;

public interface Callback
{
	void onDone();
}
