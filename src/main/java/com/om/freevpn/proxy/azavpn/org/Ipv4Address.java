package com.om.freevpn.proxy.azavpn.org;

import java.net.InetAddress;

public class Ipv4Address implements Comparable
{
	private final int address;
	private final String text;

	public Ipv4Address(int address)
	{
		this.address = address;
		text = toString();
	}

	public Ipv4Address(String address)
	{
		text = address;
		String[] bytes = address.split("\\.");
		if (bytes.length != 4)
		{
			throw new IllegalArgumentException();
		}
		int addressResult;
		addressResult = Integer.parseInt(bytes[0], 10) << 24 & 0xFF000000;
		addressResult |= Integer.parseInt(bytes[1], 10) << 16 & 0x00FF0000;
		addressResult |= Integer.parseInt(bytes[2], 10) << 8 & 0x0000FF00;
		addressResult |= Integer.parseInt(bytes[3], 10) & 0x000000FF;
		this.address = addressResult;
	}

	public int getAddress()
	{
		return address;
	}

	public int getOctet(int index)
	{
		if ((index < 0) || (index >= 4))
		{
			throw new IndexOutOfBoundsException();
		}
		return address >> 8 * index & 0xFF;
	}

	public int compareTo(Object another)
	{
		byte[] thisBytes = new byte[1];
		byte[] anotherBytes = new byte[1];
		try
		{
			thisBytes = InetAddress.getByName(toString()).getAddress();
			anotherBytes = InetAddress.getByName(another.toString()).getAddress();
		}
		catch (Exception E)
		{}

		if (thisBytes.length < anotherBytes.length)
		{
			return -1;
		}
		if (thisBytes.length > anotherBytes.length)
		{
			return 1;
		}
		for (int i = 0; i < thisBytes.length; i++)
		{
			int a = thisBytes[i] & 0xFF;
			int b = anotherBytes[i] & 0xFF;
			if (a != b)
			{
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Ipv4Address))
		{
			return false;
		}
		return address == ((Ipv4Address) o).address;
	}

	public int hashCode()
	{
		return address;
	}

	public String toString()
	{
		StringBuilder text = new StringBuilder();
		for (int index = 3; index >= 0; index--)
		{
			text.append(getOctet(index));
			if (index != 0)
			{
				text.append(".");
			}
		}
		return text.toString();
	}
}
