package unnamed;

/**
 * A server-timed action in a Do Actions response: the action definition (ResourceEntry) with
 * this recordId fires by itself after delay seconds, and again every delay seconds if repeat.
 */
public final class TimedSample
{
	public long recordId;
	public int delay;
	public boolean repeat;
}
