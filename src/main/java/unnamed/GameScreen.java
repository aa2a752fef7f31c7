package unnamed;

import com.velteto.client.Client;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen game canvas. It can show a portrait canvas turned by 90 degrees through an offscreen
 * buffer. Input and visibility changes are queued as GridPosition events and handed to the game
 * one at a time from updateFrame.
 */
public final class GameScreen extends GameCanvas
{
	public static boolean softKeysSwapped;

	private PageClient pageClient;

	private Hashtable keyNames;

	public Hashtable keyCodeMap;

	private Mutex drawLock;

	private byte cachedKeyAction;

	private int lastKeyCode;

	private boolean flushEnabled;

	/** Set while a flush runs: MicroEmulator's GameCanvas.flushGraphics paints at once (serviceRepaints). */
	private boolean flushing;

	private Rect clipRect;

	private CommandQueue eventQueue;

	private Canvas overlayCanvas;

	private Stage overlayPanel;

	private boolean rotated;

	private boolean landscapeMode;

	private Graphics screenGraphics;

	private Graphics activeGraphics;

	private Image rotationBuffer;

	private Graphics rotationGraphics;

	private Rect viewport;

	public Rect screenRect;

	private boolean initialized;

	public UiManager game;

	public GameScreen(PageClient paramPageClient)
	{
		// false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
		super(false);
		setFullScreenMode(true);
		pageClient = paramPageClient;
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
	 * The display bounds reported by the device take precedence; the canvas's own width and height
	 * are used only when no bounds are known.
	 */
	public final boolean isLandscape()
	{
		Bounds localBounds = null;
		if ((pageClient.deviceInfo != null) && (pageClient.deviceInfo.deviceInfo != null))
			localBounds = pageClient.deviceInfo.deviceInfo.fullSize;
		if (localBounds == null)
			return isLandscapeScreen();
		return localBounds.maxX > localBounds.maxY;
	}

	/**
	 * Returns true without touching rotation when already landscape; otherwise returns whether
	 * setRotated actually changed the state.
	 */
	public final boolean needsRotation(boolean paramBoolean)
	{
		if (isLandscape())
			return true;
		return setRotated(paramBoolean, false);
	}

	/**
	 * While paused, both flushGraphics overloads return without drawing, so off-screen work is not
	 * shown half-done.
	 */
	public final void pauseFlush()
	{
		this.flushEnabled = false;
	}

	public final void resumeFlush(boolean paramBoolean)
	{
		this.flushEnabled = true;
		if (paramBoolean)
			flushGraphics();
	}

	public final void showNotify()
	{
		super.showNotify();

		// While the overlay canvas exists it stays on display, and no show event is queued.
		if (this.overlayCanvas != null)
		{
			UiManager.getInstance().setCurrent(this.overlayCanvas);
			return;
		}

		// Visibility events are queued only after initialize has run, so the game never sees them
		// before onScreenReady.
		if ((this.game != null) && (this.initialized))
			this.eventQueue.push(new GridPosition((byte) 3, (byte) 1, false, 0, 0));
	}

	public final void hideNotify()
	{
		super.hideNotify();

		if ((this.game != null) && (this.initialized))
			this.eventQueue.push(new GridPosition((byte) 3, (byte) 2, false, 0, 0));
	}

	public final void sizeChanged(int paramInt1, int paramInt2)
	{
		super.sizeChanged(paramInt1, paramInt2);

		updateRotation(paramInt1, paramInt2);
	}

	/**
	 * In landscape mode the whole rotation buffer goes through the rotating overload; otherwise
	 * only the viewport is pushed to the screen.
	 */
	public final void flushGraphics()
	{
		if (!this.flushEnabled)
			return;
		if ((this.landscapeMode) && (this.rotationBuffer != null))
		{
			flushGraphics(0, 0, this.rotationBuffer.getWidth(), this.rotationBuffer.getHeight());
			return;
		}
		this.flushing = true;
		super.flushGraphics(this.viewport.position.col, this.viewport.position.row, this.viewport.size.maxX, this.viewport.size.maxY);
		this.flushing = false;
	}

	/**
	 * Coordinates are relative to the viewport, or to the rotation buffer in landscape mode.
	 */
	public final void flushGraphics(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		if (!this.flushEnabled)
			return;

		if ((this.landscapeMode) && (this.rotationBuffer != null))
		{
			this.clipRect.setBounds(0, 0, 0, 0);

			// The region is clipped to the buffer, and a region entirely outside it draws nothing.
			if (!Rect.intersectCoords(0, 0, this.rotationBuffer.getWidth(), this.rotationBuffer.getHeight(), paramInt1, paramInt2, paramInt3, paramInt4, this.clipRect))
				return;

			// copy the rotated buffer region onto the screen, turned by 90 degrees
			int i = getWidth() - this.clipRect.position.row - this.clipRect.size.maxY;
			int j = this.clipRect.position.col;

			// Transform 5 is Sprite.TRANS_ROT90 and anchor 20 is TOP|LEFT. With a screen 240 wide,
			// a region at x=0, y=10, 100x30 lands at screen x=240-10-30=200, y=0.
			this.screenGraphics.drawRegion(this.rotationBuffer, this.clipRect.position.col, this.clipRect.position.row, this.clipRect.size.maxX, this.clipRect.size.maxY, 5, i, j, 20);

			// The rotated area has width and height swapped, hence the clipped height, then width.
			this.flushing = true;
			super.flushGraphics(this.viewport.position.col + i, this.viewport.position.row + j, this.clipRect.size.maxY, this.clipRect.size.maxX);
			this.flushing = false;
		}
		else
		{
			this.flushing = true;
			super.flushGraphics(this.viewport.position.col + paramInt1, this.viewport.position.row + paramInt2, paramInt3, paramInt4);
			this.flushing = false;
		}
	}

	/**
	 * Null restores the full canvas size. screenRect exists only after the first paint.
	 */
	public final void setScreenRect(Rect paramRect)
	{
		if (paramRect != null)
		{
			this.screenRect.copyFrom(paramRect);
			updateViewport();
			return;
		}
		resetScreenRect();
	}

	/**
	 * True only when the given rect equals screenRect exactly.
	 */
	public final boolean isWithinScreen(Rect paramRect)
	{
		return this.screenRect.equalsRect(paramRect);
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

	public final String getKeyName(byte paramByte)
	{
		return (String) this.keyNames.get(new Byte(paramByte));
	}

	public static boolean isDirectionKey(byte paramByte)
	{
		return (paramByte == 1) || (paramByte == 2) || (paramByte == 3) || (paramByte == 4);
	}

	/**
	 * Swaps 1 with 2 and 3 with 4; any other value gives 0.
	 */
	public static byte getOppositeDirection(byte paramByte)
	{
		int i = 0;
		switch (paramByte)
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

	/**
	 * Coordinates are viewport-relative because beginDraw translates. The previous colour is
	 * restored afterwards.
	 */
	private void fillRectWithColor(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
	{
		Graphics localGraphics;
		int i = (localGraphics = beginDraw()).getColor();

		localGraphics.setColor(paramInt5);
		localGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);

		localGraphics.setColor(i);
		endDraw();
	}

	/**
	 * The viewport is widened to the whole canvas for one clear and flush, then restored from a
	 * copy, because the viewport is changed in place.
	 */
	public final void renderFrame()
	{
		Rect localRect = new Rect(this.viewport);

		this.viewport.setBounds(0, 0, getWidth(), getHeight());
		clearScreen();
		flushGraphics();
		this.viewport.copyFrom(localRect);
	}

	public final void clearScreen()
	{
		// -1 has all RGB bits set, so this fills with white.
		fillRectWithColor(0, 0, getViewportWidth(), getViewportHeight(), -1);
	}

	/**
	 * Acquires drawLock, so every non-null result must be paired with endDraw. Drawing goes to the
	 * rotation buffer in landscape mode, with the origin at the viewport corner and the clip set
	 * to the viewport.
	 */
	private Graphics beginDraw()
	{
		try
		{
			this.drawLock.acquire();
			this.activeGraphics = this.screenGraphics;
			if ((this.landscapeMode) && (this.rotationGraphics != null))
				this.activeGraphics = this.rotationGraphics;
			this.activeGraphics.translate(this.viewport.position.col, this.viewport.position.row);
			this.activeGraphics.setClip(0, 0, this.viewport.size.maxX, this.viewport.size.maxY);
			return this.activeGraphics;
		}
		catch (InterruptedException localInterruptedException)
		{
		}
		// Reached only when interrupted while waiting; the lock is not held then.
		return null;
	}

	/**
	 * The request is intersected with the viewport. If they do not overlap, the clip keeps zero
	 * size and nothing draws.
	 */
	public final Graphics getClipGraphics(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		Graphics localGraphics;
		if ((localGraphics = beginDraw()) != null)
		{
			this.clipRect.setBounds(0, 0, 0, 0);
			Rect.intersectCoords(paramInt1, paramInt2, paramInt3, paramInt4, 0, 0, this.viewport.size.maxX, this.viewport.size.maxY, this.clipRect);
			localGraphics.setClip(this.clipRect.position.col, this.clipRect.position.row, this.clipRect.size.maxX, this.clipRect.size.maxY);
		}
		return localGraphics;
	}

	public final Graphics getGraphicsFor(Rect paramRect)
	{
		return getClipGraphics(paramRect.position.col, paramRect.position.row, paramRect.size.maxX, paramRect.size.maxY);
	}

	/**
	 * Undoes any translation and restores the full clip of whichever surface beginDraw chose
	 * before releasing the lock.
	 */
	public final void endDraw()
	{
		this.activeGraphics.translate(-this.activeGraphics.getTranslateX(), -this.activeGraphics.getTranslateY());
		if (this.activeGraphics == this.rotationGraphics)
			this.activeGraphics.setClip(0, 0, this.rotationBuffer.getWidth(), this.rotationBuffer.getHeight());
		else
			this.activeGraphics.setClip(0, 0, getWidth(), getHeight());

		this.drawLock.release();
	}

	/**
	 * The first paint only sets things up: it takes the canvas graphics, sizes screenRect, clears
	 * and initializes, and skips the normal refresh.
	 */
	public final void paint(Graphics paramGraphics)
	{
		if (this.screenGraphics == null)
		{
			super.paint(paramGraphics);

			this.screenGraphics = super.getGraphics();
			this.screenRect = new Rect(0, 0, super.getWidth(), super.getHeight());

			updateViewport();
			clearScreen();
			initialize();
			return;
		}
		boolean bool = true;
		// A canvas that turned landscape while the device bounds say portrait is re-checked. If
		// that raised the overlay, the game refresh is skipped.
		if (!this.rotated)
			if ((isLandscapeScreen()) && (!isLandscape()))
				if (updateRotation(getWidth(), getHeight()))
					bool = false;
		// A paint that a flush of this canvas caused shows the buffer as it is.
		if (bool && !this.flushing)
		{
			UiManager.getInstance().refreshScreen();
		}
		super.paint(paramGraphics);
	}

	/**
	 * At most one queued event is dispatched per frame, ahead of the animation step.
	 */
	public final void updateFrame()
	{
		this.eventQueue.flushOne();
		UiManager.getInstance().renderHost.update();
	}

	/**
	 * row 2 is a key event with col as press/repeat/release and x as the key action; row 1 is a
	 * pointer event; row 3 is visibility, col 1 for show and 2 for hide.
	 */
	public final void dispatchEvent(final GridPosition gridEvent)
	{
		if (game != null)
		{
			switch(gridEvent.row)
			{
			case 2:
				game.onKeyEvent(gridEvent.col, (byte)gridEvent.x);
				return;
			case 1:
				game.onPointerEvent(gridEvent.col, gridEvent.x, gridEvent.y);
				return;
			// onShow and onHide run on a new thread, so dispatch returns before they finish.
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

	public final void keyPressed(int paramInt)
	{
		byte b = mapKeyCode(paramInt);

		// Without a right soft command, a press of the right soft key reports Back. Repeats and
		// releases still report the soft key.
		if ((!UiManager.getInstance().hasRightSoftCommand()) && (b == 7))
			b = 20;

		eventQueue.push(new GridPosition((byte)2, (byte)0, false, b, 0));
	}

	public final void keyRepeated(int paramInt)
	{
		// Repeats are dropped entirely while UiManager blocks them.
		if (!UiManager.isKeyRepeatBlocked())
		{
			GridPosition gridEvent = new GridPosition((byte)2, (byte)1, true, mapKeyCode(paramInt), 0);
			eventQueue.push(gridEvent);
		}
	}

	public final void keyReleased(int paramInt)
	{
		GridPosition gridEvent = new GridPosition((byte)2, (byte)2, false, mapKeyCode(paramInt), 0);
		eventQueue.push(gridEvent);
	}

	public final void pointerPressed(int paramInt1, int paramInt2)
	{
		// map screen coordinates into the rotated frame
		if (this.landscapeMode)
		{
			// Screen (x, y) becomes (y, width - x). On a screen 240 wide, a tap at (200, 50)
			// becomes (50, 40), then is shifted by the viewport origin.
			int i = paramInt2;
			paramInt2 = getWidth() - paramInt1;
			paramInt1 = i;
		}

		eventQueue.push(new GridPosition((byte)1, (byte)0, false, paramInt1 - this.viewport.position.col, paramInt2 - this.viewport.position.row));
	}

	public final void pointerDragged(int paramInt1, int paramInt2)
	{
		if (this.landscapeMode)
		{
			int i = paramInt2;
			paramInt2 = getWidth() - paramInt1;
			paramInt1 = i;
		}

		eventQueue.push(new GridPosition((byte)1, (byte)1, true, paramInt1 - this.viewport.position.col, paramInt2 - this.viewport.position.row));
	}

	public final void pointerReleased(int paramInt1, int paramInt2)
	{
		if (this.landscapeMode)
		{
			int i = paramInt2;
			paramInt2 = getWidth() - paramInt1;
			paramInt1 = i;
		}
		eventQueue.push(new GridPosition((byte)1, (byte)2, false, paramInt1 - this.viewport.position.col, paramInt2 - this.viewport.position.row));
	}

	private void initialize()
	{
		SystemUtil.getPlatform();
		SystemUtil.registerKeyCodes(this);
		initKeyNames();
		resetScreenRect();
		// Set before onScreenReady, so visibility events raised from that callback on are queued.
		this.initialized = true;
		if (this.game != null)
		{
			this.game.onScreenReady();
		}
	}

	/**
	 * Keys are the action bytes produced by mapKeyCode; 0 is the action of unmapped codes.
	 */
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

	private byte mapKeyCode(int paramInt)
	{
		byte b = 0;
		// Only a non-zero cached action is reused, so an unmapped code is looked up again every
		// time. A code remapped with mapKey keeps its cached action until another code is looked
		// up.
		if ((paramInt == this.lastKeyCode) && (this.cachedKeyAction != 0))
		{
			b = this.cachedKeyAction;
		}
		else
		{
			Integer localInteger;
			if ((localInteger = (Integer) this.keyCodeMap.get(new Integer(paramInt))) != null)
				b = localInteger.byteValue();
			this.lastKeyCode = paramInt;
			this.cachedKeyAction = b;
		}
		// Swapping and rotation are applied after the cache, so the cache always holds the
		// unswapped, unrotated action.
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
			// Up becomes Left, Left becomes Down, Down becomes Right and Right becomes Up,
			// matching the 90 degree turn of the picture.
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

	public final void mapKey(int paramInt, byte paramByte)
	{
		this.keyCodeMap.put(new Integer(paramInt), new Integer(paramByte));
	}

	private void resetScreenRect()
	{
		this.screenRect.setBounds(0, 0, super.getWidth(), super.getHeight());
	}

	/**
	 * When rotated, position and size are swapped: a 240x320 screen rect gives a 320x240 viewport.
	 */
	private void updateViewport()
	{
		if (this.viewport == null)
			this.viewport = new Rect();
		if (this.rotated)
			this.viewport.setBounds(this.screenRect.position.row, this.screenRect.position.col, this.screenRect.size.maxY, this.screenRect.size.maxX);
		else
			this.viewport.copyFrom(this.screenRect);
	}

	/**
	 * A true second argument re-applies the state even when unchanged. Returns true only if the
	 * screen was actually switched.
	 */
	private boolean setRotated(boolean paramBoolean1, boolean paramBoolean2)
	{
		boolean changed = false;
		if ((paramBoolean2) || (this.rotated != paramBoolean1))
		{
			this.rotated = paramBoolean1;
			// The buffer is made only for a portrait canvas; a canvas already landscape is marked
			// rotated but drawn directly.
			if ((paramBoolean1) && (!isLandscapeScreen()))
				try
				{
					this.rotationBuffer = null;
					this.rotationGraphics = null;

					// Old references are dropped and resources released before the full-screen
					// image is allocated.
					UiManager.getInstance().releaseResources(2);

					this.rotationBuffer = Image.createImage(super.getHeight(), super.getWidth());
					this.rotationGraphics = this.rotationBuffer.getGraphics();
					this.landscapeMode = true;
					changed = true;
				}
				catch (Throwable localThrowable2)
				{
					UiManager.showAlert("Err", "Screen rotation error!\n" + localThrowable2.toString(), 3);
					localThrowable2.printStackTrace();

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
			if (changed)
			{
				updateViewport();

				// The screen graphics are reset and the whole canvas painted white before repaint,
				// so no leftover from the old orientation remains.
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

	/**
	 * Acts only when the device reports display bounds. Returns true only when the overlay canvas
	 * is being shown.
	 */
	private boolean updateRotation(final int paramInt1, final int paramInt2)
	{
		boolean bool = false;

		Displayable cur = Client.getCurrentDisplay();
		// The display is switched only when nothing is displayed yet or one of this screen's own
		// canvases is.
		boolean current = ((cur == null) || (cur == UiManager.getInstance().gameScreen) || (cur == this.overlayCanvas)); // is current display

		Bounds localBounds = null;
		if ((this.pageClient.deviceInfo != null) && (this.pageClient.deviceInfo.deviceInfo != null))
			localBounds = this.pageClient.deviceInfo.deviceInfo.fullSize;
		if (localBounds != null)
			if (this.rotated)
			{
				setRotated(this.rotated, true);
				bool = false;
			}
			else if (localBounds.maxX != paramInt1)
			{
				// The overlay is created once and painted at the size captured here. Its
				// sizeChanged forwards to the game screen, so a later matching size removes it
				// again.
				if (this.overlayCanvas == null)
				{
					if (this.overlayPanel == null)
						this.overlayPanel = UiManager.createOverlay(paramInt1, paramInt2);

					this.overlayCanvas = new Canvas()
					{
						private final int canvasWidth = paramInt1;
						private final int canvasHeight = paramInt2;
	
						public final void paint(Graphics paramGraphics)
						{
							if (GameScreen.this.overlayPanel != null)
								GameScreen.this.overlayPanel.paintContent(paramGraphics, 0, 0, this.canvasWidth, this.canvasHeight, true);
						}
	
						public final void sizeChanged(int paramInt1, int paramInt2)
						{
							super.sizeChanged(paramInt1, paramInt2);
							UiManager.getInstance().gameScreen.sizeChanged(paramInt1, paramInt2);
						}
					};
					this.overlayCanvas.setFullScreenMode(true);
					if (current)
						UiManager.getInstance().setCurrent(this.overlayCanvas);
				}
				bool = true;
			}
			else if (this.overlayCanvas != null)
			{
				// Width matches again, so the game screen returns and the overlay panel is
				// detached.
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
		return bool;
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
