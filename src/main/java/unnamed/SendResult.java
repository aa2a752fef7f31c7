package unnamed;

/**
 * Outcome of one HttpEngine.send: status 0 on success, otherwise the failing stage's code, with
 * the error that caused it.
 */
public final class SendResult
{
	public byte status;
	public Throwable error;
}
