/*
 * Callback that receives one log event: action, subject bytes, throwable and an extra object.
 */
package unnamed;

public interface LogSink {
	public abstract void log(String action, byte[] subject, Throwable throwable, Object extra);
}
