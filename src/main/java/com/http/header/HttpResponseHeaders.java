/*
 * Parses a raw HTTP header block into a map keyed by lowercased header name and keeps the original
 * text for toString. Lookups ignore case and return an empty string for an absent header, which
 * hasBody and getContentLength treat as no body.
 */
package com.http.header;

import java.util.HashMap;

public class HttpResponseHeaders
{
	private String text = "";

	private String method = "";
	private String path = "";
	private String protocol = "";
	private int statusCode = 0;
	private String host = "";
	private String contentType = "";
	private String charset = "";

	HashMap<String, String> headers = new HashMap<>();

	private HttpResponseHeaders(String text)
	{
		this.text = text;
	}

	public static HttpResponseHeaders parse(String text)
	{
		HttpResponseHeaders head = new HttpResponseHeaders(text);
		head.parseHeaders();
		return head;
	}

	private void parseHeaders()
	{
		try {
			// Split into request line and headers
			String[] request = text.split("\r\n", 2);

			// Collect headers
			if (request.length > 1)
			{
				// The first line, the status line, is left out. If a header name repeats, only its
				// last value is kept.
				String[] headerLines = request[1].replace("\r\n\r\n", "").split("\r\n");
				for (int i = 0; i < headerLines.length; i++)
				{
					String[] lineSplit = headerLines[i].split(": ", 2);

					// Header names are case-insensitive; a line without the separator is skipped
					if (lineSplit.length == 2)
					{
						headers.put(lineSplit[0].toLowerCase(), lineSplit[1]);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public boolean hasBody()
	{
		int contentLength = 0;
		try
		{
			// A missing header gives an empty string, which fails to parse and leaves the length
			// at 0.
			contentLength = Integer.parseInt(getHeader("Content-Length"));
		}
		catch (NumberFormatException nfe)
		{
			// No content length
		}

		return contentLength > 0;
	}

	public int getContentLength()
	{
		if (!hasBody())
		{
			return 0;
		}

		return Integer.parseInt(getHeader("Content-Length"));
	}

	public String getHeader(String header)
	{
		if (! headers.containsKey(header.toLowerCase()))
		{
			return "";
		}

		String result = headers.get(header.toLowerCase());

		if (result != null)
		{
			return result;
		}

		return "";
	}

	@Override
	public String toString()
	{
		return text;
	}
}
