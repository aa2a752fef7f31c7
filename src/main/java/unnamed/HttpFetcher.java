/*
 * Downloads the body of a URL over HTTP as a byte array, sending an optional cookie and rejecting
 * any status of 400 or more with an ErrorCodeException. The open connection is kept in a field so
 * that cancel, called from another thread, can close it. Cancel clears inProgress first, so the
 * failure this causes inside fetch returns null instead of being rethrown. Only one fetch per
 * instance can run at a time, and run wraps fetch and discards its errors so the class can serve
 * as a thread body.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {

	private String url;
	private String cookie;
	private LogSink listener;
	private HttpConnection connection;
	private boolean inProgress;
	
	public HttpFetcher(String urlValue, String cookieValue, LogSink handler) {
		this.url = urlValue;
		this.cookie = cookieValue;
		this.listener = handler;
		Thread downloadThread = new Thread(this); //Not used anywhere
	}
	
	/**
	 * Returns the body, or null when cancelled. Throws for an empty url, or when another fetch on
	 * this instance still holds a connection.
	 */
	public final byte[] fetch() throws Throwable {
		DataInputStream input = null;
		byte[] content = null;
		if (MiscUtils.isEmpty(this.url)) {
			throw new IllegalArgumentException(new StringBuffer().append("Url is empty: ").append(this.url).toString());
		}
		if (this.connection != null) {
			throw new IllegalStateException("Connection is already in progress");
		}
		this.inProgress = true;
		try {
			// Mode 3 is Connector.READ_WRITE.
			this.connection = (HttpConnection)Connector.open(this.url, 3);
			if (!MiscUtils.isEmpty(this.cookie)) {
				this.connection.setRequestProperty("Cookie", this.cookie);
			}
			// getResponseCode sends the request, so the cookie header has to be set before this
			// call.
			final int code = this.connection.getResponseCode();
			if (code >= 400) {
				throw new ErrorCodeException(this.connection.getResponseMessage(), code);
			}
			input = this.connection.openDataInputStream();
			// getLength gives -1 when the server sends no length, and readContent then reads until
			// the stream ends.
			content = readContent(input, this.connection.getLength());
		} catch (Throwable t) {
			content = null;
			// a cancelled download returns null instead of failing
			if (this.inProgress) {
				throw t;
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {}
			}
			if (this.connection != null) {
				try {
					this.connection.close();
				} catch (Throwable ex2) {}
				// Clearing the field lets the same instance fetch again.
				this.connection = null;
			}
			this.inProgress = false;
		}
		return content;
	}
	
	/**
	 * With a known length it reads exactly that many bytes, at most 1024 per read, and throws
	 * EOFException if the stream ends early. With a negative length it reads to the end of the
	 * stream. For example, length 2500 reads 1024, 1024 and then 452 when each read is full.
	 * Length 0 skips the loop and returns an empty array. The buffer's starting capacity is at
	 * most 8192.
	 */
	static byte[] readContent(DataInputStream input, long length) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream((length > 0 && length < 8192) ? (int)length : 8192);
		final byte[] chunk = new byte[1024];
		long remaining = length;
		while (length < 0 || remaining > 0) {
			final int toRead = (length < 0 || remaining > chunk.length) ? chunk.length : (int)remaining;
			final int n = input.read(chunk, 0, toRead);
			if (n < 0) {
				if (length >= 0) {
					throw new EOFException();
				}
				break;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	public final void run() {
		try {
			this.fetch();
		} catch (Throwable ex) {}
	}
	
	public final int hashCode() {
		return this.url.hashCode();
	}
	
	public final void cancel() {
		if (this.connection != null) {
			try {
				// Cleared before close, so the exception this raises in a blocked fetch makes it
				// return null.
				this.inProgress = false;
				this.connection.close();
			} catch (Throwable ex) {}
			this.connection = null;
		}
	}
}
