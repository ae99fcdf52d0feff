package com.http.codec;

import com.zlib.ZlibStream;

/**
 * Reuses a single zlib stream for compression and uncompression.
 */

public class ZlibCodec implements Codec
{
    private final ZlibStream stream;
    private final int headroom;
    private final byte[] buffer;
    private int mode;
    private byte[] output;

    public ZlibCodec()
    {
        headroom = 52;
        buffer = new byte[4096];
        stream = new ZlibStream();
    }

    @Override
    public void init(int direction, int level)
    {
        if (direction == 1)
        {
            stream.initDeflate(level);
            mode = 1;
        }
        else if (direction == 0)
        {
            stream.initInflate();
            output = new byte[buffer.length];
            mode = 0;
        }
    }

    @Override
    public byte[] compress(byte[] data, int offset, int[] length)
    {
        stream.input = data;
        stream.inputIndex = offset;
        stream.inputAvailable = length[0] - offset;
        int err;
        do
        {
            stream.output = buffer;
            stream.outputIndex = 0;
            stream.outputAvailable = buffer.length;
            err = stream.deflate(1);

            if (err != 0)
            {
                System.err.println("compress: deflate returned " + err);
            }
            else
            {
                int n = buffer.length - stream.outputAvailable;
                if (data.length < offset + n + headroom)
                {
                    byte[] tmp = new byte[(offset + n + headroom) * 2];
                    System.arraycopy(data, 0, tmp, 0, data.length);
                    data = tmp;
                }

                System.arraycopy(buffer, 0, data, offset, n);
                offset += n;
            }
        } while (stream.outputAvailable == 0);

        length[0] = offset;
        return data;
    }

    @Override
    public byte[] uncompress(byte[] data, final int offset, int[] length)
    {
        int outputOffset = 0;
        stream.input = data;
        stream.inputIndex = offset;
        stream.inputAvailable = length[0];
        int err;
        do
        {
            stream.output = buffer;
            stream.outputIndex = 0;
            stream.outputAvailable = buffer.length;
            err = stream.inflate(1);

            // -5: no further progress possible
            if (err == -5)
            {
                break;
            }

            if (err != 0)
            {
                System.err.println("uncompress: inflate returnd " + err);
                return null;
            }
            if (output.length < outputOffset + buffer.length - stream.outputAvailable)
            {
                int newLen = 2 * output.length;
                if (newLen < outputOffset + buffer.length - stream.outputAvailable)
                {
                    newLen = outputOffset + buffer.length - stream.outputAvailable;
                }
                byte[] tmp = new byte[newLen];
                System.arraycopy(output, 0, tmp, 0, outputOffset);
                output = tmp;
            }
            System.arraycopy(buffer, 0, output, outputOffset, buffer.length - stream.outputAvailable);

            outputOffset += buffer.length - stream.outputAvailable;
            length[0] = outputOffset;
        } while (true);

        if (outputOffset > data.length - offset)
        {
            byte[] tmp = new byte[outputOffset + offset];
            System.arraycopy(data, 0, tmp, 0, offset);
            System.arraycopy(output, 0, tmp, offset, outputOffset);
            data = tmp;
        }
        else
        {
            System.arraycopy(output, 0, data, offset, outputOffset);
        }

        length[0] = outputOffset;
        return data;
    }
}
