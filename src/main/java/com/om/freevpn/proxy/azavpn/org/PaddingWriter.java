package com.om.freevpn.proxy.azavpn.org;

/**
 * Pads the contents of a packet buffer with random bytes up to a multiple
 * of the block size and writes the length header in front of it.
 */
public class PaddingWriter
{
	private static RandomBytes randomSource = new RandomBytes();

	byte[] prefix = new byte[4];
	
	PacketBuffer buffer;

	public PaddingWriter(PacketBuffer buffer)
	{
		this.buffer = buffer;
	}

	public void reset()
	{
		this.buffer.writePos = 5;
	}

	/**
		Takes the buffer's existing contents and adds padding.

		@param blockSize the block size to pad to.
	*/
	
	void writePadded(int blockSize)
	{
		int contentLength = this.buffer.writePos;
		int paddingLength = -contentLength & blockSize - 1;
		if (paddingLength < blockSize) paddingLength += blockSize;
		int length = contentLength + paddingLength - 4;

		prefix[0] = (byte) (length >>> 24);
		prefix[1] = (byte) (length >>> 16);
		prefix[2] = (byte) (length >>> 8);
		prefix[3] = (byte) (length >>> 0);
		System.arraycopy(prefix, 0, this.buffer.data, 0, 4);
		this.buffer.data[4] = (byte) paddingLength;
		
		synchronized (randomSource)
		{
			PaddingWriter.randomSource.fillRandom(this.buffer.data, this.buffer.writePos, paddingLength);
		}
		this.buffer.skip(paddingLength);
	}
}
