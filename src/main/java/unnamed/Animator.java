package unnamed;

/**
 * A task run by RenderHost every period milliseconds: each run calls filter.accept with the
 * number of periods elapsed since the last run (at least 1), and the task ends when accept
 * returns false or when it is cancelled. A paused task is skipped until resumed.
 */
public class Animator
{
	public IndexFilter filter;
	/** Milliseconds between runs; 0 runs it every frame. */
	public int period;
	/** Time of the last run, or of scheduling or resuming. */
	long lastRun;
	boolean paused;
	boolean cancelled;

	public Animator(IndexFilter filter, int period)
	{
		this.filter = filter;
		this.period = period;
		this.lastRun = System.currentTimeMillis();
	}

	public final synchronized void pause()
	{
		this.paused = true;
	}

	/**
	 * Runs again from now, so the time spent paused does not count as elapsed periods.
	 */
	public final synchronized void resume()
	{
		if (this.paused)
		{
			this.paused = false;
			this.lastRun = System.currentTimeMillis();
		}
	}

	/**
	 * The task will not run again; RenderHost drops it at its next update.
	 */
	public final synchronized void cancel()
	{
		this.cancelled = true;
	}

	/**
	 * Periods elapsed at time now, 0 when the task is not due (or is paused or cancelled). A
	 * period of 0 is due every frame.
	 */
	final synchronized int dueSteps(long now)
	{
		if (this.paused || this.cancelled)
			return 0;
		long elapsed = now - this.lastRun;
		if (this.period <= 0)
			return 1;
		int steps = (int) (elapsed / this.period);
		if (steps > 0)
			this.lastRun += (long) steps * this.period;
		return steps;
	}
}
