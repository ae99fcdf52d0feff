package com.om.freevpn.proxy.azavpn.org;

public interface Ticker
{
	void tick();
}
