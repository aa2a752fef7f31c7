package unnamed;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A single worker thread is started by the first enqueue into an idle queue. It ends when the
 * queue is empty. enqueue and the worker's check for an empty queue look at the worker under
 * the queue's lock.
 */
public final class MessageQueue implements Runnable
{
	private Vector queue;
	private Thread worker;
	private HttpSession listener;
	public HttpEngine processor;
	
	private boolean useAlias;
	private String alias;
	
	public MessageQueue(HttpSession listener, HttpEngine processor)
	{
		super();
		this.listener = listener;
		this.processor = processor;
		this.queue = new Vector();
		this.alias = null;
		this.useAlias = false;
	}
	
	public final synchronized boolean enqueue(short type, byte[] messageData, String url)
	{
		boolean addOk = false;
		try
		{
			this.queue.addElement(new QueueEntry(type, messageData, url));
			if(this.worker == null)
			{
				this.worker = new Thread(this);
				this.worker.start();
			}
			addOk = true;
		}
		catch(OutOfMemoryError oome)
		{
			// Ignore
		}
		return addOk;
	}
	
	public final void dispatchMessage(CountingInputStream messageData) throws IOException
	{
		this.listener.onResponse(messageData);
	}
	
	public final void dispatchCode(byte code)
	{
		this.listener.sendEvent(code);
	}
	
	public final void run()
	{
		QueueEntry entry;
		String url;
		// One SendResult is reused for every send.
		SendResult result = new SendResult();
		
		while(this.hasEntries())
		{
			entry = (QueueEntry)this.queue.firstElement();
			// While the processor is missing or closed, the entry stays queued and the worker
			// checks again every 100 ms.
			if(this.processor != null && !this.processor.closed)
			{
				url = entry.url;
				result.status = 0;
				result.error = null;
				this.processor.send(url, entry.messageData,
						(this.useAlias)? this.alias : null, result);
				// A result of 0 means success. A failed entry that onError wants resent stays at
				// the head and blocks every later message.
				if(result.status == 0
						|| !this.listener.onError(result.status, result.error))
				{
					// Remove the message if there is no error or the
					//  listener does not ask for it to be sent again.
					this.queue.removeElement(entry);
				}
			}
			else
			{
				MiscUtils.sleepMillis(100);
			}
		}
	}
	
	/**
	 * The worker is cleared in the same step as the queue is found empty, so an entry enqueued
	 * meanwhile is either sent by this worker or starts a new one.
	 */
	private synchronized boolean hasEntries()
	{
		if(this.queue.size() > 0)
		{
			return true;
		}
		this.worker = null;
		return false;
	}
	
	/**
	 * Returns 0 whenever no worker is running. The exception is caught because the queue can empty
	 * between the check and the read.
	 */
	public final short peekType()
	{
		short type = 0;
		if(this.worker != null)
		{
			if(!this.queue.isEmpty())
			{
				try
				{
					QueueEntry entry = (QueueEntry)this.queue.firstElement();
					type = entry.messageCode;
				}
				catch(NoSuchElementException nsee) {}
			}
		}
		return type;
	}
	
	public final void clear()
	{
		this.queue.removeAllElements();
	}
	
	private static final class QueueEntry
	{
		short messageCode;
		byte[] messageData;
		String url;
		
		QueueEntry(short code, byte[] data, String url)
		{
			super();
			this.messageCode = code;
			this.messageData = data;
			this.url = url;
		}
	}
}
