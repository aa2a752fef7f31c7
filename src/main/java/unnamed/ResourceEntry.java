/*
 * Data holder for one resource; TimerRegistry keys its timers by recordId.
 */
package unnamed;

public final class ResourceEntry
{
	public short kind;
	public long recordId;
	public boolean enabled;
	public boolean visible;
	public String label;
	public Message[] items;
	public Record[] entries;
}
