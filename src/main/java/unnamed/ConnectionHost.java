package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends the user's actions to the server and applies what it answers. While a page is shown its
 * elements' action definitions (Component.events, one ResourceEntry per event kind) are kept
 * here. When an element fires an event that has a definition, one Record per definition record
 * is built, with the definition's Message templates filled in as children, and sent with
 * PageClient.sendActions as a Do Actions request. The answer (handleActions) changes elements
 * (Chunk) and arms server-timed actions (TimedSample) in the TimerRegistry.
 *
 * One Do Actions request of the user's is in flight at a time; events fired meanwhile are kept
 * pending and sent when it finishes.
 */
public final class ConnectionHost
{
	/** Event kinds. */
	public static final short EVENT_SELECT = 1;
	public static final short EVENT_CHANGE = 2;
	public static final short EVENT_BLUR = 3;
	public static final short EVENT_SHOW_MORE = 4;
	public static final short EVENT_SHOW_PREV = 5;
	public static final short EVENT_ITEM = 11;
	
	/** Message template types: the user state of element value (0: the source), a client param named by data; any other type sends data as it is. */
	public static final short MESSAGE_STATE = 1;
	public static final short MESSAGE_PARAM = 2;
	
	private static ConnectionHost instance;
	
	private PageClient client;
	private TimerRegistry timers;
	private Stage stage;
	// Component -> ResourceEntry[] of the registered page.
	private Hashtable definitions;
	// Actions built and not sent yet.
	private Vector pending;
	// Short batch id -> Batch sent and not answered yet.
	private Hashtable sent;
	// While requests are being sent: the ids of batches answered meanwhile.
	private int sending;
	private Vector answered;
	
	public ConnectionHost(PageClient client, UiManager manager)
	{
		this.client = client;
		this.timers = new TimerRegistry(this);
		this.definitions = new Hashtable();
		this.pending = new Vector();
		this.sent = new Hashtable();
		this.answered = new Vector();
		instance = this;
	}
	
	public static ConnectionHost getInstance()
	{
		return instance;
	}
	
	public final void stopConnection()
	{
		timers.cancelAll();
	}
	
	// ---------------------------------------------------------------- elements
	
	/**
	 * The stage becomes the page actions are sent for, and its definitions are kept, with those
	 * of its menu items (the overlays, which are not among its children).
	 */
	public final synchronized void register(Stage page)
	{
		stage = page;
		if (page.events != null) definitions.put(page, page.events);
		for (int i = 0; page.overlays != null && i < page.overlays.size(); i++)
		{
			Component item = (Component)page.overlays.elementAt(i);
			if (item.events != null) definitions.put(item, item.events);
		}
	}
	
	/**
	 * Keeps the definitions of these elements and of everything they contain.
	 */
	public final synchronized void register(Component[] elements)
	{
		for (int i = 0; elements != null && i < elements.length; i++)
		{
			Component element = elements[i];
			if (element == null) continue;
			if (element.events != null) definitions.put(element, element.events);
			if (element instanceof ComponentContainer) register(((ComponentContainer)element).getChildren());
		}
	}
	
	/**
	 * The page's definitions and timers are dropped; actions already built stay pending until
	 * flush.
	 */
	public final void unregister(Stage page)
	{
		synchronized (this)
		{
			if (stage != page) return;
			definitions.clear();
		}
		timers.cancelAll();
	}
	
	/**
	 * Sends the pending actions now.
	 */
	public final void flush()
	{
		requestActions(null, false);
	}
	
	/**
	 * True when the element has an enabled action for this event kind, registered or not (a list
	 * asks while it is laid out, before its page registers).
	 */
	public final boolean isAllowed(Component element, short kind)
	{
		for (int i = 0; element.events != null && i < element.events.length; i++)
		{
			if (element.events[i].kind == kind) return element.events[i].enabled;
		}
		return false;
	}
	
	public final void notifyChanged(Component element)
	{
		notifyEvent(element, EVENT_CHANGE);
	}
	
	public final void notifyEvent(Component element, short kind)
	{
		fire(element, findEntry(element, kind), false);
	}
	
	/**
	 * Asks for the next page of a list: true when the request went out, false when the list has
	 * no such action or one is still on its way.
	 */
	public final boolean tryLock(Component element)
	{
		return lock(element, EVENT_SHOW_MORE);
	}
	
	public final boolean tryLockReverse(Component element)
	{
		return lock(element, EVENT_SHOW_PREV);
	}
	
	/**
	 * Drops the element's actions that were not sent yet.
	 */
	public final synchronized void removeListener(Component element)
	{
		for (int i = pending.size() - 1; i >= 0; i--)
		{
			if (((Action)pending.elementAt(i)).source == element) pending.removeElementAt(i);
		}
	}
	
	private boolean lock(Component element, short kind)
	{
		ResourceEntry entry = findEntry(element, kind);
		return entry != null && !hasPendingRecord(entry.recordId) && fire(element, entry, false);
	}
	
	// ---------------------------------------------------------------- TimerRegistry
	
	public final synchronized void cancelRecord(long recordId)
	{
		for (int i = pending.size() - 1; i >= 0; i--)
		{
			if (((Action)pending.elementAt(i)).entry.recordId == recordId) pending.removeElementAt(i);
		}
	}
	
	/**
	 * True while an action of this definition is pending or on its way.
	 */
	public final synchronized boolean hasPendingRecord(long recordId)
	{
		if (contains(pending, recordId)) return true;
		Enumeration batches = sent.elements();
		while (batches.hasMoreElements())
		{
			if (contains(((Batch)batches.nextElement()).actions, recordId)) return true;
		}
		return false;
	}
	
	/**
	 * A timer fired: the definition's actions go out in the background.
	 */
	public final void dispatch(ResourceEntry entry, Component element)
	{
		fire(element, entry, true);
	}
	
	// ---------------------------------------------------------------- requests
	
	/**
	 * Adds records (Record, may be null) to the pending actions of the shown page, then sends the
	 * pending actions of one page. With queueOnly the request is only queued in the session, to
	 * go out with the next request that is sent; otherwise it is sent now, unless one of the
	 * user's actions is still on its way.
	 */
	public final void requestActions(Vector records, boolean queueOnly)
	{
		Vector actions = new Vector();
		Vector toSend = new Vector();
		Action first;
		boolean foreground = false;
		String label = null;
		synchronized (this)
		{
			for (int i = 0; records != null && stage != null && i < records.size(); i++)
			{
				pending.addElement(new Action((Record)records.elementAt(i), null, null, stage, false));
			}
			if (pending.isEmpty() || (!queueOnly && hasForeground())) return;
			first = (Action)pending.elementAt(0);
			for (int i = 0; i < pending.size(); i++)
			{
				Action action = (Action)pending.elementAt(i);
				if (action.appId == first.appId && action.pageId == first.pageId)
				{
					actions.addElement(action);
					toSend.addElement(action.record);
					if (!action.background)
					{
						if (!foreground && action.entry != null) label = action.entry.label;
						foreground = true;
					}
				}
			}
			for (int i = 0; i < actions.size(); i++) pending.removeElement(actions.elementAt(i));
			sending++;
		}
		short id = client.sendActions(first.appId, first.pageId, toSend, !foreground, foreground, label, !queueOnly);
		synchronized (this)
		{
			sending--;
			// The answer may have come on the session's thread before sendActions returned.
			boolean answeredAlready = answered.removeElement(new Short(id));
			if (sending == 0) answered.removeAllElements();
			if (id != 0 && !answeredAlready)
			{
				Batch batch = (Batch)sent.get(new Short(id));
				if (batch == null) sent.put(new Short(id), batch = new Batch(first.pageId));
				for (int i = 0; i < actions.size(); i++) batch.actions.addElement(actions.elementAt(i));
				batch.foreground |= foreground;
				return;
			}
		}
		// Not sent, or already answered: the actions end here.
		end(actions);
	}
	
	public final synchronized boolean hasPending()
	{
		return !pending.isEmpty();
	}
	
	/**
	 * True when batch id carries actions.
	 */
	public final synchronized boolean isPendingRequest(short id)
	{
		return sent.containsKey(new Short(id));
	}
	
	/**
	 * True when actions of the user's for page pageId are on their way.
	 */
	public final synchronized boolean isPendingFor(long pageId)
	{
		Enumeration batches = sent.elements();
		while (batches.hasMoreElements())
		{
			Batch batch = (Batch)batches.nextElement();
			if (batch.pageId == pageId && batch.foreground) return true;
		}
		return false;
	}
	
	// ---------------------------------------------------------------- responses
	
	/**
	 * The answer to batch id: the elements named by the chunks read their new state or
	 * definition, the batch's actions end, and the timed actions are armed (after the end, which
	 * drops the one-shot timers that sent them).
	 */
	public final void handleActions(short id, TimedSample[] samples, Chunk[] chunks)
	{
		for (int i = 0; chunks != null && i < chunks.length; i++)
		{
			Component element = findElement(chunks[i].id);
			if (element == null || chunks[i].data == null) continue;
			try
			{
				SizedDataReader reader = SizedDataReader.wrap(chunks[i].data);
				if (chunks[i].definition) element.loadFromStream(reader);
				else element.readOwnState(reader);
				element.invalidate();
			}
			catch (IOException e)
			{
				UiManager.showException("Do Actions", "Unable to apply the change of " + chunks[i].id, e);
			}
		}
		finishAction(id);
		for (int i = 0; samples != null && i < samples.length; i++)
		{
			Component element = findOwner(samples[i].recordId);
			if (element != null)
			{
				timers.schedule(findEntry(element, samples[i].recordId), element, samples[i].delay, samples[i].repeat);
			}
		}
		timers.restartAll();
	}
	
	/**
	 * The answer to batch id asked for it again (the server freed memory): its actions are sent
	 * again.
	 */
	public final void retryAction(short id)
	{
		Batch batch;
		synchronized (this)
		{
			batch = (Batch)sent.remove(new Short(id));
			if (batch == null) return;
			for (int i = batch.actions.size() - 1; i >= 0; i--) pending.insertElementAt(batch.actions.elementAt(i), 0);
		}
		requestActions(null, false);
	}
	
	/**
	 * Batch id is over, answered or failed. False when it only carried actions sent in the
	 * background, so that no error is shown for it; true otherwise.
	 */
	public final boolean finishAction(short id)
	{
		Batch batch;
		synchronized (this)
		{
			batch = (Batch)sent.remove(new Short(id));
			if (batch == null && sending > 0) answered.addElement(new Short(id));
		}
		if (batch == null) return true;
		end(batch.actions);
		return batch.foreground;
	}
	
	// ---------------------------------------------------------------- helpers
	
	/**
	 * Builds the entry's records for an event of element and sends them. False when there is
	 * nothing to send.
	 */
	private boolean fire(Component element, ResourceEntry entry, boolean background)
	{
		if (entry == null || !entry.enabled || entry.entries == null || entry.entries.length == 0) return false;
		synchronized (this)
		{
			if (stage == null) return false;
			Message[] children = new Message[entry.items == null ? 0 : entry.items.length];
			for (int i = 0; i < children.length; i++) children[i] = fill(entry.items[i], element);
			for (int i = 0; i < entry.entries.length; i++)
			{
				Record record = new Record();
				record.key = entry.entries[i].key;
				record.kind = entry.entries[i].kind;
				record.flagged = entry.entries[i].flagged;
				record.children = children;
				pending.addElement(new Action(record, entry, element, stage, background));
			}
		}
		requestActions(null, false);
		return true;
	}
	
	private Message fill(Message template, Component source)
	{
		Message message = new Message();
		message.id = template.id;
		message.type = template.type;
		message.value = template.value;
		message.data = template.data;
		try
		{
			if (template.type == MESSAGE_STATE)
			{
				Component element = template.value == 0 ? source : findElement(template.value);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				PrefixedDataWriter writer = new PrefixedDataWriter(bytes);
				if (element != null) element.writeOwnState(writer);
				else writer.writeShort(0);
				writer.flush();
				message.data = bytes.toByteArray();
			}
			else if (template.type == MESSAGE_PARAM && template.data != null)
			{
				SizedDataReader reader = SizedDataReader.wrap(template.data);
				reader.readShort();
				message.data = ClientParams.getParamBytes(reader.readString());
			}
		}
		catch (IOException e)
		{
			message.data = null;
		}
		if (message.data == null) message.data = MiscUtils.encodeStrings(true, new Object[0]);
		return message;
	}
	
	/**
	 * The actions are over: their elements are told, and the timers that sent them are re-armed
	 * (repeating) or dropped.
	 */
	private void end(Vector actions)
	{
		for (int i = 0; i < actions.size(); i++)
		{
			Action action = (Action)actions.elementAt(i);
			if (action.entry == null) continue;
			if (action.background) timers.remove(action.entry.recordId, false);
			if (action.source != null) action.source.onEvent(action.entry);
		}
	}
	
	private boolean hasForeground()
	{
		Enumeration batches = sent.elements();
		while (batches.hasMoreElements())
		{
			if (((Batch)batches.nextElement()).foreground) return true;
		}
		return false;
	}
	
	private static boolean contains(Vector actions, long recordId)
	{
		for (int i = 0; i < actions.size(); i++)
		{
			Action action = (Action)actions.elementAt(i);
			if (action.entry != null && action.entry.recordId == recordId) return true;
		}
		return false;
	}
	
	private synchronized ResourceEntry findEntry(Component element, short kind)
	{
		ResourceEntry[] events = element == null ? null : (ResourceEntry[])definitions.get(element);
		for (int i = 0; events != null && i < events.length; i++)
		{
			if (events[i].kind == kind) return events[i];
		}
		return null;
	}
	
	private synchronized ResourceEntry findEntry(Component element, long recordId)
	{
		ResourceEntry[] events = (ResourceEntry[])definitions.get(element);
		for (int i = 0; events != null && i < events.length; i++)
		{
			if (events[i].recordId == recordId) return events[i];
		}
		return null;
	}
	
	private synchronized Component findOwner(long recordId)
	{
		Enumeration elements = definitions.keys();
		while (elements.hasMoreElements())
		{
			Component element = (Component)elements.nextElement();
			if (findEntry(element, recordId) != null) return element;
		}
		return null;
	}
	
	/**
	 * The element of the registered page with this id.
	 */
	private synchronized Component findElement(long id)
	{
		return stage == null ? null : findElement(stage, id);
	}
	
	private static Component findElement(Component element, long id)
	{
		if (element.id == id) return element;
		if (element instanceof ComponentContainer)
		{
			Component[] children = ((ComponentContainer)element).getChildren();
			for (int i = 0; i < children.length; i++)
			{
				Component found = findElement(children[i], id);
				if (found != null) return found;
			}
		}
		return null;
	}
	
	/**
	 * One record built for an event, with what is needed when it is over.
	 */
	private static final class Action
	{
		Record record;
		ResourceEntry entry;
		Component source;
		boolean background;
		long appId;
		long pageId;
		
		Action(Record record, ResourceEntry entry, Component source, Stage page, boolean background)
		{
			this.record = record;
			this.entry = entry;
			this.source = source;
			this.background = background;
			this.appId = page.mapX;
			this.pageId = page.id;
		}
	}
	
	/**
	 * The actions sent in one batch of the session.
	 */
	private static final class Batch
	{
		long pageId;
		boolean foreground;
		Vector actions = new Vector();
		
		Batch(long pageId)
		{
			this.pageId = pageId;
		}
	}
}
