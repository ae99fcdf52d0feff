/*
 * Blocking helpers that pull HTTP-style framing off an InputStream: a header block up to its blank
 * line, a hex chunk-size line, and exact-length byte runs. readFully and readBytes throw an
 * IOException when the stream ends early instead of returning short data. readChunkSize consumes
 * the line terminator, so the caller is left positioned at the chunk data.
 */
package com.http.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities for reading streams
 */

public class StreamUtils
{
    public static String readHeaders(InputStream is) throws IOException
    {
        StringBuilder sb = new StringBuilder();

        do
        {
            int r = is.read();

            if (r == -1)
            {
                break;
            }

            sb.append((char) r);

            // Checked after every byte, so reading stops right after the blank line and no body
            // byte is taken. Both CRLF and bare LF endings end the block, and on EOF the partial
            // text is returned.
            if (sb.indexOf("\r\n\r\n") != -1 || sb.indexOf("\n\n") != -1)
            {
                break;
            }
        } while (true);

        return sb.toString();
    }

    public static String readString(InputStream s, int length) throws IOException
    {
        byte[] bb = new byte[length];
        bb = readBytes(s, length);
        // Decodes with the platform default charset; length counts bytes, so multi-byte text can
        // yield fewer characters.
        return new String(bb, 0, length);
    }

    public static void readFully(InputStream stream, byte[] b, int offset, int length) throws IOException
    {
        while (true)
        {
            int n;

            // read may return fewer bytes than asked for, so offset and length move forward until
            // the whole range is filled.
            n = stream.read(b, offset, length);

            if (n < 0)
            {
                throw new IOException("EOF");
            }

            offset += n;
            length -= n;

            if (length <= 0)
            {
                break;
            }
        }
    }

    public static int readChunkSize(InputStream is) throws IOException
    {
        int read;

        String s = "";
        try
        {
            do
            {
                int r = is.read();
                if (r == -1)
                {
                    throw new IOException("EOF");
                }

                char c = (char) r;
                s += c;

                // Empty chunk size marker, skip it
                if (s.equals("\r\n"))
                {
                    s = "";
                }

                // A zero-size line marks the last chunk, so the two bytes after it, taken as the
                // closing CRLF, are consumed here. The loop then ends on the CRLF already in s,
                // and "0" parses to 0.
                if (s.equals("0\r\n"))
                {
                    readString(is, "\r\n".length());
                }
            } while (s.indexOf("\r\n") == -1);

            s = s.trim();
            if (s.equals(""))
            {
                return 0;
            }

            // Strip chunk extensions
            int lim = s.indexOf(";");
            if (lim != -1)
            {
                s = s.substring(0, lim).trim();
            }
            // Example: "1a;name=x\r\n" is trimmed to "1a;name=x", cut at ';' to "1a", and parsed
            // as hex, giving 26.
            read = Integer.parseInt(s, 16);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Bad chunk size: " + s);
        }

        return read;
    }

    public static byte[] readBytes(InputStream stream, int length) throws IOException
    {
        int bufferSize = 8 * 1024;
        byte[] ret = new byte[length];

        // Reads in slices of at most 8 KiB, and each new slice is sized to the bytes still
        // missing, so no read takes bytes past length.
        if (bufferSize > length)
        {
            bufferSize = length;
        }

        byte[] buf = new byte[bufferSize];
        boolean readAll = false;
        int read = 0;

        int offs = 0;
        int total = 0;

        do
        {
            read = stream.read(buf, 0, buf.length);

            // End of stream before length bytes
            if (read == -1)
            {
                throw new IOException("EOF");
            }
            else
            {
                System.arraycopy(buf, 0, ret, offs, read);
                offs += read;
                total += read;
                if (total == length)
                {
                    readAll = true;
                }
                else
                {
                    bufferSize = length - total;
                    if (bufferSize > 8 * 1024)
                    {
                        bufferSize = 8 * 1024;
                    }
                    buf = new byte[bufferSize];
                }
            }
        } while (!readAll);

        return ret;
    }
}
