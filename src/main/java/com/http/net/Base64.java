/*
 * Standard Base64 with the '+' and '/' alphabet and '=' padding. encode turns each three input
 * bytes into four characters, then pads a one- or two-byte tail. decode reverses this four
 * characters at a time and stops at the first padding. Both methods build an oversized working
 * array and return a trimmed copy.
 */
package com.http.net;

public class Base64
{
    private final static byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".getBytes();

    private static byte decodeChar(byte b)
    {
        // Padding and any character outside the alphabet decode as 0, so invalid characters raise
        // no error.
        if (b == '=')
        {
            return 0;
        }
        for (int i = 0; i < ALPHABET.length; i++)
        {
            if (b == ALPHABET[i])
            {
                return (byte) i;
            }
        }
        return 0;
    }

    public static byte[] decode(byte[] data) throws Exception
    {
        return decode(data, 0, data.length);
    }

    public static byte[] decode(byte[] data, int offset, int length) throws Exception
    {
        try
        {
            int len = length;
            byte[] out = new byte[len];
            int index = 0;
            int ix = offset;
            while (ix < offset + length)
            {
                // Example "TWFu": T=19, W=22, F=5 and u=46 give 76|1=77 'M', 96|1=97 'a' and
                // 64|46=110 'n'.
                out[index] = (byte) (decodeChar(data[ix]) << 2 | (decodeChar(data[ix + 1]) & 0x30) >>> 4);
                // '=' in the third position means the group held one byte, and in the fourth
                // position two bytes. Decoding ends there, so anything after the first padded
                // group is ignored.
                if (data[ix + 2] == '=')
                {
                    index++;
                    break;
                }
                out[index + 1] = (byte) ((decodeChar(data[ix + 1]) & 0x0f) << 4 | (decodeChar(data[ix + 2]) & 0x3c) >>> 2);
                if (data[ix + 3] == '=')
                {
                    index += 2;
                    break;
                }
                out[index + 2] = (byte) ((decodeChar(data[ix + 2]) & 0x3) << 6 |
                    (decodeChar(data[ix + 3]) & 0x3f));
                index += 3;
                ix += 4;
            }
            byte[] result = new byte[index];
            System.arraycopy(out, 0, result, 0, index);
            return result;
        }
        catch (java.lang.ArrayIndexOutOfBoundsException e)
        {
            // Reached when a four-character group runs past the end of data.
            throw new Exception("fromBase64: invalid base64 data", e);
        }
    }

    public static byte[] encode(byte[] data)
    {
        return encode(data, 0, data.length);
    }

    public static byte[] encode(byte[] data, int offset, int len)
    {
        // Four characters for each started group of three bytes: len 4 gives (6/3)*4 = 8.
        byte[] out = new byte[(len + 2) / 3 * 4];
        int index = 0;

        int triples = (len / 3) * 3;

        int ix = offset;
        while (ix < offset + triples)
        {
            // Bytes are signed, so the mask after the shift removes the sign-extended bits. Byte
            // 0xFF becomes 0x3FFFFFFF after >>> 2, then 63 ('/') after & 0x3f.
            out[index++] = ALPHABET[data[ix] >>> 2 & 0x3f];
            out[index++] = ALPHABET[((data[ix] & 0x3) << 4 | data[ix + 1] >>> 4 & 0xf)];
            out[index++] = ALPHABET[((data[ix + 1] & 0xf) << 2 |
                data[ix + 2] >>> 6 & 0x3)];
            out[index++] = ALPHABET[data[ix + 2] & 0x3f];
            ix += 3;
        }

        int tail = len - triples;
        if (tail == 1)
        {
            out[index++] = ALPHABET[data[ix] >>> 2 & 0x3f];
            out[index++] = ALPHABET[((data[ix] & 0x3) << 4) & 0x3f];
            out[index++] = '=';
            out[index++] = '=';
        }
        else if (tail == 2)
        {
            out[index++] = ALPHABET[data[ix] >>> 2 & 0x3f];
            out[index++] = ALPHABET[((data[ix] & 0x3) << 4 |
                data[ix + 1] >>> 4 & 0xf)];
            out[index++] = ALPHABET[((data[ix + 1] & 0xf) << 2) & 0x3f];
            out[index++] = '=';
        }

        byte[] result = new byte[index];
        System.arraycopy(out, 0, result, 0, index);
        return result;
    }
}
