package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The client's side of the HTTP exchange. Request payloads are queued by send and go out
 * together, concatenated into one POST body, when sendChunks is called; each such body is a
 * batch with its own id. The batches pass through the MessageQueue to the HttpEngine one at a
 * time, and every response body is read by a ResponseParser. The engine reports to the queue and
 * the queue to this session.
 */
public final class HttpSession
{
	/**
	 * The two request classes of send: ordinary requests, and the login path, whose payloads go
	 * ahead of every ordinary one already queued (a timed request made while logged out is
	 * queued before the login that it triggers).
	 */
	public static final short minVersion = 1;
	public static final short maxVersion = 2;
	
	public String url;
	
	private PageClient client;
	private HttpEngine engine;
	private MessageQueue queue;
	private NameValuePair[] headers;
	
	private Vector payloads;
	// How many payloads at the head of payloads are of the login class.
	private int loginCount;
	private short batchId;
	private Hashtable listeners;
	// Set once the response of the batch in flight was read to its end.
	private boolean responded;
	public int received;
	public int expected;
	
	public HttpSession(PageClient client)
	{
		this.client = client;
		this.headers = new NameValuePair[0];
		this.payloads = new Vector();
		this.listeners = new Hashtable();
		this.batchId = 1;
		this.engine = new HttpEngine();
		this.engine.requestHeaders = this.headers;
		this.queue = new MessageQueue(this, this.engine);
		this.engine.listener = this.queue;
	}
	
	/**
	 * Appends to the headers sent with every request.
	 */
	public final void setHeaders(NameValuePair[] more)
	{
		if (more != null)
		{
			NameValuePair[] all = new NameValuePair[headers.length + more.length];
			System.arraycopy(headers, 0, all, 0, headers.length);
			System.arraycopy(more, 0, all, headers.length, more.length);
			headers = all;
			engine.requestHeaders = all;
		}
	}
	
	/**
	 * Queues one request payload for the next sendChunks. With first it goes ahead of everything
	 * queued; otherwise a login-class payload goes after the login-class ones and before the
	 * ordinary ones, and an ordinary payload goes last. False when there is nothing to queue.
	 */
	public final synchronized boolean send(byte[] payload, boolean first, short mode)
	{
		if (payload == null || payload.length == 0) return false;
		if (first)
		{
			payloads.insertElementAt(payload, 0);
			if (mode == maxVersion) loginCount++;
		}
		else if (mode == maxVersion)
		{
			payloads.insertElementAt(payload, loginCount);
			loginCount++;
		}
		else payloads.addElement(payload);
		return true;
	}
	
	/**
	 * Sends every queued payload as one body and returns the id of that batch, or 0 when nothing
	 * was queued or the body could not be queued for sending.
	 */
	public final synchronized short sendChunks()
	{
		if (payloads.isEmpty()) return 0;
		short id = 0;
		try
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i < payloads.size(); i++)
			{
				byte[] payload = (byte[])payloads.elementAt(i);
				body.write(payload, 0, payload.length);
			}
			payloads.removeAllElements();
			loginCount = 0;
			if (queue.enqueue(batchId, body.toByteArray(), url))
			{
				id = batchId;
				if (++batchId == 0) ++batchId;
			}
		}
		catch (OutOfMemoryError e)
		{
			payloads.removeAllElements();
			loginCount = 0;
		}
		return id;
	}
	
	/**
	 * The id the next sendChunks will give its batch.
	 */
	public final short nextId()
	{
		return batchId;
	}
	
	/**
	 * The id of the batch being sent or answered, 0 when none is.
	 */
	public final short getState()
	{
		return queue.peekType();
	}
	
	/**
	 * True while a batch is being sent or answered on a connection that has not failed: false when
	 * idle (so the session timer may report an expiry) and once a failed connection has been
	 * closed, until reconnect opens a new one.
	 */
	public final boolean isOpen()
	{
		return !engine.closed && getState() != 0;
	}
	
	/**
	 * A closed connection is replaced by a new one, which takes over the batches still queued.
	 * With dropQueued, the payloads not yet sent by sendChunks are dropped as well.
	 */
	public final synchronized void reconnect(boolean dropQueued)
	{
		if (engine.closed)
		{
			engine = new HttpEngine();
			engine.requestHeaders = headers;
			engine.listener = queue;
			queue.processor = engine;
			if (dropQueued)
			{
				payloads.removeAllElements();
				loginCount = 0;
			}
		}
	}
	
	/**
	 * The listener is told once the response of batch id has been read, or the batch failed.
	 */
	public final void addListener(short id, ResponseListener listener)
	{
		listeners.put(new Short(id), listener);
	}
	
	/**
	 * Reads a whole response body. Also used for the bundled /offline_pages.res.
	 */
	public final void onResponse(CountingInputStream cis) throws IOException
	{
		cis.listener = this;
		boolean success = new ResponseParser(client, this).readResponses(cis);
		responded = true;
		notifyListener(getState(), success);
	}
	
	/**
	 * Progress codes of the engine: 1 start, 2 connecting, 3 sending, 4 receiving, 5 done. They
	 * are the client's timing events; at 5 a batch whose response was read is finished.
	 */
	public final void sendEvent(byte code)
	{
		client.onTimingEvent(code);
		if (code == 5 && responded)
		{
			responded = false;
			client.onRequestFinished(true);
		}
	}
	
	/**
	 * A failed batch: true has it sent again. Otherwise the connection is closed, and the client
	 * finishes the request (reconnecting) without resending the pending actions.
	 */
	public final boolean onError(byte code, Throwable error)
	{
		responded = false;
		boolean resend = client.handleConnectionError(code, error);
		if (!resend)
		{
			notifyListener(getState(), false);
			engine.close();
			client.onRequestFinished(false);
		}
		return resend;
	}
	
	/**
	 * Called by a CountingInputStream whose listener this session is, after every read: keeps how
	 * far the response has been read (received of expected bytes).
	 */
	public final void reportProgress(int position, int limit)
	{
		received = position;
		expected = limit;
	}
	
	/**
	 * The Content-Length of the last response, as the engine received it.
	 */
	public final String getResponseLength()
	{
		return engine.responseLength;
	}
	
	/**
	 * The Content-Type of the last response.
	 */
	public final String getContentType()
	{
		return engine.receivedContentType;
	}
	
	private void notifyListener(short id, boolean success)
	{
		ResponseListener listener = (ResponseListener)listeners.remove(new Short(id));
		if (listener != null) listener.onResponse(id, success);
	}
}
