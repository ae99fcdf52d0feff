/*
 * Stand-in for the zlib stream API that com.http.codec.ZlibCodec uses; it hands the work on to
 * com.jcraft:jzlib. Flush 1 is a partial flush; 0 is Z_OK and -5 means no progress.
 */
package com.zlib;

import com.jcraft.jzlib.ZStream;

@SuppressWarnings("deprecation")
public class ZlibStream
{
    public byte[] input;
    public int inputIndex;
    public int inputAvailable;
    public byte[] output;
    public int outputIndex;
    public int outputAvailable;

    private final ZStream stream = new ZStream();

    public int initDeflate(int level)
    {
        return stream.deflateInit(level);
    }

    public int initInflate()
    {
        return stream.inflateInit();
    }

    public int deflate(int flush)
    {
        load();
        int err = stream.deflate(flush);
        store();
        return err;
    }

    public int inflate(int flush)
    {
        load();
        int err = stream.inflate(flush);
        store();
        return err;
    }

    private void load()
    {
        stream.next_in = input;
        stream.next_in_index = inputIndex;
        stream.avail_in = inputAvailable;
        stream.next_out = output;
        stream.next_out_index = outputIndex;
        stream.avail_out = outputAvailable;
    }

    private void store()
    {
        inputIndex = stream.next_in_index;
        inputAvailable = stream.avail_in;
        outputIndex = stream.next_out_index;
        outputAvailable = stream.avail_out;
    }
}
