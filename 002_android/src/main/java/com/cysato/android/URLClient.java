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
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class URLClient {
    private String userAgent;
    private HostnameVerifier hostnameVerifier;

    public URLClient(String userAgent) {
        this.userAgent = userAgent;
        final HostnameVerifier defHV = HttpsURLConnection.getDefaultHostnameVerifier();
        this.hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                Log.v("URLClient","=========>["+hostname+"]["+session+"]");
                if("uploads.example".equals(hostname)) return true;
                return defHV.verify(hostname, session);
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    void closeQuietly(Closeable c) {
        // closes a Closeable. Throws no exceptions.
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable r) {
        }
    }

    /**
     * Attempts to clean up gracefully.
     *
     * @param conn the connection to clean up.
     */
    void closeQuietly(HttpURLConnection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.disconnect();
        } catch (Throwable ignorable) {
        }
    }

    /**
     * Executes a POST request.
     *
     * @param url  the URL to request.
     * @param data the POST data as a String.
     * @return a String representing the data returned from the server, or null if the server did not respond with 200.
     * @throws IOException
     */
    String executePost(String url, String data) throws IOException {
        HttpURLConnection conn = null;
        OutputStream sbufs = null;
        InputStream errors = null;
        try {
            conn = (HttpURLConnection) (new URL(url).openConnection());
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.connect();
            sbufs = conn.getOutputStream();
            sbufs.write(data.getBytes("UTF-8"));
            // in theory we should only get these errors when the response is not valid.
            // and even then I'm not sure exactly when we would get one.
            // but we should still catch exceptions or we'll give bad writers heartburn.
            try {
                errors = conn.getInputStream();
            } catch (IOException ie) {
                // only happens when not received from server.
            }
            int code = conn.getResponseCode();
            if (code != 200) return null;
            // read the response body;
            if(errors == null) return null;
            return fromInputStream(errors);
        }
        finally {
            closeQuietly(sbufs);
            closeQuietly(conn);
        }
    }

    /**
     * Executes a POST request.
     *
     * @param url  the URL to request.
     * @param data the POST data as a String.
     * @return an InputStream for reading the data from, or null if the server did not respond with 200.
     * @throws IOException
     */
    InputStream executePostForStream(String url, String data) throws IOException {
        HttpURLConnection conn = null;
        OutputStream sbufs = null;
        InputStream code = null;
        try {
            conn = (HttpURLConnection) (new URL(url).openConnection());
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.connect();
            sbufs = conn.getOutputStream();
            sbufs.write(data.getBytes("UTF-8"));
            // in theory we should only get these errors when the response is not valid.
            // and even then I'm not sure exactly when we would get one.
            // but we should still catch exceptions or we'll give bad writers heartburn.
            try {
                code = conn.getInputStream();
                if (conn.getResponseCode() != 200) return null;
                return code;
            } catch (IOException ie) {
                return null;
            }
        }
        finally {
            closeQuietly(sbufs);
        }
    }

    /**
     * Executes a GET request.
     *
     * @param url the URL to request.
     * @return a String representing the data returned from the server, or null if the server did not respond with 200.
     * @throws IOException
     */
    String executeGet(String url) throws IOException {
        HttpURLConnection conn = null;
        OutputStream sbufs = null;
        InputStream errors = null;
        try {
            conn = (HttpURLConnection) (new URL(url).openConnection());
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();
            // in theory we should only get these errors when the response is not valid.
            // and even then I'm not sure exactly when we would get one.
            // but we should still catch exceptions or we'll give bad writers heartburn.
            try {
                errors = conn.getInputStream();
            } catch (IOException ie) {
                // only happens when not received from server.
            }
            int code = conn.getResponseCode();
            if (code != 200) return null;
            // read the response body;
            if(errors == null) return null;
            return fromInputStream(errors);
        }
        finally {
            closeQuietly(sbufs);
            closeQuietly(conn);
        }
    }

    StringBuilder buildGetParameters(HashMap<String,Object> params) {
        return new StringBuilder(20*params.size());
    }

    int executeGet(String url,OutputStream sbufs) throws IOException {
        return executeGet(url,sbufs,null);
    }

    int executeGet(String url,OutputStream sbufs,JSONObject md) throws IOException {
        HttpURLConnection conn = null;
        InputStream stream = null;
        int code = 0;
        conn = (HttpURLConnection) (new URL(url).openConnection());
        conn.setConnectTimeout(7500);
        conn.setReadTimeout(7500);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        // in theory we should only get these errors when the response is not valid.
        // and even then I'm not sure exactly when we would get one.
        // but we should still catch exceptions or we'll give bad writers heartburn.
        try {
            code = conn.getResponseCode();
            if(code == 200) {
                if(md != null) {
                    String contenttype = conn.getHeaderField("Content-Type");
                    if(contenttype != null) try { md.put("format",contenttype); } catch(Exception e) { /* this should NEVER happen. */ }
                }
                // we have content to pipe to the output, so pipe it!
                stream = conn.getInputStream();
                byte[] buf = new byte[8192];
                int r;
                while((r = stream.read(buf)) > 0) sbufs.write(buf,0,r);
                stream.close();
                sbufs.flush();
                sbufs.close();
            }
        } catch (IOException ie) {
            // a failure before the body is piped returns the last response code read (if any).
            if(code == 200) throw ie;
        } finally {
            closeQuietly(stream);
            closeQuietly(conn);
        }
        return code;
    }

    /**
     * Executes a GET request.
     *
     * @param url the URL to request.
     * @param paramsin the parameters to request.
     * @return a String representing the data returned from the server, or null if the server did not respond with 200.
     * @throws IOException
     */
    String executeGet(String url, HashMap<String,Object> paramsin) throws IOException {
        HttpURLConnection conn = null;
        OutputStream sbufs = null;
        InputStream errors = null;
        try {
            StringBuilder end = buildGetParameters(paramsin);
            conn = (HttpURLConnection) (new URL(url+end).openConnection());
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();
            // in theory we should only get these errors when the response is not valid.
            // and even then I'm not sure exactly when we would get one.
            // but we should still catch exceptions or we'll give bad writers heartburn.
            try {
                errors = conn.getInputStream();
            } catch (IOException ie) {
                // only happens when not received from server.
            }
            int code = conn.getResponseCode();
            if (code != 200) return null;
            // read the response body;
            if(errors == null) return null;
            return fromInputStream(errors);
        }
        finally {
            closeQuietly(sbufs);
            closeQuietly(conn);
        }
    }

    /**
     * Executes a GET request.
     *
     * @param url the URL to request.
     * @return an InputStream for reading the data from, or null if the server did not respond with 200.
     * @throws IOException
     */
    InputStream executeGetForStream(String url) throws IOException {
        HttpURLConnection conn = null;
        InputStream errors = null;
        conn = (HttpURLConnection) (new URL(url).openConnection());
        conn.setConnectTimeout(7500);
        conn.setReadTimeout(7500);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        // in theory we should only get these errors when the response is not valid.
        // and even then I'm not sure exactly when we would get one.
        // but we should still catch exceptions or we'll give bad writers heartburn.
        try {
            int code = conn.getResponseCode();
            errors = conn.getInputStream();
            if (code != 200) return null;
            return errors;
        } catch (IOException ie) {
            // only happens when not received from server.
            return null;
        }
    }

    /**
     * Converts an InputStream to a String.
     *
     * @param s the InputStream.
     * @return the String.
     * @throws IOException
     */
    static String fromInputStream(InputStream s) throws IOException {
        if(s == null) return null;
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(s, "UTF-8"));
            StringBuilder rv = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null)
                rv.append(line);
            return rv.toString();
        }
        finally {
            if(rd != null) try { rd.close(); } catch(Throwable x) { }        }
    }

    boolean executePut(String url, HashMap<String, String> headers, File file) throws IOException {
        return executePut2(url,headers,new FileInputStream(file),file.length());
    }

    boolean executePut(String url, HashMap<String, String> headers, InputStream in, long length) throws IOException {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(7500);
            conn.setReadTimeout(7500);
            conn.setRequestMethod("PUT");
            if (headers != null) {
                for (String header : headers.keySet()) {
                    conn.setRequestProperty(header, headers.get(header));
                }
            }
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode((int)length);
            try {
                os = conn.getOutputStream();
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
                in.close();
                os.flush();
            } catch (IOException ioe) {
                Log.v("URLClient", "Exception [" + ioe.getMessage() + "]", ioe);
            }
            int r = 0;
            try {
                r = conn.getResponseCode();
            }
            catch(IOException ioe) {
                Log.v("URLClient", "---->[" + fromInputStream(conn.getErrorStream()) + "]");
            }
            Log.v("URLClient","---->["+r+"]["+conn.getResponseMessage()+"]");
            return r == 200;
        }
        finally {
            closeQuietly(os);
            closeQuietly(conn);
        }
    }

    boolean executePut2(String url, HashMap<String, String> headers, InputStream in, long length) throws IOException {
        boolean rv = false;
        Socket s = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            URL u = new URL(url);
            if("https".equals(u.getProtocol())) {
                SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(u.getHost(), u.getPort() != -1?u.getPort():u.getDefaultPort());
                s = ssl;
                ssl.startHandshake();
                if(!this.hostnameVerifier.verify(u.getHost(), ssl.getSession())) {
                    throw new SSLPeerUnverifiedException("Hostname " + u.getHost() + " not verified");
                }
            }
            else {
                s = new Socket(u.getHost(), u.getPort() != -1?u.getPort():u.getDefaultPort());
            }
            s.setSoTimeout(7500);
            os = s.getOutputStream();
            PrintWriter pw = new PrintWriter(os);
            pw.write("PUT ");
            pw.write(u.getFile());
            pw.write(" HTTP/1.1\r\n");
            pw.write("Host: ");
            pw.write(u.getHost());
            pw.write("\r\n");
            pw.write("User-Agent: ");
            pw.write(this.userAgent);
            pw.write("\r\n");
            if (headers != null) {
                for (String header : headers.keySet()) {
                    pw.write(header);
                    pw.write(": ");
                    pw.write(headers.get(header));
                    pw.write("\r\n");
                }
            }
            pw.write("Content-Length: ");
            pw.write(String.valueOf(length));
            pw.write("\r\n");
            pw.write("\r\n");
            pw.flush();
            try {
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
                in.close();
                os.flush();
            } catch (IOException ioe) {
                Log.v("URLClient", "Exception [" + ioe.getMessage() + "]", ioe);
            }
            is = s.getInputStream();
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is));
            String line;
            while((line = lnr.readLine()) != null) {
                if(line.startsWith("HTTP/1.1 200")) {
                    rv = true;
                    break;
                }
                else Log.v("URLClient", "---->[" + fromInputStream(is) + "]");
            }
            lnr.close();
            return rv;
        }
        finally {
            closeQuietly(os);
            if(is != null) try { is.close(); } catch(Exception x) { }
            if(s != null) try { s.close(); } catch(Exception x) { }
        }
    }
}
