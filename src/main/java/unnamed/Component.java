package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every on-screen element. bounds is relative to the parent's origin; a root element
 * (no parent) is placed in screen coordinates. Containers route keys, pointer events, layout and
 * painting down to their children through the methods declared here, so a subclass takes part by
 * overriding them: dispatchKey calls handleNavigation, dispatchPointer calls
 * handlePointerPressed and handleTouch, disposeAll lays the element out, paintContent paints the
 * background, the paint hook and the frame.
 */
public class Component implements EventFilter
{
	/** Position relative to the parent's origin and size. */
	public Rect bounds = new Rect();

	// tree and identity
	public Component parent;
	/** Element that repaints and lays out this one when it has no parent (a list owned by a field). */
	public Component owner;
	public long id;
	/** Action definitions, one per event kind; ConnectionHost keeps them while the page is registered. */
	public ResourceEntry[] events;
	public long ownerId;
	public String tag;
	public String name;
	public String typeName;
	public String contentKey;
	public long contentStamp;
	/** Shared element: a container swaps it for the instance registered under its id. */
	public boolean detached;
	public Object form;
	public boolean collectable;
	public boolean skipped;

	// layout
	/** The focus row: containers keep their focus list in ascending row. */
	public byte row;
	public int zOrder;
	public boolean floating;
	public byte layoutMode;
	public int offset;
	public byte anchor;
	public boolean needsLayout;
	public int scrollX;
	public int scrollY;

	// state
	public boolean visible = true;
	public boolean enabled = true;
	public boolean focusable;
	public boolean focused;
	public boolean locked;
	public boolean active;
	public boolean suspended;
	public boolean showing;
	public boolean attached;
	public boolean onStack;
	public boolean modal;
	public boolean alwaysShow;
	public boolean animationsDisabled;
	public boolean suppressFrame;
	public boolean rootLayer;
	public boolean hasText;
	public boolean dirty;
	public byte itemType;
	public int state;
	/** 1 means right-to-left (mirrored) layout. */
	public byte layoutDirection;

	// look
	public ElementStyle style = new ElementStyle();
	public ElementContent content = new ElementContent();
	public int backgroundColor;
	public int foregroundColor;
	public int upperColor;
	public int lowerColor;
	public int textColor;
	public int highlightColor;
	public short roundCorners;
	public short shadowWidth;
	public short borderWidth;
	public int overlayColor;
	public boolean overlayActive;
	/** The centre soft key shown while this element has focus. */
	public MessageItem command;

	public Component(Component parent)
	{
		this.parent = parent;
	}

	/**
	 * Type code of the element as the protocol knows it (9 stage, 17 menu item, ...); a plain
	 * element has none.
	 */
	public short getComponentType()
	{
		return 0;
	}

	// ---------------------------------------------------------------- tree and geometry

	/**
	 * The next element up: the parent, or the owner for an element that has no parent.
	 */
	private Component getContainer()
	{
		return this.parent != null ? this.parent : this.owner;
	}

	/**
	 * The Stage this element is shown on, through parents and owners; null when detached.
	 */
	public Stage getStage()
	{
		for (Component e = this; e != null; e = e.getContainer())
		{
			if (e instanceof Stage)
				return (Stage) e;
		}
		return null;
	}

	/**
	 * A fresh rectangle of the inner area in the element's own coordinates: the bounds less the
	 * border on each side. Callers may change it.
	 */
	public Rect getBounds()
	{
		int b = this.borderWidth;
		return new Rect(b, b, this.bounds.size.maxX - 2 * b, this.bounds.size.maxY - 2 * b);
	}

	/**
	 * Absolute screen x of the element's left edge.
	 */
	public int getLeft()
	{
		int x = this.bounds.position.col;
		if (this.parent != null)
			x += this.parent.getLeft();
		return x;
	}

	/**
	 * Absolute screen y of the element's top edge.
	 */
	public int getTop()
	{
		int y = this.bounds.position.row;
		if (this.parent != null)
			y += this.parent.getTop();
		return y;
	}

	/**
	 * True when the element hangs below a Stage that is shown, or was pushed on one.
	 */
	public boolean isAttached()
	{
		if (this.attached)
			return true;
		Component up = getContainer();
		return up != null && up.isAttached();
	}

	public boolean isActive()
	{
		return this.visible && this.enabled;
	}

	/**
	 * An element is empty when it has no area.
	 */
	public boolean isEmpty()
	{
		return this.bounds.isEmpty();
	}

	/**
	 * Busy while an animation of its own runs; subclasses with animations say so.
	 */
	public boolean isBusy()
	{
		return false;
	}

	public boolean canFocus()
	{
		return this.focusable && this.enabled && this.visible && !this.floating;
	}

	/**
	 * Whether focus shows on the element itself (its focused visual); elements that cannot take
	 * focus show none.
	 */
	public boolean isSelectable()
	{
		return canFocus();
	}

	/**
	 * The element around which the focus highlight is drawn; null for none.
	 */
	public Component getFocusTarget()
	{
		return canFocus() ? this : null;
	}

	/**
	 * Width of the highlight drawn around the element: its shadow, at least one pixel.
	 */
	public int getShadowSize()
	{
		return this.shadowWidth > 0 ? this.shadowWidth : 1;
	}

	/**
	 * A new, empty element of the same class, through its public no-argument constructor.
	 */
	public Component createNew() throws InstantiationException
	{
		try
		{
			return (Component) getClass().newInstance();
		} catch (IllegalAccessException e)
		{
			throw new InstantiationException(e.getMessage());
		}
	}

	/**
	 * The element's definition as a stream, as loadFromStream reads it back.
	 */
	public SizedDataReader createContent()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeState(new PrefixedDataWriter(bytes));
			return SizedDataReader.wrap(bytes.toByteArray());
		} catch (IOException e)
		{
			return null;
		}
	}

	// ---------------------------------------------------------------- keys

	/**
	 * Entry point for keys; containers first offer the key to the focused child.
	 */
	public boolean dispatchKey(byte keyCode, byte gameCode)
	{
		return handleNavigation(keyCode, gameCode);
	}

	/**
	 * The element's own key handling. Key code 0 carries a direction in gameCode; the select and
	 * back keys go to handleSelect and handleBack.
	 */
	public boolean handleNavigation(byte keyCode, byte gameCode)
	{
		boolean handled = false;
		if (keyCode == 0 && gameCode == 5)
			handled = handleSelect();
		else if (keyCode == 0 && gameCode == 20)
			handled = handleBack();
		return handled;
	}

	// ---------------------------------------------------------------- pointer

	/**
	 * Entry point for pointer events (code 0 press, 1 drag, 2 release) in the element's own
	 * coordinates: the press handling first, then the touch handling.
	 */
	public boolean dispatchPointer(byte code, int x, int y)
	{
		boolean handled = handlePointerPressed(code, x, y);
		if (!handled)
			handled = handleTouch(code, x, y);
		return handled;
	}

	public boolean handlePointerPressed(byte code, int x, int y)
	{
		return false;
	}

	/**
	 * A release (2) inside a focused element performs its action.
	 */
	public boolean handleTouch(byte code, int x, int y)
	{
		boolean handled = false;
		if (code == 2 && this.focused && this.bounds.size.isInBounds(x, y))
		{
			performAction();
			handled = true;
		}
		return handled;
	}

	/**
	 * The element's action, as the centre key gives it: handleNavigation with a press of key 5.
	 */
	public void performAction()
	{
		handleNavigation((byte) 0, (byte) 5);
	}

	public boolean handleBack()
	{
		return false;
	}

	public boolean handleSelect()
	{
		return false;
	}

	/**
	 * A soft key owned by this element was chosen. The centre soft key performs the action.
	 */
	public boolean dismissItem(MessageItem item)
	{
		boolean handled = false;
		if (item != null && item == this.command)
		{
			performAction();
			handled = true;
		}
		return handled;
	}

	/** EventFilter: soft keys created by this element report to it. */
	public boolean accept(MessageItem item)
	{
		return dismissItem(item);
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	// ---------------------------------------------------------------- focus and state

	public void setFocusedVisual(boolean repaint)
	{
		if (repaint)
			invalidate(true);
	}

	public void setUnfocusedVisual(boolean repaint)
	{
		if (repaint)
			invalidate(true);
	}

	public void setFocused(boolean focused)
	{
		if (this.focused != focused)
		{
			this.focused = focused;
			if (focused)
				setFocusedVisual(true);
			else
				setUnfocusedVisual(true);
		}
	}

	/**
	 * Changing the active state runs updateAutoFlip and repaints.
	 */
	public void setActive(boolean active)
	{
		if (this.active != active)
		{
			this.active = active;
			updateAutoFlip();
		}
		invalidate(true);
	}

	/**
	 * Hook run when the active state changes; true when it changed something.
	 */
	public boolean updateAutoFlip()
	{
		return false;
	}

	/**
	 * The element's animations are stopped (true) or may run; only animating elements care.
	 */
	public void setAnimating(boolean stopped)
	{
		this.animationsDisabled = stopped;
	}

	public void setSelectedFlag(boolean selected)
	{
		if (this.focused != selected)
		{
			this.focused = selected;
			invalidate(false);
		}
	}

	// ---------------------------------------------------------------- repaint

	public boolean isDirty()
	{
		return this.dirty;
	}

	/**
	 * The element's content changed: lay it out again and repaint it now.
	 */
	public void invalidate()
	{
		disposeAll();
		invalidate(true);
	}

	/**
	 * Marks the element for repaint; with now set it is repainted on screen at once.
	 */
	public void invalidate(boolean now)
	{
		invalidate(now, new Rect(getLeft(), getTop(), this.bounds.size.maxX, this.bounds.size.maxY), true);
	}

	public void repaintNow()
	{
		invalidate(true);
	}

	public void requestRedraw()
	{
		invalidate(false);
	}

	/**
	 * Region repaint. area is in screen coordinates. The element and its containers are marked
	 * dirty; with now set, the root of the tree (through parents and owners) repaints the area
	 * (clipped to it when clip is set, else its whole bounds) and the area is flushed to the
	 * screen. A hidden root, and a stage that is not the one shown (attached), are not painted.
	 */
	public void invalidate(boolean now, Rect area, boolean clip)
	{
		Component root = this;
		for (Component e = this; e != null; e = e.getContainer())
		{
			e.dirty = true;
			root = e;
		}
		if (!now || area == null || !root.visible || (root instanceof Stage && !root.attached)
				|| UiManager.getInstance() == null)
			return;
		GameScreen screen = UiManager.getInstance().gameScreen;
		if (screen == null)
			return;
		Rect region = area;
		if (!clip)
		{
			region = new Rect(root.bounds);
		}
		Graphics g = screen.getGraphicsFor(region);
		if (g == null)
			return;
		try
		{
			int x = root.bounds.position.col;
			int y = root.bounds.position.row;
			int w = root.bounds.size.maxX;
			int h = root.bounds.size.maxY;
			root.paintContent(g, x, y, w, h, true);
			root.paintForeground(g, x, y, w, h, true);
			root.paintOverlay(g, x, y, w, h, true);
			// A stage spans the whole canvas: the soft-key bar over its bottom is painted again.
			ContentScreen bar;
			if (root instanceof Stage && (bar = UiManager.getInstance().getTopScreen()) != null)
				bar.paintContent(g, bar.bounds.position.col, bar.bounds.position.row, bar.bounds.size.maxX, bar.bounds.size.maxY, true);
			Stage shown;
			if ((root instanceof Stage || root instanceof ContentScreen) && (shown = UiManager.getInstance().getShownStage()) != null)
				shown.paintItems(g, shown.bounds.position.col, shown.bounds.position.row, shown.bounds.size.maxY);
			root.dirty = false;
		} finally
		{
			screen.endDraw();
		}
		screen.flushGraphics(region.position.col, region.position.row, region.size.maxX, region.size.maxY);
		this.dirty = false;
	}

	// ---------------------------------------------------------------- layout

	/**
	 * Lays the element out after its content changed (set text, then this, then repaint):
	 * clamps the size into the parent and clears needsLayout. Containers lay their children out
	 * too.
	 */
	public void disposeAll()
	{
		updateSize();
		this.needsLayout = false;
	}

	/**
	 * Fits the size to the parent according to layoutMode: 1 keeps the size, 2 fills the parent's
	 * inner width, others clamp the width into the parent.
	 */
	public void updateSize()
	{
		Component up = this.parent;
		if (up == null || this.layoutMode == 1)
			return;
		Rect inner = up.getBounds();
		if (this.layoutMode == 2)
		{
			this.bounds.position.col = inner.position.col;
			this.bounds.size.maxX = inner.size.maxX;
		} else if (this.bounds.getRight() > inner.getRight())
		{
			int w = inner.getRight() - this.bounds.position.col;
			this.bounds.size.maxX = w < 0 ? 0 : w;
		}
	}

	public void initLayout()
	{
		this.needsLayout = true;
		disposeAll();
	}

	/**
	 * Lays out and repaints unless the element is animating.
	 */
	public void updateUnlessAnimating()
	{
		if (!isBusy())
		{
			disposeAll();
			invalidate(true);
		}
	}

	public void onAttach()
	{
		this.attached = true;
	}

	public void onDetach()
	{
		this.attached = false;
	}

	// ---------------------------------------------------------------- lifecycle (containers recurse)

	/**
	 * The element's stage is shown: onStart. Containers then do the same for each child.
	 */
	public void initChildren()
	{
		this.showing = true;
		onStart();
	}

	/**
	 * The element's stage is hidden: onPause, which stops what the element runs.
	 */
	public void pauseChildren()
	{
		this.showing = false;
		onPause();
	}

	public void onShowChildren()
	{
		onShow();
	}

	/**
	 * The element is being taken down: onHide.
	 */
	public void hideChildren()
	{
		onHide();
	}

	/**
	 * Something modal covers the element's stage: onStop suspends running work.
	 */
	public void stopChildren()
	{
		onStop();
	}

	/**
	 * Nothing covers the stage any more: onResume.
	 */
	public void resumeChildren()
	{
		onResume();
	}

	// Hooks of the element's own, run by the lifecycle methods above.
	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onShow()
	{
	}

	public void onHide()
	{
	}

	/**
	 * Takes back the user's unsaved changes (isModified); when there were any, the element and its
	 * stage are marked dirty, so the page is saved again.
	 */
	public void resetChildren()
	{
		if (isModified())
		{
			this.dirty = true;
			Stage stage = getStage();
			if (stage != null)
				stage.dirty = true;
		}
	}

	public void finishChildren()
	{
	}

	public void tick()
	{
	}

	public boolean validateAll()
	{
		return true;
	}

	public void relinkChildren()
	{
	}

	/**
	 * Content managed under contentKey changed; the element reloads it. True when that changed
	 * the element.
	 */
	public boolean refreshLayout(ContentManager cm)
	{
		return false;
	}

	// ---------------------------------------------------------------- serialization

	/**
	 * Reads the element's own part of its definition, after the part every element has (which
	 * ActionHandler reads); true when that changed the element. A plain element has none.
	 */
	public boolean loadFromStream(SizedDataReader reader) throws IOException
	{
		return false;
	}

	public boolean loadChildren(SizedDataReader reader) throws IOException
	{
		return false;
	}

	/**
	 * Writes what loadFromStream reads.
	 */
	public void writeState(PrefixedDataWriter writer) throws IOException
	{
	}

	/**
	 * The user state: a short count, then that many strings. A plain element has none.
	 */
	public void writeOwnState(PrefixedDataWriter writer) throws IOException
	{
		writer.writeShort(0);
	}

	public void readOwnState(SizedDataReader reader) throws IOException
	{
		for (int i = reader.readShort(); i > 0; i--) reader.readString();
	}

	/**
	 * Hook: the action the server did for this event of the element is over (answered or
	 * failed).
	 */
	public void onEvent(ResourceEntry event)
	{
	}

	/**
	 * Adds the keys of the resources the element uses to parms (key and value alike); a plain
	 * element uses none.
	 */
	public void collectResourceKeys(Hashtable parms)
	{
	}

	/**
	 * True when the user changed the element since the last call.
	 */
	public boolean isModified()
	{
		return false;
	}

	// ---------------------------------------------------------------- soft keys

	/**
	 * Creates a soft key owned by this element at pos (1 left, 2 centre, 3 right) with the label
	 * text, or the standard label for labelKey when text is null, and shows it on the element's
	 * stage (its ItemManager). It replaces old, if given. The caller keeps the returned item; a
	 * centre key becomes the element's command.
	 */
	public MessageItem createCommand(MessageItem old, byte pos, byte labelKey, String text)
	{
		removeItem(old);
		Stage stage = getStage();
		MessageItem item = new MessageItem(stage, this);
		item.softKeyPosition = pos;
		item.labelKey = labelKey;
		item.label = text;
		// In the bar's colours, as ContentScreen draws its own keys.
		item.setTextColor(ContentScreen.unsetValue);
		item.setFillColor(ContentScreen.backgroundColor);
		item.disposeAll();
		if (pos == 2)
			this.command = item;
		if (stage != null)
			stage.inputHandler.addItem(item);
		return item;
	}

	/**
	 * Takes a soft key made by createCommand off the stage; null is ignored.
	 */
	public void removeItem(MessageItem item)
	{
		if (item == null)
			return;
		if (item == this.command)
			this.command = null;
		if (item.parent instanceof Stage)
			((Stage) item.parent).inputHandler.removeItem(item);
	}

	// ---------------------------------------------------------------- painting

	/**
	 * Fills the background, a gradient from backgroundColor down to lowerColor (a colour of 0
	 * means none, so one alone fills solid), and draws the style image.
	 */
	public void drawBackground(Graphics g, int x, int y, int w, int h)
	{
		GraphicsUtils.fillBackground(g, x, y, w, h, this.roundCorners, this.backgroundColor, this.lowerColor, true);
		if (this.style.image != null)
			GraphicsUtils.drawImageSafe(g, this.style.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Paints the element at (x, y) in a w by h area: the paint hook with the graphics translated
	 * to (x, y) and clipped to the area, then the frame.
	 */
	public void paintContent(Graphics g, int x, int y, int w, int h, boolean isFocused)
	{
		if (!this.visible)
			return;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.translate(x, y);
		try
		{
			paint(g, w, h);
		} finally
		{
			g.translate(-x, -y);
			g.setClip(cx, cy, cw, ch);
		}
		paintFrame(g, x, y, w, h);
	}

	/**
	 * Paint hook: draws the element at (0, 0) in a w by h area; the graphics are translated and
	 * clipped to it. The base paints the background in the current backgroundColor, so
	 * subclasses call it first and draw their content over it.
	 */
	public void paint(Graphics g, int w, int h)
	{
		drawBackground(g, 0, 0, w, h);
		// The element's icon (a tooltip's) at its top left.
		GraphicsUtils.drawImageSafe(g, this.content.icon, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void paintForeground(Graphics g, int x, int y, int w, int h, boolean isFocused)
	{
	}

	/**
	 * Fills the overlay colour over the element while overlayActive is set.
	 */
	public void paintOverlay(Graphics g, int x, int y, int w, int h, boolean isFocused)
	{
		if (this.overlayActive && this.overlayColor != 0)
			GraphicsUtils.fillBackground(g, x, y, w, h, (short) 0, this.overlayColor, this.overlayColor, true);
	}

	/**
	 * Draws a border of borderWidth in the foreground colour, unless suppressed.
	 */
	public void paintFrame(Graphics g, int x, int y, int w, int h)
	{
		if (!this.suppressFrame && this.borderWidth > 0)
		{
			int color = g.getColor();
			g.setColor(this.foregroundColor);
			GraphicsUtils.drawRoundedRectStroke(g, x, y, w, h, this.roundCorners, this.borderWidth);
			g.setColor(color);
		}
	}

	/**
	 * Paints the background and the element's image (full) or only the background colour, at the
	 * graphics' origin: its caller is a paint hook, whose graphics are translated to the element.
	 */
	public void paintBackground(Graphics g, boolean full)
	{
		int x = 0;
		int y = 0;
		if (full)
			drawBackground(g, x, y, this.bounds.size.maxX, this.bounds.size.maxY);
		else
			GraphicsUtils.fillBackground(g, x, y, this.bounds.size.maxX, this.bounds.size.maxY, this.roundCorners, this.backgroundColor, this.lowerColor, true);
	}

	// ---------------------------------------------------------------- transitions (sprite API)

	/**
	 * A transition starts moving the element: it is painted by the effect, not by its container.
	 */
	public void begin()
	{
		this.visible = false;
	}

	public void end()
	{
		this.visible = true;
		invalidate(true);
	}

	/**
	 * Paints the element with its top-left at (x, y) for a transition effect.
	 */
	public void paintAt(Graphics g, short x, short y)
	{
		boolean wasVisible = this.visible;
		this.visible = true;
		int w = this.bounds.size.maxX;
		int h = this.bounds.size.maxY;
		paintContent(g, x, y, w, h, true);
		paintForeground(g, x, y, w, h, true);
		paintOverlay(g, x, y, w, h, true);
		this.visible = wasVisible;
	}

	/**
	 * True when the element paints its whole area itself (an opaque background colour or image).
	 */
	public boolean hasOwnBackground()
	{
		return (this.backgroundColor & 0xFF000000) == 0xFF000000 || this.style.image != null;
	}
}
