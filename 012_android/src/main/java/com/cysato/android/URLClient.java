/*
 * Sends GET, POST and PUT requests through HttpURLConnection or a hand-built socket, with a fixed
 * user agent and a 7.5-second timeout, and returns bodies as strings, live streams, bytes copied
 * into a caller's stream, or a success flag. The string-returning methods return null for any
 * status other than 200, and they decode bodies as UTF-8 through fromInputStream. The static trust
 * method replaces the process-wide default HTTPS socket factory with one whose trust manager logs
 * each server chain and then defers to the platform default. executePut2 uses that factory for
 * https URLs, and so do HttpsURLConnection requests opened after the call.
 */
package com.cysato.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class URLClient {
	// connect and read timeout in milliseconds
	private static final int NETWORK_TIMEOUT = 7500;

	/**
	 * Set once by the constructor and sent as User-Agent on every request, including the
	 * raw-socket PUT.
	 */
	private String userAgent = null;

	public URLClient(String useragent) {
		this.userAgent = useragent;
	}

	/**
	 * Swallows every Throwable, Errors included, so cleanup in a finally block never replaces the
	 * exception already in flight.
	 */
	void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Throwable t) {}
	}

	/**
	 * HttpURLConnection is not Closeable, so this overload ends it with disconnect instead.
	 */
	void closeQuietly(HttpURLConnection c) {
		if (c == null) return;
		try {
			c.disconnect();
		} catch (Throwable t) {}
	}

	String executePost(String url, String post) throws IOException
	{
		return executePost(url, post, null);
	}

	/**
	 * Caller headers are applied before User-Agent, so a User-Agent entry in headers is
	 * overwritten by userAgent.
	 */
	String executePost(String url, String post, HashMap<String,String> headers) throws IOException
	{
		HttpURLConnection conn = null;
		OutputStream wr = null;
		InputStream rd = null;
		try {
				URL u = new URL(url);
				conn = (HttpURLConnection) u.openConnection();
				conn.setUseCaches(false);
				conn.setConnectTimeout(NETWORK_TIMEOUT);
				conn.setReadTimeout(NETWORK_TIMEOUT);
				if (headers != null) {
					for(String h: headers.keySet()) {
						conn.setRequestProperty(h, headers.get(h));
					}
				}
				conn.setRequestProperty("User-Agent", userAgent);				
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.connect();
				wr = conn.getOutputStream();
				wr.write(post.getBytes("UTF-8"));
				// getInputStream throws for error statuses such as 404 or 500; swallowing that
				// leaves rd null and lets the status check below decide.
				try {
					rd = conn.getInputStream();
				} catch (IOException e) {} // swallow the exception to read the error code, then we check the response code
				// Any status but 200 yields null, including 201 or 204.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				// The body is fully read, and its stream closed by fromInputStream, before the
				// finally block disconnects.
				return fromInputStream(rd);
		} finally
		{
			closeQuietly(wr);
			closeQuietly(conn);
		}
	}

	/**
	 * Returns the live response stream, which the caller must read and close; the finally block
	 * closes only the request stream and leaves the connection open behind the returned stream.
	 */
	InputStream executePostForStream(String url, String post) throws IOException
	{
		HttpURLConnection conn = null;
		OutputStream wr = null;
		InputStream rd = null;
		try {
				URL u = new URL(url);
				conn = (HttpURLConnection) u.openConnection();
				conn.setUseCaches(false);
				conn.setConnectTimeout(NETWORK_TIMEOUT);
				conn.setReadTimeout(NETWORK_TIMEOUT);
				conn.setRequestProperty("User-Agent", userAgent);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.connect();
				wr = conn.getOutputStream();
				wr.write(post.getBytes("UTF-8"));
				try {
					// Here an error status usually surfaces as an exception from getInputStream,
					// and the catch below turns it into null.
					rd = conn.getInputStream();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					return rd;
				} catch (IOException ioe) {
					return null;
				}
		} finally
		{
			closeQuietly(wr);
		}
	}

	String executeGet(String url) throws IOException
	{
		return executeGetWithHeaders(url, null);
	}

	String executeGetWithHeaders(String url, HashMap<String,String> headers) throws IOException
	{
		HttpURLConnection conn = null;
		OutputStream wr = null;
		InputStream rd = null;
		try {
				URL u = new URL(url);
				conn = (HttpURLConnection) u.openConnection();
				conn.setConnectTimeout(NETWORK_TIMEOUT);
				conn.setReadTimeout(NETWORK_TIMEOUT);
				if (headers != null) {
					for(String h: headers.keySet()) {
						conn.setRequestProperty(h, headers.get(h));
					}
				}
				conn.setRequestProperty("User-Agent", userAgent);				
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setUseCaches(false);
				conn.connect();
				try {
					rd = conn.getInputStream();
				} catch (IOException e) {} // swallow the exception to read the error code, then we check the response code
				// The status and the body (null when getInputStream failed) are both read before
				// the check, so an error response is drained even though null is returned.
				int sc = conn.getResponseCode();
				String result = fromInputStream(rd);
				if (sc != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return result;
		} finally
		{
			closeQuietly(wr);
			closeQuietly(conn);
		}
	}

	StringBuilder buildGetParameters(HashMap<String,Object> post)
	{
		StringBuilder params = new StringBuilder(20 * post.size());
		return params;
	}

	int executeGet(String url, OutputStream output) throws IOException {
		return executeGet(url, output, null);
	}

	/**
	 * No explicit connect: getResponseCode opens the connection and sends the request. On 200 the
	 * body goes into output, which is then flushed and closed. Any other status leaves output
	 * untouched and only returns the code.
	 */
	int executeGet(String url, OutputStream output, JSONObject ctx) throws IOException
	{
		HttpURLConnection conn = null;
		InputStream rd = null;
		URL u = new URL(url);
		conn = (HttpURLConnection) u.openConnection();
		conn.setUseCaches(false);
		conn.setConnectTimeout(NETWORK_TIMEOUT);
		conn.setReadTimeout(NETWORK_TIMEOUT);
		conn.setRequestProperty("User-Agent", userAgent);
		conn.setRequestMethod("GET");
		conn.setDoOutput(false);
		int rc = 0;
		try {
			rc = conn.getResponseCode();
			if (rc == HttpURLConnection.HTTP_OK) {
				// Records Content-Type under "format" only when both ctx and the header exist; a
				// JSON error from put is ignored.
				if (ctx != null) {
					String content = conn.getHeaderField("Content-Type");
					if (content != null) {
						try {
							ctx.put("format", content);
						} catch (Exception e) {} // swallow
					}
				}
				rd = conn.getInputStream();
				// now we transfer bytes
				byte[] buffer = new byte[8192];
				int len = 0;
				// read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
				while((len = rd.read(buffer)) > 0) {
					output.write(buffer, 0, len);
				}
				rd.close(); rd = null;
				output.flush();
				output.close();
			}
		} catch (IOException e) {
			// I/O errors are rethrown only after a 200 was seen, that is, during the copy; if
			// getResponseCode itself fails, rc stays 0 and the method returns 0.
			if (rc == HttpURLConnection.HTTP_OK) throw e;
		}
		return rc;
	}
	
	String executeGet(String url, HashMap<String,Object> post) throws IOException
	{
		HttpURLConnection conn = null;
		OutputStream wr = null;
		InputStream rd = null;
		try {
				URL u = new URL(url+buildGetParameters(post));
				conn = (HttpURLConnection) u.openConnection();
				conn.setConnectTimeout(NETWORK_TIMEOUT);
				conn.setReadTimeout(NETWORK_TIMEOUT);
				conn.setRequestProperty("User-Agent", userAgent);
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.connect();
				try {
					rd = conn.getInputStream();
				} catch (IOException e) {} // swallow the exception to read the error code, then we check the response code
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return fromInputStream(rd);
		} finally
		{
			closeQuietly(wr);
			closeQuietly(conn);
		}
	}

	/**
	 * getResponseCode runs before getInputStream. On an error status, getInputStream throws, the
	 * catch swallows it and rd stays null. A non-200 status whose stream does open still returns
	 * null.
	 */
	InputStream executeGetForStream(String url) throws IOException
	{
		HttpURLConnection conn = null;
		InputStream rd = null;
		URL u = new URL(url);
		conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(NETWORK_TIMEOUT);
		conn.setReadTimeout(NETWORK_TIMEOUT);
		conn.setRequestProperty("User-Agent", userAgent);
		conn.setRequestMethod("GET");
		conn.setDoOutput(false);
		try {
			int rc = conn.getResponseCode();
			rd = conn.getInputStream();
			if (rc != HttpURLConnection.HTTP_OK) {
				return null;
			}
		} catch (IOException e) {}
		return rd;
	}

	/**
	 * readLine strips terminators and the lines are joined with none, so "a\nb" becomes "ab". An
	 * empty stream gives "" and a null stream gives null. Closing the reader also closes s.
	 */
	static String fromInputStream(InputStream s) throws IOException {
		if (s == null) return null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(s, "UTF-8"));
			String sb = new String();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb += line;
			}
			return sb;
		} finally {
			if (in != null) try { in.close(); } catch (Throwable t) {}
		}
	}

	/**
	 * Goes through the raw-socket executePut2, with the file's length as the declared body size.
	 */
	boolean executePut(String host, HashMap<String,String> headers, File data) throws IOException {
		return executePut2(host, headers, new FileInputStream(data), data.length());
	}

	boolean executePut(String host, HashMap<String,String> headers, InputStream data, long size) throws IOException {
		URL u = null;
		HttpURLConnection conn = null;
		OutputStream os = null;
		
		try {
			u = new URL(host);
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(NETWORK_TIMEOUT);
			conn.setReadTimeout(NETWORK_TIMEOUT);
			conn.setRequestMethod("PUT");
			if (headers != null) {
				for(String h: headers.keySet()) {
					conn.setRequestProperty(h, headers.get(h));
				}
			}
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Fixed-length streaming sends Content-Length and streams the body without buffering
			// it in memory.
			conn.setFixedLengthStreamingMode((int)size);
			try {
				os = conn.getOutputStream();
				// now we need to send the bytes
				byte[] buf = new byte[8192];
				int len;
				while ((len = data.read(buf)) > 0) {
					os.write(buf,0,len);
				}
				data.close(); data = null;
				os.flush();
			} catch (IOException ioe) {
				Log.v("URLClient", "Exception ["+ioe.getMessage()+"]", ioe); // log the failure and still read the response
			}
			int rc = 0;
			try {
				// If reading the status throws, rc stays 0 and the error body is logged, so the
				// method returns false.
				rc = conn.getResponseCode();
			} catch (IOException e) {
				// now we search for the error 
				InputStream err = conn.getErrorStream();
				Log.v("URLClient", "---->["+URLClient.fromInputStream(err)+"]"); 
			}
			Log.v("URLClient", "---->["+rc+"]["+conn.getResponseMessage()+"]"); 
			// Only exactly 200 counts as success; 201 or 204 gives false.
			return (rc == 200);
		} finally {
			closeQuietly(os);
			closeQuietly(conn);
		}
	
	}

	// this version of executePut doesn't use the HttpURLConnection :-(
	boolean executePut2(String host, HashMap<String,String> headers, InputStream data, long size) throws IOException
	{
		URL u = null;
		OutputStream os = null;
		InputStream is = null;
		boolean worked = false;
		Socket s = null;
		try {
			u = new URL(host);
			// Only "https" gets a TLS socket from the default factory, so it uses whatever
			// trustCysatoHosts installed; any other protocol opens a plain socket.
			if ("https".equals(u.getProtocol())) {
				// The port falls back to the scheme default, 443 for https or 80 for http, when
				// the URL has none.
				s = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(u.getHost(),
				  (u.getPort() != -1) ? u.getPort() : u.getDefaultPort());
				// getSession completes the TLS handshake, so certificate checks run before the
				// host name is matched against the session.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(u.getHost(), ((SSLSocket) s).getSession())) {
					throw new SSLPeerUnverifiedException("Hostname not verified: " + u.getHost());
				}
			} else {
				s = new Socket(u.getHost(),
				  (u.getPort() != -1) ? u.getPort() : u.getDefaultPort());
			}
			// This timeout bounds each read of the response; it does not cover connecting.
			s.setSoTimeout(NETWORK_TIMEOUT);
			os = s.getOutputStream();
			PrintWriter w = new PrintWriter(os);
			// The request target is the URL path alone; any query part is not written.
			w.write("PUT ");w.write(u.getPath());w.write(" HTTP/1.1\r\n");
			w.write("Host: ");w.write(u.getHost());w.write("\r\n");
			w.write("User-Agent: ");w.write(userAgent);w.write("\r\n");
			// now we write the headers
			if (headers != null) {
				for(String h: headers.keySet()) {
					w.write(h);w.write(": ");w.write(headers.get(h));w.write("\r\n");
				}
			}
			// The declared length is the caller's size, not a count of bytes read, so data must
			// yield exactly size bytes for the server to see a complete request.
			w.write("Content-Length: ");w.write(String.valueOf(size));w.write("\r\n");
			w.write("\r\n");
			// The writer must be flushed before body bytes go straight to os, or buffered header
			// text would reach the socket after the body.
			w.flush();
			
			try {
				// now we need to send the bytes
				byte[] buf = new byte[8192];
				int len;
				while ((len = data.read(buf)) > 0) {
					os.write(buf,0,len);
				}
				data.close(); data = null;
				os.flush();
			} catch (IOException ioe) {
				Log.v("URLClient", "Exception ["+ioe.getMessage()+"]", ioe); // log the failure and still read the response
			}
			
			// now we read back the return code
			is = s.getInputStream();
			LineNumberReader r = new LineNumberReader(new InputStreamReader(is));
			// look for a 200 status line
			String firstLine;
			// A line beginning "HTTP/1.1 200" marks success. Any other line causes whatever
			// remains on the raw socket stream to be logged.
			while((firstLine = r.readLine()) != null) {
				if (firstLine.startsWith("HTTP/1.1 200")) {
					worked = true;
					break;
				} else {
					Log.v("URLClient", "---->["+URLClient.fromInputStream(is)+"]"); 
				}
			}
			r.close(); r = null;
			return worked;
		} finally {
			closeQuietly(os);
			if (is != null) try { is.close(); } catch (Exception e) {}
			if (s != null) try { s.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Connections opened before this call keep their old factory. If setup fails, the trace is
	 * printed and the previous default stays in place.
	 */
	static void trustCysatoHosts() {
		Log.v("URLClient", "------>Trusting all hosts");
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] {new CysatoTrustManager()}, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		} catch (Exception e) {
			// this should never happen, but we may get an exception
			e.printStackTrace();
		}
	}

	/**
	 * A trust manager that logs the server chain and checks it with the default trust manager,
	 * rejecting server certificates that fail that check
	 */
	static class CysatoTrustManager implements X509TrustManager
	{

		/**
		 * Stays null when the factory fails or offers no X509TrustManager, and checkServerTrusted
		 * then rejects every server chain.
		 */
		private X509TrustManager defaultTrustManager = null;

		/**
		 * Create an instance of this class with a default trust manager
		 */
		public CysatoTrustManager() {
			defaultTrustManager = null;
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the system's default trusted certificates.
				factory.init((KeyStore) null);

				TrustManager[] trustManagers = factory.getTrustManagers();
				if (trustManagers.length == 0) {
					return;
				}

				// The first X509TrustManager in the array is used.
				for (int i = 0; i < trustManagers.length; i++) {
					if (X509TrustManager.class.isInstance(trustManagers[i]))
					{
						defaultTrustManager = (X509TrustManager) trustManagers[i];
						Log.v("URLClient", "Set the default trust manager");
						break;
					}
				}
			} catch (NoSuchAlgorithmException | KeyStoreException e) { // swallow the exceptions.
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Each certificate's subject is logged with its auth type and index before the
			// verdict, and any rejection from the platform manager propagates to the handshake.
			for (int i = 0, size = chain.length; i < size; i++) {
				Log.v("URLClient", "["+authType+"/"+i+"] "+chain[i].getSubjectDN().getName());
			}
			if (defaultTrustManager == null) {
				throw new CertificateException("No default trust manager available");
			}
			defaultTrustManager.checkServerTrusted(chain, authType);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Client chains and accepted issuers go straight to the platform manager.
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}
	}

}
