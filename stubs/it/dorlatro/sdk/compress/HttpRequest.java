/*
 * Stand-in for the dorlatro tracking SDK (it.dorlatro.sdk.compress): HttpRequest, a GET of a tracking
 * URL that keeps the status code and body (status 0 when the request failed).
 */
package it.dorlatro.sdk.compress;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HttpRequest {

	private final String url;

	public int statusCode = 0;

	public String body = null;

	public HttpRequest(String url) {
		this.url = url;
	}

	public void execute() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				int code = connection.getResponseCode();
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				if (in != null) {
					try {
						body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					} finally {
						in.close();
					}
				}
				statusCode = code;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Prefs.log("Request failed: " + url + ": " + e);
		}
	}
}
