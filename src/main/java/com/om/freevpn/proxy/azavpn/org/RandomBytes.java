package com.om.freevpn.proxy.azavpn.org;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
	Fills byte ranges with random bytes.
*/
public class RandomBytes
{
	private byte[] buffer;
	private SecureRandom random;

	public RandomBytes()
	{
		this.buffer = new byte[16];
		try
		{
			this.random = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (NoSuchAlgorithmException e)
		{
			this.random = new SecureRandom();
		}
	}

	public void fillRandom(byte[] dest, int offset, int count)
	{
		if(count > this.buffer.length)
		{
			this.buffer = new byte[count];
		}
		this.random.nextBytes(this.buffer);
		System.arraycopy(this.buffer, 0, dest, offset, count);
	}
}
