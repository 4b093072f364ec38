package com.torletro.dms.spark.http;

import com.torletro.MP4Reindex.MP4ReindexAPI;
import com.torletro.dms.spark.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A request read from an HTTPSocket, and the writer of its response. One object is reused for each
 * request on a connection; read() resets it.
 */
public class HTTPRequest
{
	private static final String TAG = "HTTPRequest";

	private String mMethod = "";
	private String mURI = "";
	private String mVersion = "";
	private ArrayList<HTTPHeader> mHeaders = new ArrayList<HTTPHeader>();
	private byte[] mContent = new byte[0];
	private HTTPSocket mSocket = null;

	public void setSocket(HTTPSocket socket)
	{
		mSocket = socket;
	}

	public HTTPSocket getSocket()
	{
		return mSocket;
	}

	/**
	 * Copies method, URI, headers, body and socket of another request.
	 */
	public void set(HTTPRequest httpReq)
	{
		mMethod = httpReq.mMethod;
		mURI = httpReq.mURI;
		mVersion = httpReq.mVersion;
		mHeaders = new ArrayList<HTTPHeader>(httpReq.mHeaders);
		mContent = httpReq.mContent;
		mSocket = httpReq.mSocket;
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				sb.append((char) c);
		}
		return (c == -1 && sb.length() == 0) ? null : sb.toString();
	}

	/**
	 * Reads the request line, the headers and a Content-Length body. False at the end of the
	 * connection, on a timeout or on a malformed request line.
	 */
	public boolean read()
	{
		mMethod = "";
		mURI = "";
		mVersion = "";
		mHeaders = new ArrayList<HTTPHeader>();
		mContent = new byte[0];
		try {
			InputStream in = mSocket.getInputStream();
			String line = readLine(in);
			while (line != null && line.length() == 0)
				line = readLine(in);
			if (line == null)
				return false;
			String[] parts = line.trim().split(" +");
			if (parts.length < 2)
				return false;
			mMethod = parts[0];
			mURI = parts[1];
			mVersion = (parts.length > 2) ? parts[2] : "HTTP/1.0";
			while ((line = readLine(in)) != null && line.length() > 0)
			{
				int idx = line.indexOf(':');
				if (idx > 0)
					mHeaders.add(new HTTPHeader(line.substring(0, idx).trim(), line.substring(idx + 1).trim()));
			}
			int length = 0;
			try {
				length = Integer.parseInt(getHeaderValue("Content-Length"));
			} catch (NumberFormatException e) {
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[64 * 1024];
			for (int n = 0, r; n < length; n += r)
			{
				r = in.read(buf, 0, Math.min(buf.length, length - n));
				if (r < 0)
					return false;
				body.write(buf, 0, r);
			}
			mContent = body.toByteArray();
		} catch (IOException e) {
			Logger.debug(TAG, "[read] " + e);
			return false;
		}
		return true;
	}

	/**
	 * The request target as sent, query included.
	 */
	public String getURI()
	{
		return mURI;
	}

	public boolean isGetRequest()
	{
		return mMethod.equalsIgnoreCase("GET");
	}

	public boolean isHeadRequest()
	{
		return mMethod.equalsIgnoreCase("HEAD");
	}

	public boolean isPostRequest()
	{
		return mMethod.equalsIgnoreCase("POST");
	}

	public boolean isSubscribeRequest()
	{
		return mMethod.equalsIgnoreCase("SUBSCRIBE");
	}

	public boolean isUnsubscribeRequest()
	{
		return mMethod.equalsIgnoreCase("UNSUBSCRIBE");
	}

	public boolean isSOAPAction()
	{
		return hasHeader("SOAPACTION");
	}

	/**
	 * HTTP/1.1 keeps the connection unless "Connection: close"; HTTP/1.0 only with keep-alive.
	 */
	public boolean isKeepAlive()
	{
		String connection = getHeaderValue("Connection");
		if (connection.equalsIgnoreCase("close"))
			return false;
		return connection.equalsIgnoreCase("keep-alive") || mVersion.equalsIgnoreCase("HTTP/1.1");
	}

	/**
	 * The value of a query parameter, "" when it is absent.
	 */
	public String getParameterValue(String name)
	{
		int idx = mURI.indexOf('?');
		if (idx < 0)
			return "";
		for (String param : mURI.substring(idx + 1).split("&"))
		{
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).equals(name))
				return param.substring(eq + 1);
		}
		return "";
	}

	/**
	 * Header names are matched ignoring case; null when absent.
	 */
	public HTTPHeader getHeader(String name)
	{
		for (HTTPHeader header : mHeaders)
		{
			if (header.getName().equalsIgnoreCase(name))
				return header;
		}
		return null;
	}

	public boolean hasHeader(String name)
	{
		return getHeader(name) != null;
	}

	/**
	 * "" when absent.
	 */
	public String getHeaderValue(String name)
	{
		HTTPHeader header = getHeader(name);
		return (header == null) ? "" : header.getValue();
	}

	public void setHeader(String name, String value)
	{
		HTTPHeader header = getHeader(name);
		if (header == null)
			mHeaders.add(new HTTPHeader(name, value));
		else
			header.setValue(value);
	}

	public String getContentFeatures()
	{
		return getHeaderValue("getcontentFeatures.dlna.org");
	}

	public String getTransferMode()
	{
		return getHeaderValue("transferMode.dlna.org");
	}

	public byte[] getContent()
	{
		return mContent;
	}

	public String getRemoteAddress()
	{
		Socket sock = (mSocket == null) ? null : mSocket.getSocket();
		return (sock == null || sock.getInetAddress() == null) ? "" : sock.getInetAddress().getHostAddress();
	}

	public int getRemotePort()
	{
		Socket sock = (mSocket == null) ? null : mSocket.getSocket();
		return (sock == null) ? 0 : sock.getPort();
	}

	/////////////////////////////////////////////////////
	// Response
	/////////////////////////////////////////////////////

	/**
	 * Writes the response. A "Range: bytes=" request for a 200 response with a body is answered
	 * with 206 and that part, or 416 when the range starts past the end; HEAD gets no body.
	 */
	public boolean post(HTTPResponse res)
	{
		InputStream in = res.getContentInputStream();
		MP4ReindexAPI reindex = null;
		try {
			int status = res.getStatusCode();
			long length = res.getContentLength();
			long start = 0;
			long end = length - 1;
			String range = getHeaderValue("Range").trim();
			boolean bStream = (in != null || res.getReindexFilePath() != null);
			if (status == 200 && length > 0 && range.startsWith("bytes="))
			{
				String[] bounds = range.substring(6).split("-", -1);
				try {
					if (bounds[0].trim().length() == 0) {
						start = Math.max(length - Long.parseLong(bounds[1].trim()), 0);
					} else {
						start = Long.parseLong(bounds[0].trim());
						if (bounds.length > 1 && bounds[1].trim().length() > 0)
							end = Math.min(Long.parseLong(bounds[1].trim()), length - 1);
					}
					status = (start < length && start <= end) ? 206 : 416;
				} catch (NumberFormatException e) {
					// An unreadable range is ignored and the whole body sent.
				}
			}

			StringBuilder head = new StringBuilder();
			head.append("HTTP/1.1 ").append(status).append(' ').append(HTTPResponse.getReasonPhrase(status)).append("\r\n");
			if (res.getContentType() != null)
				head.append("Content-Type: ").append(res.getContentType()).append("\r\n");
			if (status == 416) {
				head.append("Content-Range: bytes */").append(length).append("\r\n");
				start = 0;
				end = -1;
			} else if (status == 206) {
				head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
			}
			head.append("Content-Length: ").append(Math.max(end - start + 1, 0)).append("\r\n");
			if (bStream)
				head.append("Accept-Ranges: bytes\r\n");
			if (res.getContentFeatures() != null)
				head.append("contentFeatures.dlna.org: ").append(res.getContentFeatures()).append("\r\n");
			if (res.getTransferMode() != null)
				head.append("transferMode.dlna.org: ").append(res.getTransferMode()).append("\r\n");
			for (HTTPHeader header : res.getHeaders())
				head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
			if (!isKeepAlive())
				head.append("Connection: close\r\n");
			head.append("\r\n");

			OutputStream out = mSocket.getOutputStream();
			out.write(head.toString().getBytes("UTF-8"));
			if (!isHeadRequest() && end >= start)
			{
				long remain = end - start + 1;
				if (res.getReindexFilePath() != null) {
					reindex = new MP4ReindexAPI();
					if (!reindex.Init(res.getReindexFilePath()) || !reindex.Seek(start))
						throw new IOException("cannot reindex " + res.getReindexFilePath());
					byte[] buf = new byte[64 * 1024];
					while (remain > 0) {
						int n = reindex.Read(buf, (int) Math.min(buf.length, remain));
						if (n <= 0)
							throw new IOException("reindexed file ended early");
						out.write(buf, 0, n);
						remain -= n;
					}
				} else if (in != null) {
					for (long skipped = 0; skipped < start; ) {
						long n = in.skip(start - skipped);
						if (n <= 0)
							throw new IOException("cannot skip to " + start);
						skipped += n;
					}
					byte[] buf = new byte[64 * 1024];
					while (remain > 0) {
						int n = in.read(buf, 0, (int) Math.min(buf.length, remain));
						if (n < 0)
							throw new IOException("content ended early");
						out.write(buf, 0, n);
						remain -= n;
					}
				} else {
					out.write(res.getContent(), (int) start, (int) remain);
				}
			}
			out.flush();
		} catch (IOException e) {
			Logger.debug(TAG, "[post] " + e);
			return false;
		} finally {
			if (reindex != null)
				reindex.Release();
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	private boolean returnResponse(int statusCode)
	{
		HTTPResponse res = new HTTPResponse();
		res.setStatusCode(statusCode);
		return post(res);
	}

	public boolean returnBadRequest()
	{
		return returnResponse(400);
	}

	public boolean returnFileNotFound()
	{
		return returnResponse(404);
	}

	public boolean returnNotAcceptableError()
	{
		return returnResponse(406);
	}

	public boolean returnInternalServerError(String message)
	{
		HTTPResponse res = new HTTPResponse();
		res.setStatusCode(500);
		res.setContentType("text/plain; charset=\"utf-8\"");
		try {
			res.setContent(message.getBytes("UTF-8"));
		} catch (IOException e) {
		}
		return post(res);
	}
}
