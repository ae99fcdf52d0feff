package com.om.freevpn.proxy.azavpn.org;

public interface ServiceClient
{
	void tick();
}
