/*
 * Wraps one JZlib ZStream, which init sets up for deflate or for inflate, and passes data through
 * it in 4096-byte slices of a shared buffer. Results are written back into the caller's array from
 * the given offset, and a larger array is made when they do not fit. The int[1] holder returns the
 * new size. The stream keeps its state between calls, so successive compress calls form one
 * deflate stream split by partial flushes, and the inflating side must receive them in order.
 */
package com.http.codec;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/**
 * Reuses a single zlib stream for compression and uncompression.
 */

@SuppressWarnings("deprecation")
public class ZlibCodec implements Codec
{
    private final ZStream stream;
    /**
     * Spare bytes left after the compressed output whenever compress has to grow the array.
     */
    private final int headroom;
    private final byte[] buffer;
    private int mode;
    private byte[] output;

    public ZlibCodec()
    {
        headroom = 52;
        buffer = new byte[4096];
        stream = new ZStream();
    }

    @Override
    public void init(int direction, int level)
    {
        if (direction == 1)
        {
            stream.deflateInit(level);
            mode = 1;
        }
        else if (direction == 0)
        {
            stream.inflateInit();
            // Gathers inflated bytes across the loop in uncompress. It is allocated only here, so
            // uncompress needs init with direction 0 first.
            output = new byte[buffer.length];
            mode = 0;
        }
    }

    @Override
    public byte[] compress(byte[] data, int offset, int[] length)
    {
        stream.next_in = data;
        stream.next_in_index = offset;
        // length[0] is an end index into data, not a count: offset 5 with length[0] 105 feeds 100
        // bytes. On return it is offset plus the compressed size, for example 35 when 30 bytes
        // come out.
        stream.avail_in = length[0] - offset;
        int err;
        do
        {
            stream.next_out = buffer;
            stream.next_out_index = 0;
            stream.avail_out = buffer.length;
            // A completely filled buffer means deflate may still hold pending output, so it is
            // called again; a partly filled buffer ends the loop.
            err = stream.deflate(JZlib.Z_PARTIAL_FLUSH);

            if (err != JZlib.Z_OK)
            {
                System.err.println("compress: deflate returned " + err);
            }
            else
            {
                int n = buffer.length - stream.avail_out;
                if (data.length < offset + n + headroom)
                {
                    byte[] tmp = new byte[(offset + n + headroom) * 2];
                    System.arraycopy(data, 0, tmp, 0, data.length);
                    data = tmp;
                }

                System.arraycopy(buffer, 0, data, offset, n);
                offset += n;
            }
        } while (stream.avail_out == 0);

        length[0] = offset;
        return data;
    }

    @Override
    public byte[] uncompress(byte[] data, final int offset, int[] length)
    {
        int outputOffset = 0;
        stream.next_in = data;
        stream.next_in_index = offset;
        // Here length[0] is the number of compressed bytes starting at offset. On return it is the
        // number of inflated bytes.
        stream.avail_in = length[0];
        int err;
        do
        {
            stream.next_out = buffer;
            stream.next_out_index = 0;
            stream.avail_out = buffer.length;
            err = stream.inflate(JZlib.Z_PARTIAL_FLUSH);

            // Z_BUF_ERROR: no further progress possible
            if (err == JZlib.Z_BUF_ERROR)
            {
                break;
            }

            if (err != JZlib.Z_OK)
            {
                System.err.println("uncompress: inflate returnd " + err);
                return null;
            }
            if (output.length < outputOffset + buffer.length - stream.avail_out)
            {
                // Grows output to double its size, or to exactly the size needed when doubling is
                // not enough.
                int newLen = 2 * output.length;
                if (newLen < outputOffset + buffer.length - stream.avail_out)
                {
                    newLen = outputOffset + buffer.length - stream.avail_out;
                }
                byte[] tmp = new byte[newLen];
                System.arraycopy(output, 0, tmp, 0, outputOffset);
                output = tmp;
            }
            System.arraycopy(buffer, 0, output, outputOffset, buffer.length - stream.avail_out);

            outputOffset += buffer.length - stream.avail_out;
            length[0] = outputOffset;
        } while (true);

        // Inflated bytes replace the input from offset onward, and the bytes before offset are
        // kept. A new array is made only when the result does not fit.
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
