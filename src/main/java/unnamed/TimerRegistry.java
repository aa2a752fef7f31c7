/*
 * Keeps at most one delayed timer per ResourceEntry, keyed by its record id. schedule only stores
 * the entry; restartAll arms a one-shot Timer for each entry that is not running. When a timer
 * fires and the host has no pending record with that id, the entry and its listener go to the
 * host's dispatch. remove then drops the entry, or re-arms it if it repeats and force is false.
 * cancelAll stops every timer, asks the host to cancel each record and empties the table.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public final class TimerRegistry
{
	private Hashtable timers;
	private ConnectionHost host;
	
	public TimerRegistry(ConnectionHost host)
	{
		timers = new Hashtable(12);
		this.host = host;
	}
	
	public final void schedule(ResourceEntry entry, Component listener, long delay, boolean repeat)
	{
		Long key = new Long(entry.recordId);
		// A record id that is already registered keeps its first entry, and a delay of zero or
		// less is ignored.
		if ((!timers.containsKey(key)) && (delay > 0L))
		{
			TimerEntry item = new TimerEntry();
			item.entry = entry;
			item.listener = listener;
			item.delay = delay;
			item.repeat = repeat;
			timers.put(key, item);
		}
	}
	
	public final void cancelAll()
	{
		if (!timers.isEmpty())
		{
			stopAllTimers();
			Enumeration elements = timers.elements();
			while (elements.hasMoreElements()) host.cancelRecord(((TimerEntry)elements.nextElement()).entry.recordId);
			timers.clear();
		}
	}
	
	public final void restartAll()
	{
		Enumeration elements = timers.elements();
		while (elements.hasMoreElements()) startTimer((TimerEntry)elements.nextElement());
	}
	
	private void stopAllTimers()
	{
		Enumeration elements = timers.elements();
		while (elements.hasMoreElements()) stopTimer((TimerEntry)elements.nextElement());
	}
	
	public final void remove(long recordId, boolean force)
	{
		Long key = new Long(recordId);
		TimerEntry item = (TimerEntry)timers.get(key);
		// A repeating entry is only re-armed; startTimer skips it while its timer field is still
		// set, and run clears that field before dispatch.
		if ((force) || (item == null) || (!item.repeat)) timers.remove(key);
		else startTimer(item);
	}
	
	private void startTimer(TimerEntry item)
	{
		// The timer==null guard keeps restartAll from arming an entry twice. The delay is in
		// seconds, so 5 becomes 5000 ms.
		if ((item != null) && (item.timer == null) && (item.delay > 0L)) try
		{
			item.timer = new Timer();
			item.task = createTask(item);
			item.timer.schedule(item.task, item.delay * 1000L);
		}
		catch (OutOfMemoryError e)
		{
			// When memory runs out, the entry stays registered but unarmed, and the failure is
			// logged.
			item.timer = null;
			item.task = null;
			Logger.getInstance().log((byte)1, (short)1000, null, 39);
		}
	}
	
	private static void stopTimer(TimerEntry item)
	{
		if ((item != null) && (item.timer != null))
		{
			// Each entry owns its own Timer, so cancelling it ends that timer's thread.
			item.timer.cancel();
			item.timer = null;
			item.task = null;
		}
	}
	
	private TimerTask createTask(TimerEntry entryItem)
	{
		return new TimerTask()
		{
			private final TimerEntry item = entryItem;
		  
			public final void run()
			{
				// While the host still reports a pending record with this id, the firing does
				// nothing.
				if (!getHost(TimerRegistry.this).hasPendingRecord(item.entry.recordId))
				{
					// Cleared before dispatch so that startTimer can arm this entry again; the
					// fired timer is cancelled so that its thread ends.
					if (item.timer != null) item.timer.cancel();
					item.timer = null;
					item.task = null;
					getHost(TimerRegistry.this).dispatch(item.entry, item.listener);
				}
			}
		};
	}
	
	/**
	 * Static accessor that the anonymous TimerTask uses to reach the host.
	 */
	public static ConnectionHost getHost(TimerRegistry registry)
	{
		return registry.host;
	}
	
	private static final class TimerEntry
	{
		public ResourceEntry entry;
		public Component listener;
		public long delay;
		public boolean repeat;
		public Timer timer;
		public TimerTask task;
	}
}
