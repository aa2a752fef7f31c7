/*
 * Sends one HTTP POST at a time and hands the response body to a listener. A call to send takes
 * the lock and closes the connection kept from the last request. It then opens a new connection,
 * writes the message, checks the response code and content type, and passes the body on. Failures
 * are recorded in the caller's SendResult as a status code and an error, not thrown. The lock is
 * held from the start of send until releaseStreams runs in finishRequest, so close() can tell
 * whether a request is in flight and, if so, tears down on another thread.
 */
package unnamed;

import com.velteto.client.Client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpEngine {

	/**
	 * Every constructor writes the resolved content type here, so it holds the value of the most
	 * recently built engine.
	 */
	public static String defaultContentType;

	public static void releaseStreamsOf(HttpEngine httpEngine) {
		httpEngine.releaseStreams();
	}

	public static void closeConnectionsOf(HttpEngine httpEngine) {
		httpEngine.closeConnections();
	}

	/**
	 * True while a send holds the lock, from awaitAndRelease until releaseStreams releases it.
	 */
	public final boolean isBusy() {
		return this.lock.locked;
	}

	private String contentType;

	public NameValuePair[] requestHeaders;

	private Mutex lock;

	private HttpConnection connection;

	/**
	 * Connection of the finished request, left open until the next send or close() closes it.
	 */
	private HttpConnection closingConnection;

	private InputStream inputStream;

	private OutputStream outputStream;

	public boolean closed;

	/**
	 * Incremented once per send that reaches the open step, even if the open then fails.
	 */
	public int connectionCount;

	private Thread worker;

	public MessageQueue listener;

	/**
	 * Fixed at text/plain; checkContentType also lets application/octet-stream through.
	 */
	private String expectedContentType;

	/**
	 * Starts as N/A; send replaces it with the received length as text, which is -1 when the
	 * server gave none.
	 */
	public String responseLength;

	public String receivedContentType;

	public HttpEngine() {
		this.responseLength = "N/A";
		this.receivedContentType = "N/A";
		this.lock = new Mutex();
		this.expectedContentType = "text/plain";
		// The content type comes from the Client-HTTPContentType app property and falls back to
		// multipart/form-data when that is empty.
		this.contentType = Client.getInstance().getAppProperty("Client-HTTPContentType");
		if (MiscUtils.isEmpty(this.contentType)) {
			this.contentType = "multipart/form-data";
		}
		defaultContentType = this.contentType;
		Client.getDeviceName();
	}

	/**
	 * Only the first call does anything. If a request holds the lock, the streams and connections
	 * are released on a new thread and this call returns at once; otherwise they are released on
	 * the calling thread.
	 */
	public final void close() {
		if (!this.closed) {
			this.closed = true;
			this.listener = null;
			if (isBusy()) {
				this.worker = new Thread(new Runnable() {

					private final HttpEngine engine = HttpEngine.this;

					public final void run() {
						HttpEngine.releaseStreamsOf(this.engine);
						HttpEngine.closeConnectionsOf(this.engine);
					}

				});

				this.worker.start();
			} else {
				releaseStreams();
				closeConnections();
			}
		}
	}

	/**
	 * On an engine closed mid-request the result is reset to status 0 with no error; otherwise the
	 * streams are released, which also frees the lock.
	 */
	private void finishRequest(SendResult result) {
		if (this.closed) {
			result.status = 0;
			result.error = null;
		} else {
			releaseStreams();
		}
	}

	/**
	 * Takes the lock before a request starts, then closes any connection left from the previous
	 * request. An interrupt is only printed, and the request goes on.
	 */
	private void awaitAndRelease() {
		try {
			this.lock.acquire();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		closeConnections();
	}

	/**
	 * Closes and drops both streams and ignores IOExceptions. It parks the live connection in
	 * closingConnection without closing it, then releases the lock.
	 */
	private void releaseStreams() {
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException ex) {
			}
			this.outputStream = null;
		}
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException ex) {
			}

			this.inputStream = null;
		}
		if (this.connection != null) {
			this.closingConnection = this.connection;
			this.connection = null;
		}
		System.gc();
		this.lock.release();
	}

	/**
	 * Closes the parked connection and, if it is a different object, the live one, swallowing any
	 * error, then clears both references.
	 */
	private void closeConnections() {
		if (this.closingConnection != null) {
			try {
				this.closingConnection.close();
			} catch (Throwable th) {
			}

		}
		if (this.connection != null && this.connection != this.closingConnection) {
			try {
				this.connection.close();
			} catch (Throwable th) {
			}
		}

		this.closingConnection = null;
		this.connection = null;
	}

	/**
	 * Throws when a Content-Type header is present and contains, case-insensitively, neither
	 * text/plain nor application/octet-stream; a missing header or a null connection passes. For
	 * example, Text/Plain; charset=utf-8 is lowercased and accepted.
	 */
	private void checkContentType(int length) throws IOException {
		if (this.connection != null) {
			String type;
			boolean check;
			if ((type = this.connection.getHeaderField("Content-Type")) != null) {
				if (type.toLowerCase().indexOf(this.expectedContentType) != -1) {
					check = false;
				} else {
					if (type.toLowerCase().indexOf("application/octet-stream") != -1) {
						check = false;
					} else {
						check = true;
					}
				}
				if (check) {
					System.out.println(new StringBuffer().append("HttpEngine (3): Recv wrong content type: ")
							.append(type).toString());
					String data = "";
					// The error text includes the body only for lengths 1 to 4096: a length of 0
					// gives None., and larger lengths or -1 leave the text empty; an unreadable
					// body gives Not printable data.
					if (length == 0) {
						data = "None.";
					} else if (length <= 4096) {
						try {
							data = MiscUtils.readUtf8String(new DataInputStream(this.inputStream), length, 4096);
						} catch (Throwable err) {
							data = "Not printable data.";
						}
					}
					throw new IOException(new StringBuffer().append("Wrong HTTP content type: ").append(type)
							.append(" is not ").append(this.expectedContentType).append("\r\nLen: ").append(length).append("\r\nData:\r\n").append(data).toString());
				}
			}
		}
	}

	/**
	 * Runs three stages, each entered only while result.status is still 0: open and set headers,
	 * write the body, then read. Status 1 is a SecurityException on open and 2 another open
	 * failure or a ConnectionNotFoundException on write. Status 3 is a write failure, 5 a non-200
	 * response, 4 a read failure before the body is handed over and 6 a failure after.
	 */
	public final void send(String uri, byte[] message, String cookieValue, SendResult result) {
		if (this.closed) {
			new IllegalStateException(new StringBuffer().append("Can't execute HttpEngine.send(). The Http Engine [")
					.append(this.hashCode()).append("] is already in the closed state.").toString());
		}
		awaitAndRelease();
		try {
			PageClient.requestStartTime = System.currentTimeMillis();
			uri = SystemUtil.identity(uri);
			// Listener codes 1 to 4 are sent as each stage begins, and 5 when the request ends.
			this.listener.dispatchCode((byte) 1);
			System.out.println(new StringBuffer()
					.append("HttpEngine (1): openning iConnection to ").append(uri).toString());
			this.listener.dispatchCode((byte) 2);
			this.connectionCount++;
			// Mode 3 is Connector.READ_WRITE, needed to write the message and read the reply on
			// one connection.
			this.connection = ((HttpConnection) Connector.open(uri, 3));
			// requestHeaders may be null, in which case no caller headers are sent.
			for (int i = 0; this.requestHeaders != null && i < this.requestHeaders.length; i++) {
				this.connection.setRequestProperty(this.requestHeaders[i].name, this.requestHeaders[i].value);
			}
			this.connection.setRequestProperty("content-type", this.contentType);
			this.connection.setRequestProperty("Connection", "Keep-Alive");
			if (cookieValue != null) {
				System.out.println("Sending Cookie");
				this.connection.setRequestProperty("Cookie", cookieValue);
			}
			this.connection.setRequestMethod("POST");
		} catch (SecurityException ex) {
			result.error = ex;
			result.status = 1;
		} catch (Throwable err_) {
			result.error = err_;
			result.status = 2;
		}
		if (result.status == 0) {
			try {
				System.out
						.println(new StringBuffer().append("HttpEngine (2): sending ").append(message.length).append(" bytes using type: ")
								.append(this.contentType).toString());
				this.listener.dispatchCode((byte) 3);
				this.outputStream = this.connection.openOutputStream();
				this.outputStream.write(message);
				// The output side is closed and cleared right after writing, so releaseStreams
				// later has only the input side left.
				this.outputStream.close();
				this.outputStream = null;
			} catch (ConnectionNotFoundException err_) {
				result.error = err_;
				result.status = 2;
			} catch (Throwable err_) {
				result.error = err_;
				result.status = 3;
			}
		}
		boolean opened = false;
		if (result.status == 0) {
			try {
				this.listener.dispatchCode((byte) 4);
				this.inputStream = this.connection.openInputStream();
				int code;
				if ((code = this.connection.getResponseCode()) != 200) {
					System.out
							.println(new StringBuffer().append("HttpEngine (3): HTTP response code error: ").append(code).toString());
					throw new ErrorCodeException(new StringBuffer().append("HTTP response code: ").append(code).append(" ").append(this.connection.getResponseMessage()).toString(), code);
				}
				// getLength returns a long, -1 when unknown; the cast keeps -1.
				int length = (int) this.connection.getLength();
				this.responseLength = new StringBuffer().append("").append(length).toString();
				System.out.println(new StringBuffer()
						.append("HttpEngine (33): recv ").append(this.responseLength).append(" bytes").toString());
				this.receivedContentType = this.connection.getHeaderField("Content-Type");
				this.checkContentType(length);
				this.connection.getHeaderField("Set-Cookie");
				// Set just before the body goes to the listener, so a failure during the
				// listener's reading reports status 6 rather than 4.
				opened = true;
				this.listener.dispatchMessage(new CountingInputStream(this.inputStream, length));
			} catch (ErrorCodeException err_) {
				result.error = err_;
				result.status = 5;
			} catch (Throwable err_) {
				// Errors that arrive after close() are recorded without printing a trace.
				if (!this.closed) {
					err_.printStackTrace();
				}
				result.error = err_;
				result.status = opened ? (byte) 6 : 4;
			}
		}
		// close() sets listener to null, so the final notice goes out only while the engine is
		// still open.
		if (this.listener != null) {
			this.listener.dispatchCode((byte) 5);
		}
		this.finishRequest(result);
	}

}
