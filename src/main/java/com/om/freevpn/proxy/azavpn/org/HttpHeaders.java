package com.om.freevpn.proxy.azavpn.org;

import java.util.ArrayList;
import java.util.List;

public class HttpHeaders
{
	private List<HttpHeader> headers = new ArrayList<HttpHeader>();

	public String build()
	{
		StringBuilder ret = new StringBuilder();
		for(HttpHeader header : this.headers)
		{
			ret.append(String.format("%s: %s\r\n", header.name,header.value));
		}
		ret.append("\r\n");

		return ret.toString();
	}

	public void add(HttpHeader header)
	{
		this.headers.add(header);
	}
}
