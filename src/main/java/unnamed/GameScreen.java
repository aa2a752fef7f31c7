/*
 * Full-screen game canvas that queues platform key, pointer and show/hide callbacks as
 * GridPosition events in eventQueue, and manages drawing with an optional 90-degree rotation.
 * dispatchEvent routes each event by its row to the game's key, pointer or show/hide callbacks.
 * Drawing goes through beginDraw or getClipGraphics, which lock drawLock and translate and clip to
 * the viewport, and each must be paired with endDraw. When landscapeMode is set, drawing targets
 * an off-screen rotationBuffer that flushGraphics copies to the screen turned by 90 degrees. The
 * first paint captures the screen graphics, builds screenRect and the viewport and runs
 * initialize, so most drawing methods depend on that paint having happened.
 */
package unnamed;

import com.velteto.client.Client;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
{
	/**
	 * When true, mapKeyCode swaps Soft Left (6) and Soft Right (7) after the table lookup.
	 */
	public static boolean softKeysSwapped;

	private PageClient pageClient;

	/**
	 * Action byte to display name, filled by initKeyNames and read by getKeyName.
	 */
	private Hashtable keyNames;

	/**
	 * Platform key code to action, both boxed as Integer and filled through mapKey; a code with no
	 * entry maps to action 0.
	 */
	public Hashtable keyCodeMap;

	/**
	 * Acquired in beginDraw and released in endDraw, bracketing each drawing pass.
	 */
	private Mutex drawLock;

	/**
	 * One-entry cache together with lastKeyCode: the action last looked up, reused only while it
	 * is nonzero.
	 */
	private byte cachedKeyAction;

	private int lastKeyCode;

	/**
	 * When false, both flushGraphics overloads return without doing anything; pauseFlush and
	 * resumeFlush toggle it.
	 */
	private boolean flushEnabled;

	/** Set while a flush runs: MicroEmulator's GameCanvas.flushGraphics paints at once (serviceRepaints). */
	private boolean flushing;

	/**
	 * Scratch rectangle shared by flushGraphics and getClipGraphics for intersection results, so
	 * its contents only hold until the next such call.
	 */
	private Rect clipRect;

	private CommandQueue eventQueue;

	/**
	 * Separate Canvas that updateRotation makes current when the reported width differs from the
	 * device's full width; while it is set, showNotify hands the display back to it.
	 */
	private Canvas overlayCanvas;

	private Stage overlayPanel;

	/**
	 * Requested rotation state; landscapeMode is set only when a rotation buffer was actually
	 * created.
	 */
	private boolean rotated;

	private boolean landscapeMode;

	/**
	 * The GameCanvas buffer graphics, captured on first paint and null until then.
	 */
	private Graphics screenGraphics;

	private Graphics activeGraphics;

	/**
	 * Off-screen image whose width is the canvas height and whose height is the canvas width; it
	 * is drawn into while landscapeMode is set.
	 */
	private Image rotationBuffer;

	private Graphics rotationGraphics;

	/**
	 * Drawing area inside the canvas: equal to screenRect, or to screenRect with its axes swapped
	 * when rotated.
	 */
	private Rect viewport;

	public Rect screenRect;

	/**
	 * Set at the end of initialize; show and hide events are only queued once it is set.
	 */
	private boolean initialized;

	public UiManager game;

	public GameScreen(PageClient pageClient)
	{
		super(false);
		setFullScreenMode(true);
		this.pageClient = pageClient;
		// Sized for the 22 actions, 0 to 21, named in initKeyNames. Graphics, screenRect and
		// viewport are built on first paint, not here.
		this.keyCodeMap = new Hashtable(22);
		this.keyNames = new Hashtable(22);
		this.drawLock = new Mutex();
		this.flushEnabled = true;
		this.clipRect = new Rect();
		this.eventQueue = new CommandQueue(this);
	}

	private boolean isLandscapeScreen()
	{
		return getWidth() > getHeight();
	}

	/**
	 * Prefers the device full size reported through pageClient and compares canvas width to height
	 * only when none is known. For example, a reported 320x240 gives true even on a 240x320
	 * canvas.
	 */
	public final boolean isLandscape()
	{
		Bounds fullSize = null;
		if ((pageClient.deviceInfo != null) && (pageClient.deviceInfo.deviceInfo != null))
			fullSize = pageClient.deviceInfo.deviceInfo.fullSize;
		if (fullSize == null)
			return isLandscapeScreen();
		return fullSize.maxX > fullSize.maxY;
	}

	/**
	 * A landscape device returns true at once without touching rotation; otherwise the requested
	 * state is applied, and the result says whether it changed, so repeating the current state
	 * returns false.
	 */
	public final boolean needsRotation(boolean rotate)
	{
		if (isLandscape())
			return true;
		return setRotated(rotate, false);
	}

	public final void pauseFlush()
	{
		this.flushEnabled = false;
	}

	public final void resumeFlush(boolean flushNow)
	{
		this.flushEnabled = true;
		if (flushNow)
			flushGraphics();
	}

	public final void showNotify()
	{
		super.showNotify();

		// While the overlay is active it is made current again instead of this canvas, and no show
		// event is queued.
		if (this.overlayCanvas != null)
		{
			UiManager.getInstance().setCurrent(this.overlayCanvas);
			return;
		}

		// Row 3 with col 1 is a show event; dispatchEvent turns it into game.onShow.
		if ((this.game != null) && (this.initialized))
			this.eventQueue.push(new GridPosition((byte) 3, (byte) 1, false, 0, 0));
	}

	public final void hideNotify()
	{
		super.hideNotify();

		// Col 2 reaches game.onHide through dispatchEvent.
		if ((this.game != null) && (this.initialized))
			this.eventQueue.push(new GridPosition((byte) 3, (byte) 2, false, 0, 0));
	}

	public final void sizeChanged(int width, int height)
	{
		super.sizeChanged(width, height);

		updateRotation(width, height);
	}

	public final void flushGraphics()
	{
		if (!this.flushEnabled)
			return;
		// In landscape mode the whole rotation buffer goes through the rotating overload;
		// otherwise only the viewport area of the canvas buffer is flushed.
		if ((this.landscapeMode) && (this.rotationBuffer != null))
		{
			flushGraphics(0, 0, this.rotationBuffer.getWidth(), this.rotationBuffer.getHeight());
			return;
		}
		this.flushing = true;
		super.flushGraphics(this.viewport.position.col, this.viewport.position.row, this.viewport.size.maxX, this.viewport.size.maxY);
		this.flushing = false;
	}

	public final void flushGraphics(int x, int y, int width, int height)
	{
		if (!this.flushEnabled)
			return;

		if ((this.landscapeMode) && (this.rotationBuffer != null))
		{
			this.clipRect.setBounds(0, 0, 0, 0);

			// Nothing is copied when the requested area misses the buffer.
			if (!Rect.intersectCoords(0, 0, this.rotationBuffer.getWidth(), this.rotationBuffer.getHeight(), x, y, width, height, this.clipRect))
				return;

			// copy the rotated buffer region onto the screen, turned by 90 degrees
			int screenX = getWidth() - this.clipRect.position.row - this.clipRect.size.maxY;
			int screenY = this.clipRect.position.col;

			// Transform 5 is a 90-degree rotation and anchor 20 is TOP|LEFT. For example, on a
			// 240-wide canvas a 50x20 region at (10,30) lands at x = 240 - 30 - 20 = 190, y = 10.
			this.screenGraphics.drawRegion(this.rotationBuffer, this.clipRect.position.col, this.clipRect.position.row, this.clipRect.size.maxX, this.clipRect.size.maxY, 5, screenX, screenY, 20);

			// The rotated area has width and height swapped, hence the clipped height, then width.
			this.flushing = true;
			super.flushGraphics(this.viewport.position.col + screenX, this.viewport.position.row + screenY, this.clipRect.size.maxY, this.clipRect.size.maxX);
			this.flushing = false;
		}
		else
		{
			this.flushing = true;
			// Caller coordinates are relative to the viewport, so its origin is added.
			super.flushGraphics(this.viewport.position.col + x, this.viewport.position.row + y, width, height);
			this.flushing = false;
		}
	}

	public final void setScreenRect(Rect rect)
	{
		// A null rect restores the full canvas size in screenRect but leaves the viewport
		// unchanged.
		if (rect != null)
		{
			this.screenRect.copyFrom(rect);
			updateViewport();
			return;
		}
		resetScreenRect();
	}

	public final boolean isWithinScreen(Rect rect)
	{
		// True only when rect equals screenRect as equalsRect decides; containment is not tested.
		return this.screenRect.equalsRect(rect);
	}

	public final int getViewportWidth()
	{
		return this.viewport.size.maxX;
	}

	public final int getViewportHeight()
	{
		return this.viewport.size.maxY;
	}

	public final int getScreenWidth()
	{
		return this.screenRect.size.maxX;
	}

	public final int getScreenHeight()
	{
		return this.screenRect.size.maxY;
	}

	public final int getScreenHeightAlt()
	{
		return this.screenRect.size.maxY;
	}

	public final int getScreenWidthAlt()
	{
		return this.screenRect.size.maxX;
	}

	public final String getKeyName(byte action)
	{
		return (String) this.keyNames.get(new Byte(action));
	}

	public static boolean isDirectionKey(byte action)
	{
		// Actions 1 to 4 are Up, Down, Left and Right, as named in initKeyNames.
		return (action == 1) || (action == 2) || (action == 3) || (action == 4);
	}

	public static byte getOppositeDirection(byte direction)
	{
		// Swaps Up with Down and Left with Right; any other value yields 0.
		int i = 0;
		switch (direction)
		{
		case 1:
			i = 2;
			break;
		case 2:
			i = 1;
			break;
		case 3:
			i = 4;
			break;
		case 4:
			i = 3;
		}
		return (byte) i;
	}

	private void fillRectWithColor(int x, int y, int width, int height, int color)
	{
		Graphics g;
		int oldColor = (g = beginDraw()).getColor();

		g.setColor(color);
		g.fillRect(x, y, width, height);

		// The previous color is restored so that later drawers of the shared graphics keep their
		// color.
		g.setColor(oldColor);
		endDraw();
	}

	public final void renderFrame()
	{
		// clearScreen and flushGraphics read the viewport field, so it is widened to the whole
		// canvas for them and then restored from this copy.
		Rect savedViewport = new Rect(this.viewport);

		this.viewport.setBounds(0, 0, getWidth(), getHeight());
		clearScreen();
		flushGraphics();
		this.viewport.copyFrom(savedViewport);
	}

	public final void clearScreen()
	{
		// -1 is 0xFFFFFFFF; setColor keeps the low 24 bits, which gives white.
		fillRectWithColor(0, 0, getViewportWidth(), getViewportHeight(), -1);
	}

	/**
	 * Returns null if waiting for drawLock is interrupted.
	 */
	private Graphics beginDraw()
	{
		try
		{
			this.drawLock.acquire();
			this.activeGraphics = this.screenGraphics;
			if ((this.landscapeMode) && (this.rotationGraphics != null))
				this.activeGraphics = this.rotationGraphics;
			// Callers then draw in viewport coordinates; endDraw removes this translation.
			this.activeGraphics.translate(this.viewport.position.col, this.viewport.position.row);
			this.activeGraphics.setClip(0, 0, this.viewport.size.maxX, this.viewport.size.maxY);
			return this.activeGraphics;
		}
		catch (InterruptedException e)
		{
		}
		return null;
	}

	/**
	 * Sets the clip to the requested rect intersected with the viewport area. A non-null result
	 * must be followed by endDraw.
	 */
	public final Graphics getClipGraphics(int x, int y, int width, int height)
	{
		Graphics g;
		if ((g = beginDraw()) != null)
		{
			this.clipRect.setBounds(0, 0, 0, 0);
			Rect.intersectCoords(x, y, width, height, 0, 0, this.viewport.size.maxX, this.viewport.size.maxY, this.clipRect);
			g.setClip(this.clipRect.position.col, this.clipRect.position.row, this.clipRect.size.maxX, this.clipRect.size.maxY);
		}
		return g;
	}

	public final Graphics getGraphicsFor(Rect rect)
	{
		return getClipGraphics(rect.position.col, rect.position.row, rect.size.maxX, rect.size.maxY);
	}

	public final void endDraw()
	{
		// Translation goes back to zero and the clip to the whole target, so the next beginDraw
		// starts from a known state.
		this.activeGraphics.translate(-this.activeGraphics.getTranslateX(), -this.activeGraphics.getTranslateY());
		if (this.activeGraphics == this.rotationGraphics)
			this.activeGraphics.setClip(0, 0, this.rotationBuffer.getWidth(), this.rotationBuffer.getHeight());
		else
			this.activeGraphics.setClip(0, 0, getWidth(), getHeight());

		this.drawLock.release();
	}

	public final void paint(Graphics g)
	{
		// The first paint only sets up state and returns without a refresh.
		if (this.screenGraphics == null)
		{
			super.paint(g);

			this.screenGraphics = super.getGraphics();
			this.screenRect = new Rect(0, 0, super.getWidth(), super.getHeight());

			updateViewport();
			clearScreen();
			initialize();
			return;
		}
		boolean refresh = true;
		// When the canvas turned landscape on a device not reported as landscape and rotation is
		// off, updateRotation may switch to the overlay, and in that case the refresh is skipped.
		if (!this.rotated)
			if ((isLandscapeScreen()) && (!isLandscape()))
				if (updateRotation(getWidth(), getHeight()))
					refresh = false;
		// A paint that a flush of this canvas caused shows the buffer as it is.
		if (refresh && !this.flushing)
		{
			UiManager.getInstance().refreshScreen();
		}
		super.paint(g);
	}

	public final void updateFrame()
	{
		this.eventQueue.flushOne();
		UiManager.getInstance().renderHost.update();
	}

	public final void dispatchEvent(final GridPosition gridEvent)
	{
		if (game != null)
		{
			// Row 2 is a key event (col is press 0, repeat 1 or release 2; x is the action), row 1
			// a pointer event (col is the phase; x and y are the position), and row 3 a show/hide
			// event. Events are dropped while game is null.
			switch(gridEvent.row)
			{
			case 2:
				game.onKeyEvent(gridEvent.col, (byte)gridEvent.x);
				return;
			case 1:
				game.onPointerEvent(gridEvent.col, gridEvent.x, gridEvent.y);
				return;
			case 3:
				(new Thread(new Runnable()
				{
					public final void run()
					{
						if(gridEvent.col == 1)GameScreen.this.game.onShow();
						else GameScreen.this.game.onHide();
					}
				})).start();
			}
		}
	}

	public final void keyPressed(int keyCode)
	{
		byte b = mapKeyCode(keyCode);

		// Without a right soft command, Soft Right (7) is reported as Back (20); only presses are
		// changed, while repeat and release keep 7.
		if ((!UiManager.getInstance().hasRightSoftCommand()) && (b == 7))
			b = 20;

		eventQueue.push(new GridPosition((byte)2, (byte)0, false, b, 0));
	}

	public final void keyRepeated(int keyCode)
	{
		// Repeats carry the true flag and are dropped while UiManager blocks key repeat.
		if (!UiManager.isKeyRepeatBlocked())
		{
			GridPosition gridEvent = new GridPosition((byte)2, (byte)1, true, mapKeyCode(keyCode), 0);
			eventQueue.push(gridEvent);
		}
	}

	public final void keyReleased(int keyCode)
	{
		GridPosition gridEvent = new GridPosition((byte)2, (byte)2, false, mapKeyCode(keyCode), 0);
		eventQueue.push(gridEvent);
	}

	public final void pointerPressed(int x, int y)
	{
		// map screen coordinates into the rotated frame
		if (this.landscapeMode)
		{
			// For example, on a 240-wide canvas a touch at (200,50) becomes (50,40) before the
			// viewport offset is subtracted.
			int newX = y;
			y = getWidth() - x;
			x = newX;
		}

		eventQueue.push(new GridPosition((byte)1, (byte)0, false, x - this.viewport.position.col, y - this.viewport.position.row));
	}

	public final void pointerDragged(int x, int y)
	{
		if (this.landscapeMode)
		{
			int newX = y;
			y = getWidth() - x;
			x = newX;
		}

		eventQueue.push(new GridPosition((byte)1, (byte)1, true, x - this.viewport.position.col, y - this.viewport.position.row));
	}

	public final void pointerReleased(int x, int y)
	{
		if (this.landscapeMode)
		{
			int newX = y;
			y = getWidth() - x;
			x = newX;
		}
		eventQueue.push(new GridPosition((byte)1, (byte)2, false, x - this.viewport.position.col, y - this.viewport.position.row));
	}

	private void initialize()
	{
		// Key codes are registered here, before any key event is mapped; onScreenReady only runs
		// if game was set before the first paint.
		SystemUtil.getPlatform();
		SystemUtil.registerKeyCodes(this);
		initKeyNames();
		resetScreenRect();
		this.initialized = true;
		if (this.game != null)
		{
			this.game.onScreenReady();
		}
	}

	private void initKeyNames()
	{
		this.keyNames.put(new Byte((byte) 0), "");
		this.keyNames.put(new Byte((byte) 1), "Up");
		this.keyNames.put(new Byte((byte) 2), "Down");
		this.keyNames.put(new Byte((byte) 3), "Left");
		this.keyNames.put(new Byte((byte) 4), "Right");
		this.keyNames.put(new Byte((byte) 5), "Center");
		this.keyNames.put(new Byte((byte) 6), "Soft Left");
		this.keyNames.put(new Byte((byte) 7), "Soft Right");
		this.keyNames.put(new Byte((byte) 8), "0");
		this.keyNames.put(new Byte((byte) 9), "1");
		this.keyNames.put(new Byte((byte) 10), "2");
		this.keyNames.put(new Byte((byte) 11), "3");
		this.keyNames.put(new Byte((byte) 12), "4");
		this.keyNames.put(new Byte((byte) 13), "5");
		this.keyNames.put(new Byte((byte) 14), "6");
		this.keyNames.put(new Byte((byte) 15), "7");
		this.keyNames.put(new Byte((byte) 16), "8");
		this.keyNames.put(new Byte((byte) 17), "9");
		this.keyNames.put(new Byte((byte) 18), "*");
		this.keyNames.put(new Byte((byte) 19), "#");
		this.keyNames.put(new Byte((byte) 20), "Back");
		this.keyNames.put(new Byte((byte) 21), "Delete");
	}

	private byte mapKeyCode(int keyCode)
	{
		byte b = 0;
		// Steps run in order: lookup with the one-entry cache, then the soft-key swap, then the
		// landscape turn. A result of 0 is stored but never reused, so unmapped codes are looked
		// up each time.
		if ((keyCode == this.lastKeyCode) && (this.cachedKeyAction != 0))
		{
			b = this.cachedKeyAction;
		}
		else
		{
			Integer action;
			if ((action = (Integer) this.keyCodeMap.get(new Integer(keyCode))) != null)
				b = action.byteValue();
			this.lastKeyCode = keyCode;
			this.cachedKeyAction = b;
		}
		if (softKeysSwapped)
		{
			if (b == 6)
				b = 7;
			else if (b == 7)
				b = 6;
		}

		// turn direction keys to match the rotated screen
		if (this.landscapeMode)
		{
			// Up becomes Left, Left becomes Down, Down becomes Right and Right becomes Up.
			switch (b)
			{
			case 1:
				b = 3;
				break;
			case 3:
				b = 2;
				break;
			case 2:
				b = 4;
				break;
			case 4:
				b = 1;
				break;
			}
		}
		return b;
	}

	public final void mapKey(int keyCode, byte action)
	{
		this.keyCodeMap.put(new Integer(keyCode), new Integer(action));
	}

	private void resetScreenRect()
	{
		this.screenRect.setBounds(0, 0, super.getWidth(), super.getHeight());
	}

	private void updateViewport()
	{
		if (this.viewport == null)
			this.viewport = new Rect();
		// Swaps position and size axes: a screenRect at 0,0 of 240x320 gives a viewport at 0,0 of
		// 320x240.
		if (this.rotated)
			this.viewport.setBounds(this.screenRect.position.row, this.screenRect.position.col, this.screenRect.size.maxY, this.screenRect.size.maxX);
		else
			this.viewport.copyFrom(this.screenRect);
	}

	private boolean setRotated(boolean rotate, boolean force)
	{
		boolean changed = false;
		// force reapplies the current state, as updateRotation does after a size change. A buffer
		// is made only on a portrait canvas; a rotate request on a landscape canvas clears the
		// buffer instead.
		if ((force) || (this.rotated != rotate))
		{
			this.rotated = rotate;
			if ((rotate) && (!isLandscapeScreen()))
				try
				{
					// The old buffer is dropped and resources are released before allocating the
					// new one.
					this.rotationBuffer = null;
					this.rotationGraphics = null;

					UiManager.getInstance().releaseResources(2);

					this.rotationBuffer = Image.createImage(super.getHeight(), super.getWidth());
					this.rotationGraphics = this.rotationBuffer.getGraphics();
					this.landscapeMode = true;
					changed = true;
				}
				catch (Throwable e)
				{
					UiManager.showAlert("Err", "Screen rotation error!\n" + e.toString(), 3);
					e.printStackTrace();

					// On failure the screen is left unrotated and false is returned.
					this.rotated = false;
					this.landscapeMode = false;
					updateViewport();
				}
			else
			{
				this.rotationBuffer = null;
				this.rotationGraphics = null;
				this.landscapeMode = false;
				changed = true;
			}
			// After a change, the screen buffer is reset, cleared to white and a repaint is
			// requested, so no stale image stays on screen.
			if (changed)
			{
				updateViewport();

				this.screenGraphics.translate(-this.screenGraphics.getTranslateX(), -this.screenGraphics.getTranslateY());
				this.screenGraphics.setClip(0, 0, getWidth(), getHeight());

				int i = this.screenGraphics.getColor();
				this.screenGraphics.setColor(-1);
				this.screenGraphics.fillRect(0, 0, getWidth(), getHeight());
				this.screenGraphics.setColor(i);

				repaint();
			}
		}
		return changed;
	}

	private boolean updateRotation(final int width, final int height)
	{
		// Returns true only when the overlay path is taken. Without a known device full size
		// nothing changes; when rotated, the rotation is reapplied; when the width differs from
		// the full width, an overlay sized to the new width and height is used; when the width
		// matches again, this canvas is restored and the overlay dropped.
		boolean overlayShown = false;

		Displayable cur = Client.getCurrentDisplay();
		// A null display also counts as current, so switching still happens before any display has
		// been set.
		boolean current = ((cur == null) || (cur == UiManager.getInstance().gameScreen) || (cur == this.overlayCanvas)); // is current display

		Bounds fullSize = null;
		if ((this.pageClient.deviceInfo != null) && (this.pageClient.deviceInfo.deviceInfo != null))
			fullSize = this.pageClient.deviceInfo.deviceInfo.fullSize;
		if (fullSize != null)
			if (this.rotated)
			{
				setRotated(this.rotated, true);
				overlayShown = false;
			}
			else if (fullSize.maxX != width)
			{
				if (this.overlayCanvas == null)
				{
					if (this.overlayPanel == null)
						this.overlayPanel = UiManager.createOverlay(width, height);

					this.overlayCanvas = new Canvas()
					{
						private final int canvasWidth = width;
						private final int canvasHeight = height;
	
						public final void paint(Graphics g)
						{
							if (GameScreen.this.overlayPanel != null)
								GameScreen.this.overlayPanel.paintContent(g, 0, 0, this.canvasWidth, this.canvasHeight, true);
						}
	
						public final void sizeChanged(int w, int h)
						{
							super.sizeChanged(w, h);
							// Size changes on the overlay are passed back here, so updateRotation
							// can later restore this canvas.
							UiManager.getInstance().gameScreen.sizeChanged(w, h);
						}
					};
					this.overlayCanvas.setFullScreenMode(true);
					if (current)
						UiManager.getInstance().setCurrent(this.overlayCanvas);
				}
				overlayShown = true;
			}
			else if (this.overlayCanvas != null)
			{
				if (current)
				{
					UiManager.getInstance().setCurrent(this);
					flushGraphics();
				}

				if (this.overlayPanel != null)
				{
					this.overlayPanel.attached = false;
					this.overlayPanel = null;
				}
				this.overlayCanvas = null;
			}
		return overlayShown;
	}
	
	public static UiManager getGame(GameScreen screen)
	{
		return screen.game;
	}
	
	public static Stage getOverlayPanel(GameScreen screen)
	{
		return screen.overlayPanel;
	}
	
}
