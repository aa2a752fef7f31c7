/*
 * Keeps one shared idle timer and a list of TooltipPredicate listeners. Each resetTimer call
 * records the current time in PageClient.lastInputTime and cancels the pending timer. With start
 * true it schedules a one-shot task that later passes timeoutMillis to every listener's onClose.
 * With start false it passes 0 at once and sets the timeout to 1500. Listeners whose onClose
 * returns false are dropped, and listener changes and notification share the manager's lock.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Provides a timer listener for idle periods.
 */
public final class IdleManager
{
	/**
	 * Delay for the next scheduled tick; it stays 0, so the first task runs without delay, until
	 * resetTimer(false) sets it to 1500.
	 */
	private int timeoutMillis;
	private Timer timer;
	
	private Vector listeners;
	
	private static IdleManager instance;
	
	public static IdleManager getInstance()
	{
		if(instance == null)
		{
			try
			{
				instance = new IdleManager();
			}
			catch(OutOfMemoryError oome)
			{
				throw new OutOfMemoryError("No memory to create idle manager");
			}
		}
		return instance;
	}
	
	public final synchronized void resetTimer(boolean start)
	{
		// Reset the idle timer
		PageClient.lastInputTime = System.currentTimeMillis();
		
		if(this.timer != null)
		{
			this.timer.cancel();
		}
		
		if(start)
		{
			// A fresh Timer is needed because a cancelled Timer cannot schedule further tasks.
			this.timer = new Timer();
			TimerTask idleTimerTask = new TimerTask()
			{
				private final IdleManager owner = IdleManager.this;
				
				public final void run()
				{
					IdleManager.tick(owner, IdleManager.getTimeoutMillis(owner));
				}
			};
			this.timer.schedule(idleTimerTask, this.timeoutMillis);
		}
		else
		{
			this.notifyListeners(0);
			this.timeoutMillis = 1500;
		}
	}
	
	public final synchronized void addListener(TooltipPredicate listener)
	{
		try
		{
			if(!this.listeners.contains(listener))
			{
				this.listeners.addElement(listener);
			}
		}
		catch(OutOfMemoryError oome)
		{
			// Just ignore the listener
		}
	}
	
	public final synchronized void removeListener(TooltipPredicate listener)
	{
		this.listeners.removeElement(listener);
	}
	
	public final void startTimer()
	{
		this.resetTimer(true);
	}
	
	public final synchronized void clearListeners()
	{
		this.listeners.removeAllElements();
	}
	
	private synchronized void notifyListeners(int timeoutMillis)
	{
		if(this.listeners.size() > 0)
		{
			TooltipPredicate listener;
			
			// By index, so that removing a listener does not skip the one after it.
			for(int i = 0; i < this.listeners.size(); i++)
			{
				listener = (TooltipPredicate)this.listeners.elementAt(i);
				if(!listener.onClose(timeoutMillis))
				{
					// Remove listeners that returned false from the list
					this.listeners.removeElementAt(i--);
				}
			}
		}
	}
	
	private IdleManager()
	{
		super();
		
		this.listeners = new Vector(4 + 2);
		
		this.startTimer();
	}
	
	public static int getTimeoutMillis(IdleManager owner) { return owner.timeoutMillis; }
	public static void tick(IdleManager owner, int timeoutMillis) { owner.notifyListeners(timeoutMillis); }
}
