package com.om.freevpn.proxy.azavpn.org;

public class HttpHeader
{
	final String name;
	final String value;
	
	public HttpHeader(String name,String value)
	{
		this.name = name;
		this.value = value;
	}
}
