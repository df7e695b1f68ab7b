/*
 * Runs a small HTTP server on its own thread. run opens a ServerSocket on the constructor's port
 * and starts one HandleSocketThread per accepted connection. Each handler parses the request line,
 * the headers and a body sized by Content-Length. Then, while locking the server, it copies its
 * own state into the public fields, calls the subclass's getHttpRespond and reads back
 * responseHeader and responseBody. Finally it writes a 200 status line, the headers, a blank line
 * and the body. Subclasses should read the request fields and set the response fields only inside
 * getHttpRespond.
 */
package pl.com.rennemex.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

public abstract class ServerSocketHttp extends Thread {

	public static final int IP_PORT_DEFAULT = 8888;

	public static final String HTTP_METHOD_VOID = "";
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_HEAD = "HEAD";
	public static final String HTTP_METHOD_TRACE = "TRACE";
	public static final String HTTP_METHOD_OPTION = "OPTIONS";
	public static final String HTTP_METHOD_CONNECT = "CONNECT";
	public static final String HTTP_METHOD_PUT = "PUT";
	public static final String HTTP_METHOD_DELETE = "DELETE";

	/**
	 * Matched as an exact, case-sensitive line prefix, space included.
	 */
	public static final String HTTP_HD_CONTENT_LENGTH = "Content-Length: ";

	public final byte[] newLine = "\r\n".getBytes();
	public RequestMainLine requestMain;
	public ArrayList<HttpHeader> requestHeader;
	public ArrayList<HttpHeader> responseHeader;
	public ArrayList<HttpMessage> requestMessage;
	public byte[] responseBody;

	/**
	 * Stays null until run creates it, so getHttpServerSocket returns null before that.
	 */
	private ServerSocket httpServerSocket = null;

	final int httpServerPort;

	public ServerSocketHttp(int port) {
		httpServerPort = port;
	}

	public ServerSocket getHttpServerSocket() {
		return httpServerSocket;
	}

	@Override
	public void run() {
		super.run();
		Socket socket;
		try {
			httpServerSocket = new ServerSocket(httpServerPort);
			// The loop exits only through an IOException, for example when accept fails because
			// the socket was closed.
			while (true) {
				socket = httpServerSocket.accept();
				new HandleSocketThread(socket).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Override to handle server request.
	 */
	public abstract void getHttpRespond();

	public class HttpHeader {
		public final String header;

		public HttpHeader(String header) {
			this.header = header;
		}
	}

	public class HttpMessage {
		public final String message;

		public HttpMessage(String message) {
			this.message = message;
		}

		/**
		 * Splits on '&' and keeps the text after the first '=' of the last pair whose name
		 * matches. For "a=1&b=2&a=3", the key "a" gives "3". It returns null when nothing matches
		 * or message is null, and it does no URL decoding.
		 */
		public String getValue(String key) {
			String r = null;
			if (message != null) {
				String[] pairs = message.split("&");
				for (String pair : pairs) {
					if (pair.startsWith(key + "=")) {
						r = pair.substring(pair.indexOf("=") + 1);
					}
				}
			}
			return r;
		}
	}

	public class RequestMainLine {
		public final String method;
		public final String uri;
		public final String version;

		public RequestMainLine(String method, String uri, String version) {
			// The method is upper-cased so that it can be compared with the HTTP_METHOD_
			// constants.
			this.method = method.toUpperCase().trim();
			this.uri = uri.trim();
			this.version = version.trim();
		}
	}

	private class HandleSocketThread extends Thread {
		final Socket socket;
		/**
		 * Stays 0 without the header, and then no body is read.
		 */
		int contentLength = 0; // from HTTP Header
		BufferedReader bufferedReader;
		OutputStream responseStream;
		// This request's own state; the server's fields hold it only while getHttpRespond runs,
		// one request at a time.
		RequestMainLine requestMain;
		ArrayList<HttpHeader> requestHeader;
		ArrayList<HttpHeader> responseHeader;
		ArrayList<HttpMessage> requestMessage;
		byte[] responseBody;

		String line;

		HandleSocketThread(Socket socket) {
			this.socket = socket;
			requestMain = null;
			requestHeader = new ArrayList<HttpHeader>();
			responseHeader = new ArrayList<HttpHeader>();
			requestMessage = new ArrayList<HttpMessage>();
			responseBody = null;
		}

		@Override
		public void run() {
			super.run();
			try {
				bufferedReader = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));

				line = bufferedReader.readLine();

				// get request
				if (line != null) {
					StringTokenizer st = new StringTokenizer(line, " ");
					// A first line that is not exactly three space-separated tokens leaves
					// requestMain null, so no response is written and the socket is just closed.
					if (st.countTokens() == 3) {
						String method = st.nextToken();
						String uri = st.nextToken();
						String version = st.nextToken();
						requestMain = new RequestMainLine(method, uri, version);
						// read header
						while ((line = bufferedReader.readLine()) != null
								&& !line.equals("")) {
							if (line.startsWith(HTTP_HD_CONTENT_LENGTH)) {
								// A non-numeric value throws NumberFormatException, which the
								// catch below handles and then closes the socket without replying.
								contentLength = Integer.parseInt(line
										.substring(
												line.indexOf(':') + 1)
										.trim());
							}
							requestHeader.add(new HttpHeader(line));
						}
						if (contentLength > 0) {
							int character;
							StringBuilder message = new StringBuilder();
							// Counts decoded characters, not bytes, and stops at contentLength
							// characters or at end of stream.
							while ((character = bufferedReader.read()) != -1) {
								message.append((char) character);
								if (message.length() == contentLength) {
									break;
								}
							}
							requestMessage.add(new HttpMessage(message
									.toString()));
						}
					}
				}

				// send response
				if (requestMain != null) {
					// The lock makes getHttpRespond calls run one request at a time, since they
					// share the server's public fields.
					synchronized (ServerSocketHttp.this) {
						ServerSocketHttp.this.requestMain = requestMain;
						ServerSocketHttp.this.requestHeader = requestHeader;
						ServerSocketHttp.this.responseHeader = responseHeader;
						ServerSocketHttp.this.requestMessage = requestMessage;
						ServerSocketHttp.this.responseBody = responseBody;
						getHttpRespond();
						// Reads back whatever getHttpRespond set, including any list or array it
						// replaced.
						responseHeader = ServerSocketHttp.this.responseHeader;
						responseBody = ServerSocketHttp.this.responseBody;
					}
					responseStream = socket.getOutputStream();
					responseStream.write("HTTP/1.1 200 OK".getBytes());
					responseStream.write(newLine);
					// Header
					if (!responseHeader.isEmpty()) {
						for (HttpHeader h : responseHeader) {
							responseStream.write(h.header.getBytes());
							responseStream.write(newLine);
						}
					}
					responseStream.write(newLine);
					// Message Body
					if (responseBody != null) {
						responseStream.write(responseBody);
					}
					responseStream.flush();
				}

				// responseStream is null when no response was written.
				if (responseStream != null) {
					responseStream.close();
				}
				bufferedReader.close();
				socket.close();
			} catch (IOException | NumberFormatException e) {
				e.printStackTrace();
			} finally {
				try {
					// Runs even after an exception; closing a socket that is already closed has no
					// effect.
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
