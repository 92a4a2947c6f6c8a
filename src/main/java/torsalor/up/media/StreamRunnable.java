/*
 * Answers one HTTP connection opened through StreamPlayer by sending the stream's bytes. run reads
 * one chunk of the request, and decodeHeader checks that it is a GET and collects its header
 * lines. run then sets Content-Length and Content-Range from the stream length and an optional
 * Range header, and calls sendResponse. sendResponse writes the status and headers and hands the
 * body to copyStream. Failures go through sendError, and every path ends with the socket closed.
 */
package torsalor.up.media;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import torsalor.noza.Storage;

public class StreamRunnable implements Runnable {

	private static final String HTTP_206 = "206 Partial Content";
	private static final String HTTP_200 = "200 OK";
	private static final String HTTP_400 = "400 Bad Request";
	private static final String HTTP_500 = "500 Internal Server Error";
	private static final String HTTP_416 = "416 Range not satisfiable";

	private final Context context;
	private final Socket socket;
	private final RandomAccessStream.StreamGetter streamGetter;
	private final Storage.OnLog logListener;

	public StreamRunnable(final Context context, final Socket socket, final RandomAccessStream.StreamGetter streamGetter, final Storage.OnLog logListener) {
		this.context = context;
		this.socket = socket;
		this.streamGetter = streamGetter;
		this.logListener = logListener;
	}

	@Override
	public void run() {
		try {
			final InputStream input = socket.getInputStream();
			if (input != null) {
				// Only the first read, at most 8192 bytes, is parsed as the request, so header
				// lines beyond it are not seen; the same buffer is reused later for copying the
				// body.
				final byte[] buf = new byte[8192];
				final int rlen = input.read(buf, 0, buf.length);
				// An empty read means the client closed without sending a request; the finally
				// block still closes the socket.
				if (rlen <= 0){
				} else {
					final ByteArrayInputStream headerStream = new ByteArrayInputStream(buf, 0, rlen);
					final BufferedReader reader = new BufferedReader(new InputStreamReader(headerStream));
					final Properties preHeaders = new Properties();
					if (decodeHeader(socket, reader, preHeaders)) {
						// Get the bytes to skip
						final String range = preHeaders.getProperty("range");
						// Process the request and return response
						final long streamLength = streamGetter.getLength();
						final Properties headers = new Properties();
						// Content-Length
						if (streamLength != -1) headers.put("Content-Length",String.valueOf(streamLength));
						headers.put("Accept-Ranges", "bytes");
						if (range == null) {
							sendResponse(socket, headers, streamGetter, 0, streamLength, buf);
						} else {
							if (!range.startsWith("bytes=")) {
								sendError(socket, HTTP_416, null);
							} else {
								long startFrom = 0;
								long endAt = -1;
								final String r = range.substring(6);
								final int minus = r.indexOf('-');
								// Example: "bytes=100-" sets startFrom to 100, then parsing the
								// empty end throws, so endAt stays -1 and later becomes the last
								// byte. A suffix form such as "-500" has minus at 0, skips
								// parsing, and is served from byte 0 to the end.
								if (minus > 0) {
									try {
										startFrom = Long.parseLong(r.substring(0, minus));
										endAt = Long.parseLong(r.substring(minus + 1));
									} catch (final NumberFormatException e) {}
								}
								// With an unknown length of -1, startFrom is never below it, so
								// any range request gets 416.
								if (startFrom >= streamLength) {
									sendError(socket, HTTP_416, null);
								} else {
									if (endAt < 0) endAt = streamLength - 1;
									// Example: bytes=0-999 of a 5000-byte stream gives sendCount
									// 1000 and Content-Range "bytes 0-999/5000".
									long sendCount = endAt - startFrom + 1;
									if (sendCount < 0) sendCount = 0;
									headers.put("Content-Length", "" + sendCount);
									final String rangeSpec = "bytes " + startFrom + "-" + endAt + "/" + streamLength;
									headers.put("Content-Range", rangeSpec);
									sendResponse(socket, headers, streamGetter, startFrom, sendCount, buf);
								}
							}
						}
						input.close();
					}
				}
			}
		} catch (final Exception e) {
			logListener.run(context, Storage.OnLog.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
			sendError(socket, HTTP_500, "SERVER INTERNAL ERROR: IOException: "+e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Decodes the sent headers and loads the data into Key/value pairs
	 */
	private boolean decodeHeader(final Socket socket, final BufferedReader in, final Properties preHeaders) {
		try {
			// Read the request line
			String inLine = in.readLine();
			// A null first line means an empty request; nothing is written here and run closes the
			// socket.
			if (inLine == null) return false;
			final StringTokenizer st = new StringTokenizer(inLine);
			if (!st.hasMoreTokens()) {
				sendError(socket, HTTP_400, "Syntax error");
				return false;
			}
			final String method = st.nextToken();
			// Non-GET methods get no response: false is returned and run simply closes the socket.
			if (!method.equals("GET") ) return false;
			if (!st.hasMoreTokens()) {
				sendError(socket, HTTP_400, "Missing URI");
				return false;
			}
			// Reading stops at the end of the buffered chunk, not at the blank line. Lines without
			// a colon, including the blank separator, are skipped. Names are lowercased so run can
			// look up "range" whatever casing the client used.
			while (true) {
				inLine = in.readLine();
				if(inLine == null) break;
				final int p = inLine.indexOf(':');
				if (p >= 0) preHeaders.put(inLine.substring(0, p).trim().toLowerCase(), inLine.substring(p + 1).trim());
			}
		} catch (final Exception e) {
			sendError(socket, HTTP_500, "SERVER INTERNAL ERROR: IOException: "+e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Sends an error message as a HTTP response and closes the socket.
	 */
	private void sendError(final Socket socket, final String status, final String msg){
		try {
			final OutputStream out = socket.getOutputStream();
			final PrintWriter pw = new PrintWriter(out);
			// With HTTP/1.0 and no Content-Length, the client reads the message until the
			// connection closes.
			final String retLine = "HTTP/1.0 " + status + " \r\n";
			pw.print(retLine);
			final String contentType = "Content-Type: text/plain\r\n";
			pw.print(contentType);
			pw.print("\r\n");
			pw.flush();
			pw.print(msg);
			pw.flush();
			out.flush();
			out.close();
		} catch (final IOException e) {
			logListener.run(context, Storage.OnLog.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
		} finally {
			try {
				socket.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Sends given response to the socket.
	 */
	private void sendResponse(final Socket socket, final Properties header, final RandomAccessStream.StreamGetter streamGetter, final long startFrom, final long sendCount, final byte[] buf){
		try {
			final OutputStream out = socket.getOutputStream();
			final PrintWriter pw = new PrintWriter(out);
			// A request answered with a range is sent as 206; otherwise 200.
			String status = header != null && header.containsKey("Content-Range") ? HTTP_206 : HTTP_200;
			final String retLine = "HTTP/1.0 " + status + " \r\n";
			pw.print(retLine);
			if (streamGetter.getMimeType() != null) {
				final String contentType = "Content-Type: " + streamGetter.getMimeType() + "\r\n";
				pw.print(contentType);
			}
			if (header != null) {
				// Properties is a hash table, so the header lines come out in no fixed order.
				final Enumeration<?> e = header.keys();
				while (e.hasMoreElements()) {
					final String key = (String) e.nextElement();
					final String value = header.getProperty(key);
					final String headerLine = key + ": " + value + "\r\n";
					pw.print(headerLine);
				}
			}
			pw.print("\r\n");
			pw.flush();
			// PrintWriter swallows IOExceptions, so checkError is the only sign of a failed header
			// write; in that case the body is skipped.
			if (pw.checkError()) {
				logListener.run(context, Storage.OnLog.LOG_TYPE_EXCEPTION, "Error print hearder.");
			} else {
				copyStream(streamGetter, out, buf, startFrom, sendCount);				
				out.flush();
				out.close();
			}
		} catch (final IOException e) {
			logListener.run(context, Storage.OnLog.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
		} finally {
			try {
				socket.close();
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Opens the stream at startFrom and copies up to maxSize bytes through tmpBuf; a negative
	 * maxSize copies until the end of the stream. A read error ends the copy silently, and the
	 * stream is closed in either case.
	 */
	private void copyStream(final RandomAccessStream.StreamGetter streamGetter, final OutputStream out, final byte[] tmpBuf, final long startFrom, final long maxSize) {
		final RandomAccessStream stream = streamGetter.get(startFrom);
	    if (stream != null) {
	        try {
	            final long dataLen = maxSize;
	            long dataRemaining = dataLen;
				int read = 0;
	            // A negative maxSize means the length is unknown: copy until end of stream.
	            while (dataLen < 0 || dataRemaining > 0) {
	                // Each read asks for at most the remaining count: with 20000 bytes left and an
	                // 8192-byte buffer, the reads request 8192, 8192, then 3616.
	                read = stream.read(tmpBuf, 0, dataLen < 0 ? tmpBuf.length : (int) Math.min(dataRemaining, tmpBuf.length));
	                if (read >= 0) {
	                    out.write(tmpBuf, 0, read);
	                    dataRemaining -= read;
	                } else
	                    break;
	            }
	        } catch (final Exception e) {
	        	
	        }
	        stream.close();
	        return;
	    }
	    logListener.run(context, Storage.OnLog.LOG_TYPE_EXCEPTION, "Stream is null.");
	}
}
