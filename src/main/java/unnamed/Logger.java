/*
 * Records log entries as binary records in an in-memory buffer. Once the buffer passes bufferSize,
 * and also on getData and close, the records are appended to an RmsStore. Each record holds the
 * current time, the entry type, a message code, an info string and an error code. Type 1 entries
 * can also be printed and shown as an alert. Each constructed Logger becomes the shared instance,
 * and a logSize of zero or less turns recording off.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class Logger {

	public boolean printAll;
	public boolean printErrors;
	public boolean alertOnError;
	private int logSize;
	private int bufferSize;
	public RmsStore store;
	private ByteArrayOutputStream buffer;
	private PrefixedDataWriter writer;
	private static Logger instance;
	
	/**
	 * Returns the most recently constructed Logger, or null before any has been made.
	 */
	public static Logger getInstance() {
		return instance;
	}
	
	public Logger(int logSize, boolean alertOn) {
		this.printAll = false;
		this.printErrors = true;
		this.bufferSize = 1024;
		Logger.instance = this;
		this.logSize = logSize;
		this.alertOnError = alertOn;
		// The buffer never exceeds the log size; logSize 500 gives bufferSize 500.
		if (this.logSize < this.bufferSize) {
			this.bufferSize = this.logSize;
		}
		this.buffer = new ByteArrayOutputStream(this.bufferSize);
		this.writer = new PrefixedDataWriter(this.buffer);
		if (!this.isEnabled() && this.store != null) {
			this.store.clearDataBlock();
		}
	}
	
	private boolean isEnabled() {
		return this.logSize > 0;
	}
	
	public final synchronized void reset() {
		this.buffer.reset();
		if (this.store != null) {
			this.store.clearDataBlock();
		}
	}
	
	public final synchronized void log(byte type, short messageType) {
		this.log(type, messageType, null, 0);
	}
	
	public final synchronized void log(byte type, short messageType, String messageInfo) {
		this.log(type, messageType, messageInfo, 0);
	}
	
	/**
	 * Writes only while enabled and not closed.
	 */
	public final synchronized void log(byte type, short messageType, String messageInfo, int errCode) {
		try {
			if (this.isEnabled() && this.writer != null) {
				this.writer.writeLong(System.currentTimeMillis());
				this.writer.writeByte(type);
				this.writer.writeShort(messageType);
				this.writer.writeString(messageInfo);
				this.writer.writeShort(errCode);
				// The flush follows the write, so the buffer can exceed bufferSize by one record
				// until it runs.
				if (this.buffer.size() > this.bufferSize) {
					this.flush();
				}
				if (this.printAll || (this.printErrors && type == 1)) {
					System.out.println(new StringBuffer().append("LOG:").append(describe(type, messageType, messageInfo, errCode)).toString());
				}
				if (this.alertOnError && type == 1) {
					UiManager.showAlert("Log Error Message", describe(type, messageType, messageInfo, errCode), 3);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Flushes first so the returned block includes the buffered records; gives null when there is
	 * no store.
	 */
	public final byte[] getData() {
		this.flush();
		if (this.store != null) {
			return this.store.readDataBlock();
		}
		return null;
	}
	
	public final void close() {
		this.flush();
		try {
			this.buffer.close();
		} catch (Throwable ex) {
		}
		try {
			this.writer.close();
			// With writer null, later log calls write nothing.
			this.writer = null;
		} catch (Throwable ex2) {
		}
	}
	
	/**
	 * With no store, or with logging off, the buffered bytes are discarded. If appendDataBlock
	 * throws, the reset is skipped and the records stay buffered.
	 */
	private synchronized void flush() {
		try {
			if (this.buffer.size() > 0) {
				if (this.logSize > 0 && this.store != null) {
					this.store.appendDataBlock(this.buffer.toByteArray(), this.logSize);
				}
				this.buffer.reset();
			}
		} catch (Throwable ex) {
		}
	}
	
	private static String describe(byte msgType, short msgCode, String msgInfo, int errCode) {
		String msgTypeDescription = null;
		// Types other than 0 to 3 are reported as "Unknown".
		switch (msgType) {
		case 1: {
			msgTypeDescription = "ERROR";
			break;
		}
		case 2: {
			msgTypeDescription = "Warning";
			break;
		}
		case 3: {
			msgTypeDescription = "Info";
			break;
		}
		case 0: {
			msgTypeDescription = "None";
			break;
		}
		default: {
			msgTypeDescription = "Unknown";
			break;
		}
		}
		return new StringBuffer().append("log type: ").append(msgTypeDescription).append(", msg type: ").append(msgCode).append(", msg info: ").append(msgInfo).append(", error code: ").append(errCode).toString();
	}
}
