package de.lanritro.integration.adapter;

import de.lanritro.Copyright;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public final class HttpURLConnectionFactory
{
	private HttpURLConnectionFactory()
	{
	}

	/**
	 * Opens a connection object for the URL without connecting; the request is made later by the
	 * caller.
	 */
	public static HttpURLConnection createConnection(String url) throws IOException
	{
		// The cast holds for http and https URLs; other schemes throw ClassCastException here.
		return (HttpURLConnection) new URL(url).openConnection();
	}
}
