package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The frame and timer loop. While running, a thread calls the game screen's updateFrame once per
 * frame, which dispatches one queued input event and then calls update(); update runs every due
 * Animator. A CallbackTask that ends is completed: ready is true when it ran to its end and false
 * when it was cancelled. Also holds a set of string values (render options).
 */
public class RenderHost implements Runnable
{
	/** Milliseconds per frame. */
	public static final int FRAME_MILLIS = 20;

	private final Vector tasks = new Vector();
	private final Hashtable values = new Hashtable();
	private Thread thread;
	private boolean running;

	public RenderHost()
	{
	}

	/**
	 * Starts the frame thread; does nothing when it runs already.
	 */
	public final synchronized void start()
	{
		if (this.thread == null)
		{
			this.running = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	/**
	 * Stops the frame thread after its current frame; scheduled tasks are kept.
	 */
	public final synchronized void stop()
	{
		this.running = false;
		this.thread = null;
		notifyAll();
	}

	public final Animator schedule(IndexFilter filter, long period)
	{
		Animator task = new Animator(filter, (int) period);
		add(task);
		return task;
	}

	/**
	 * The queue's flush runs every frame from now on.
	 */
	public final Animator schedule(final CommandQueue queue)
	{
		return schedule(new IndexFilter()
		{
			public boolean accept(int steps)
			{
				return queue.flush();
			}
		}, 0L);
	}

	public final void addTask(CallbackTask task)
	{
		task.lastRun = System.currentTimeMillis();
		add(task);
	}

	private synchronized void add(Animator task)
	{
		this.tasks.addElement(task);
		notifyAll();
	}

	/**
	 * A null task is ignored. The task is dropped at the next update (a CallbackTask is then
	 * completed as not ready).
	 */
	public final void cancel(Animator task)
	{
		if (task != null)
		{
			task.cancel();
			synchronized (this)
			{
				notifyAll();
			}
		}
	}

	/**
	 * Runs every due task once, in scheduling order, and drops the tasks that ended.
	 */
	public final void update()
	{
		Animator[] current;
		synchronized (this)
		{
			current = new Animator[this.tasks.size()];
			this.tasks.copyInto(current);
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < current.length; i++)
		{
			Animator task = current[i];
			boolean ended = task.cancelled;
			if (!ended)
			{
				int steps = task.dueSteps(now);
				if (steps > 0)
				{
					try
					{
						ended = !task.filter.accept(steps);
					} catch (Throwable e)
					{
						e.printStackTrace();
						ended = true;
					}
				}
			}
			if (ended)
			{
				synchronized (this)
				{
					this.tasks.removeElement(task);
				}
				if (task instanceof CallbackTask)
				{
					CallbackTask callback = (CallbackTask) task;
					callback.ready = !task.cancelled;
					callback.complete();
				}
			}
		}
	}

	public final synchronized boolean hasValue(String key)
	{
		return this.values.containsKey(key);
	}

	public final synchronized void setValue(String key)
	{
		this.values.put(key, key);
	}

	public final synchronized void unsetValue(String key)
	{
		this.values.remove(key);
	}

	/**
	 * One frame: the game screen's updateFrame (events, then update()), or update() alone while
	 * there is no screen. Sleeps out the rest of the frame, or until something is scheduled when
	 * nothing is.
	 */
	public void run()
	{
		while (this.running)
		{
			long start = System.currentTimeMillis();
			try
			{
				UiManager ui = UiManager.getInstance();
				GameScreen screen = ui != null ? ui.gameScreen : null;
				if (screen != null)
					screen.updateFrame();
				else
					update();
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
			synchronized (this)
			{
				try
				{
					if (this.running && this.tasks.isEmpty())
						wait();
					else
					{
						long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
						if (rest > 0)
							wait(rest);
					}
				} catch (InterruptedException e)
				{
				}
			}
		}
	}
}
