package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Page-flipping view. In flip mode, keys and touches turn pages with an animated transition. The
 * page-turn indicators blink through accept, which is scheduled as an IndexFilter, and finished
 * transitions report back through onLoaded.
 */
public abstract class PageFlipView extends Component implements LoadListener, IndexFilter {
	/**
	 * Shared by all instances; the first constructor fills it.
	 */
	public static ImageSet imageCache;
	/**
	 * Set on the render host while high-quality turns are available. It also tags a transition's
	 * mode, so onLoaded can tell which kind finished.
	 */
	public static final String HQ_TOKEN = "HP";							//$NON-NLS-1$
	public static final String LQ_TOKEN = "LP";							//$NON-NLS-1$ 
	public byte direction;
	public short autoFlipSeconds;
	public int flipDelay = 0;
	public boolean loopEnabled;
	public boolean drawEnabled = true;
	public boolean turning;
	public ViewState pageState;
	public String hintText;

	// wide-screen-only
	public boolean scrollable;
	public Point scrollOffset = new Point();
	private Bounds dragBounds;

	// auto-flip state
	private Timer autoTimer;
	private Animator autoFlipTask;

	public byte pendingAction;
	public MessageItem pendingItem;

	public Vector pageList;
	private Stage pageSource;
	private CallbackTask pendingLoad;
	private Animator frameTask;
	/**
	 * blinkPhase stays within 0..255. The sign of blinkStep picks the on or off image and flips at
	 * either bound.
	 */
	private int blinkPhase, blinkStep = 10, offsetX, offsetY;
	private boolean flipPending;
	private Rect scratchRect = new Rect();
	
	// state for touch interaction
	private boolean dragging;
	private Point dragStart = new Point();
	private float scrollVelocity, velocityFactor;
	private int deltaX, deltaY;
	private Animator animTask;
	private long lastDragTime;
	
	/**
	 * Position in pageList of the page shown; -1 until a saved page is loaded. PageTurner reads
	 * the entries on either side of it.
	 */
	private int pageIndex;

	public static boolean wideScreen;

	private Rect pageRect;

	public PageFlipView(Component p) {
		super(p);
		if (imageCache == null) {
			imageCache = UiManager.getImageSet();
		}

		pageState = new ViewState();
		pageIndex = -1;
	}

	public static boolean isHighQualityAvailable() {
		return UiManager.getInstance().renderHost.hasValue(HQ_TOKEN);
	}

	public final void onEvent(ResourceEntry event) {
		// On these event kinds, any lock recorded by lockForward or lockBackward is dropped before
		// the superclass handles the event.
		if (event.kind == 4 || event.kind == 5) {
			pendingAction = 0;
		}

		super.onEvent(event);
	}

	public final int getPageCount() {
		return pageState.pageCount;
	}

	/**
	 * Reads the superclass state, then pageState, then lets the subclass load the page with the
	 * pending lock action. The order must match the stream. Always returns true.
	 */
	public final boolean loadFromStream(SizedDataReader din) throws IOException {
		super.loadFromStream(din);

		ActionHandler.getInstance().readState(pageState, din);

		boolean handled = onLoadPage(din, pendingAction);

		// A page appended under a forward lock clears hasPrevious, so no previous page is offered; one
		// put before the rows under a backward lock clears hasNext instead. A replace keeps both.
		if (handled && pendingAction == 2) {
			pageState.hasPrevious = false;
		} else if (handled && pendingAction == 1) {
			pageState.hasNext = false;
		}

		// The action applies to one load only.
		pendingAction = 0;
		return true;
	}

	public boolean onLoadPage(SizedDataReader stream, byte action) throws IOException {
		return false;
	}

	public void writeState(PrefixedDataWriter dout) throws IOException {
		super.writeState(dout);
		DataWriter.getInstance().writeCounter(pageState, dout);
	}

	/**
	 * False for a null list.
	 */
	private boolean isValidIndex(int index) {
		if (pageList != null && index >= 0 && index < pageList.size()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if this view flips its pages automatically and is currently shown.
	 * 
	 * @return true if automatic page flipping may run
	 */
	public final boolean canAutoFlip() {
		if (autoFlipSeconds > 0 && showing && isAttached() && !suspended) {
			return true;
		}

		return false;
	}

	/**
	 * Inactive: leaves flip mode, cancels a pending delayed start and restarts auto-flip. Active:
	 * stops auto-flip and enters flip mode after flipDelay ms, or at once for 0. A negative delay
	 * never enters it.
	 */
	public boolean updateAutoFlip() {
		boolean toggled = super.updateAutoFlip();
		if (!active) {
			if (endFlip(false)) {
				toggled = true;
			}
			if (autoTimer != null) {
				autoTimer.cancel();
				autoTimer = null;
			}
			if (canAutoFlip()) {
				startAutoFlip();
			}
		} else {
			stopAutoFlip();

			if (canFlip()) {
				if (flipDelay > 0) {
					// Only one delayed start is pending at a time.
					if (autoTimer == null) {
						autoTimer = new Timer();
						autoTimer.schedule(new TimerTask() {
							public final void run() {
								// Runs on the Timer thread; cancelling the timer ends that thread,
								// and clearing autoTimer lets a later activation schedule again.
								beginFlip();
								if (autoTimer != null) {
									autoTimer.cancel();
								}
								autoTimer = null;
							}
						}, flipDelay);
					}
				} else if (flipDelay == 0) {
					beginFlip();
				}
			}
		}
		return toggled;
	}

	/**
	 * Synchronized so two callers cannot schedule two repeating tasks.
	 */
	private synchronized void startAutoFlip() {
		if (autoFlipTask == null) {
			// manually handle turning pages
			IndexFilter callback = new IndexFilter() {
				public final boolean accept(int index) {
					// The task stops itself when the view becomes active, when it was cancelled,
					// or when there is only one page.
					if (!active && autoFlipTask != null && (hasNextPage() || hasPrevPage())) {
						// Wrapping is forced on so auto-flip restarts from the first page after
						// the last one. The user's setting is restored afterwards.
						boolean wrap = loopEnabled;

						loopEnabled = true;
						turnPage(true, false, false);
						loopEnabled = wrap;
					} else {
						autoFlipTask = null;
					}
					return autoFlipTask != null;
				}
			};
			// Seconds to milliseconds, e.g. 5 gives 5000.
			autoFlipTask = UiManager.getInstance().renderHost.schedule(callback, autoFlipSeconds * 1000);
		}
	}

	public boolean canFlip() {
		return true;
	}

	/**
	 * Cancels the automatic page flipping task.
	 */
	private void stopAutoFlip() {
		if (autoFlipTask != null) {
			autoFlipTask.cancel();
			autoFlipTask = null;
		}
	}

	public boolean handleNavigation(byte type, byte code) {
		boolean handled = false;

		// Key type 0 with code 5 enters flip mode.
		if (type == 0 && code == 5) {
			handled = beginFlip();
		}
		if (!handled && isFlipping() && (type == 0 || type == 1)) {
			handled = handleKeyTurn(code);
		}

		// A direction key with no neighbour on that side is swallowed, so flip mode is kept at the
		// edge. Otherwise flip mode ends and the superclass handles the key.
		if (!handled && type == 0 && isFlipping() && !locked && GameScreen.isDirectionKey(code)) {
			ComponentContainer container;
			if (parent != null && parent instanceof ComponentContainer) {
				container = (ComponentContainer) parent;
				if (code == 4 || code == 3) {
					handled = container.findNeighbour(this, row, code == 4) == null;
				} else if (code == 1 || code == 2) {
					handled = container.findAdjacent(this, code == 2) == null;
				}
			}

			if (!handled) {
				endFlip(true);
				handled = false;
			}
		}

		if (!handled) {
			handled = super.handleNavigation(type, code);
		}

		return handled;
	}

	/**
	 * Handles the dismissal of an item; dismissing the pending flip item ends the flip mode.
	 * 
	 * @param item
	 *            the item being dismissed
	 * @return <code>true</code> if item is consumed
	 */
	public final boolean dismissItem(MessageItem item) {
		boolean handled = false;

		// Only the flip hint item ends flip mode; other items go to the superclass.
		if (item == pendingItem) {
			handled = endFlip(true);
			Stage stage;
			if (handled && (stage = getStage()) != null) {
				stage.isCycleAvailable();
			}
		}
		if (!handled) {
			handled = super.dismissItem(item);
		}

		return handled;
	}

	/**
	 * Not interactive only while flipping is possible but flip mode is off.
	 */
	public boolean isInteractive() {
		if (canFlip() && !isFlipping()) {
			return false;
		}
		return true;
	}

	public boolean handlePointerPressed(byte type, int x, int y) {
		// In touch mode the first press enters flip mode.
		if (!animationsDisabled && UiManager.isTouchMode() && !isFlipping()) {
			beginFlip();
		}

		if (scrollable) {
			dragBounds = getDragBounds();
			if (dragBounds != null) {
				// Dragging is only allowed when the content is larger than the page along the flip
				// direction. pageRect is set in disposeAll, so this needs the view laid out.
				if ((dragBounds.maxX > pageRect.size.maxX && direction == 1) || (dragBounds.maxY > pageRect.size.maxY && direction == 2)) {
					// allow dragging for this container
					dragging = true;
					dragStart.col = UiManager.pointerX - getLeft();
					dragStart.row = UiManager.pointerY - getTop();
					// Unlocked for the drag; every ending path in handleTouch locks input again.
					UiManager.getInstance().setInputLocked(false);
				} else {
					// don't allow drag attempts when there's nowhere to drag to
					dragBounds = null;
					dragging = false;
				}
			}
		} else {
			handleKeyTurn(type);
		}

		return true;
	}

	public boolean handleTouch(byte code, int x, int y) {
		boolean consumed = false;

		if (dragging) {
			if (code == 0) {
				// reset anim point of inertia
				scrollVelocity = 0;

				dragging = false;
				animTask = null;

				// re-lock if unlocked in handlePointerPressed()
				UiManager.getInstance().setInputLocked(true);
				consumed = true;
			} else if (code == 1) {
				// scroll the container
				deltaX = x - dragStart.col;
				deltaY = y - dragStart.row;

				scrollBy(deltaX, deltaY);
				lastDragTime = System.currentTimeMillis();

				// update drag origin to prevent acceleration of drag movements
				dragStart.col = x;
				dragStart.row = y;

				consumed = true;
			} else if (code == 2 || code == 3) {
				// determine inertia for damped scrolling
				scrollVelocity = 0;

				int delta = 0;
				if (direction == 2) {
					delta = deltaY;
				} else if (direction == 1) {
					delta = deltaX;
				}

				// A fling needs more than 5 px on the last move along the flip axis, released
				// within 100 ms of it. The speed drops by a 35th of the start value per frame,
				// e.g. delta 70 gives 68, 66, ... down to 0.
				if (Math.abs(delta) > 5 && (lastDragTime + 100) > System.currentTimeMillis()) {
					// a fast-fling was detected, apply damped scrolling
					scrollVelocity = delta;
					velocityFactor = scrollVelocity / 35;

					startVelocityFling();
				} else {
					dragging = false;
				}

				// re-lock if unlocked in handlePointerPressed()
				UiManager.getInstance().setInputLocked(true);
				consumed = true;
			}
		}
		if (!consumed) {
			consumed = turning;

			if (!consumed && !animationsDisabled && UiManager.isTouchMode() && !isFlipping()) {
				beginFlip();
			}

			if (!consumed && isFlipping() && code == 2 && !isScrollMode()) {
				// layoutRect positions are relative to pageRect, so the pointer is converted
				// first.
				x = x - pageRect.position.col;
				y = y - pageRect.position.row;

				if (direction == 1) {
					if (hasPrevPage() && layoutRect((byte) 3, isFlipping(), null).contains(x, y)) {
						handleKeyTurn((byte) 3);
						consumed = true;
					}
					if (hasNextPage() && layoutRect((byte) 4, isFlipping(), null).contains(x, y)) {
						handleKeyTurn((byte) 4);
						consumed = true;
					}
				} else if (direction == 2) {
					if (hasPrevPage() && layoutRect((byte) 1, isFlipping(), null).contains(x, y)) {
						handleKeyTurn((byte) 1);
						consumed = true;
					}
					if (hasNextPage() && layoutRect((byte) 2, isFlipping(), null).contains(x, y)) {
						handleKeyTurn((byte) 2);
						consumed = true;
					}
				}
			}
			if (!consumed) {
				consumed = super.handleTouch(code, x, y);
			}
		}

		return consumed;
	}

	/**
	 * While a turn animates, every key is swallowed. Codes 15, 11 and 17 turn all the way to the
	 * first or last page. With loopEnabled, a turn past either end wraps around.
	 */
	private boolean handleKeyTurn(byte code) {
		boolean handled = turning;
		int actual = 0;

		if (!handled && isFlipping()) {
			actual = mirrorAction(code);

			if ((direction == 1 && (actual == 3 || actual == 15))
					|| (direction == 2 && (actual == 1 || actual == 11))) {
				if (hasPrevPage() || (loopEnabled && hasNextPage())) {
					turnPage(false, actual == 15 || actual == 11, true);
					handled = true;
				}
			}
			if ((direction == 1 && (actual == 4 || actual == 17))
					|| (direction == 2 && (actual == 2 || actual == 17))) {
				if (hasNextPage() || (loopEnabled && hasPrevPage())) {
					turnPage(true, actual == 17, true);
					handled = true;
				}
			}
		}

		return handled;
	}

	/**
	 * With layoutDirection 1 a horizontal view is mirrored, so left and right codes swap: 3 with 4,
	 * and 15 with 17. Other codes pass unchanged.
	 */
	private byte mirrorAction(byte code) {
		byte actual = code;
		if (layoutDirection == 1 && direction == 1) {
			switch (code) {
				case 3:
					actual = 4;
					break;
				case 4:
					actual = 3;
					break;
				case 15:
					actual = 17;
					break;
				case 17:
					actual = 15;
					break;
			}
		}
		return actual;
	}

	/**
	 * Renders the current page, retrying after OutOfMemoryError as long as freeMemory allows; the
	 * count passed to it starts at 1. A high-quality turn gets one more try without the
	 * background image. Returns null if every try fails.
	 */
	private Image captureImage(boolean hq) {
		Image result = null;
		int retry = 0;

		// try to render the page, retrying as long as the manager allows
		do {
			try {
				result = renderPage(true, true, true);
			} catch (OutOfMemoryError e) {
				result = null;
			}
		} while (result == null && UiManager.getInstance().freeMemory(++retry));
		if (result == null && pageSource != null && hq) {
			try {
				// last attempt with other render options
				result = renderPage(true, false, true);
			} catch (OutOfMemoryError e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Renders what lies under the page into a new image the size of pageRect: the stage behind
	 * the view (stage), then the view's own background (own), with its image only when full is
	 * set. Pixels the page leaves as they are in this image are what createTiledImage cuts away.
	 */
	private Image renderPage(boolean stage, boolean full, boolean own) {
		Image image = Image.createImage(pageRect.size.maxX, pageRect.size.maxY);
		Graphics g = image.getGraphics();
		Stage root = getStage();
		if (stage && root != null) {
			// The view itself is left out while the stage paints.
			boolean shown = visible;
			visible = false;
			int x = getLeft() + pageRect.position.col;
			int y = getTop() + pageRect.position.row;
			root.paintContent(g, root.bounds.position.col - x, root.bounds.position.row - y, root.bounds.size.maxX, root.bounds.size.maxY, true);
			visible = shown;
		}
		if (own) {
			g.translate(-pageRect.position.col, -pageRect.position.row);
			paintBackground(g, full);
		}
		return image;
	}

	/**
	 * Paints the page over a copy of background and tiles the result. Pixels left as they were in
	 * background get color, so a color whose alpha is 0 (2) makes them transparent and only the
	 * page's own drawing moves over the background.
	 */
	private TiledImage createTiledImage(int color, Image background) {
		Image page = Image.createImage(background.getWidth(), background.getHeight());
		Graphics g = page.getGraphics();
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		paint(g, pageRect.size.maxX, pageRect.size.maxY);
		return TiledImage.createTiles(background, page, color, 255);
	}

	/**
	 * The page area on the screen: pageRect moved to the view's position.
	 */
	private Rect getPageArea() {
		Rect area = new Rect(pageRect);
		area.position.col += getLeft();
		area.position.row += getTop();
		return area;
	}

	/**
	 * turning is cleared last, after the stage is resumed (a high-quality turn stopped it) and the
	 * view redrawn.
	 */
	private void finishTurn(boolean redraw, boolean hq) {
		if (pageSource != null) {
			if (hq) {
				pageSource.resumeChildren();
			}
			pageSource = null;
		}
		if (redraw) {
			invalidate(true);
		}
		turning = false;
	}

	/**
	 * Turns the container to the next page in the given direction.
	 * 
	 * @param forward
	 *            direction of turn
	 * @param loop
	 *            true to turn through all pages up to the first or last one
	 * @param hq
	 *            true for a high-quality transition
	 * @return <code>false</code> if the turn was refused or could not be animated.
	 */
	public final boolean turnPage(boolean forward, boolean loop, boolean hq) {
		// Also returns true when the call is ignored because a turn is already running or there is
		// nowhere to turn.
		boolean result = true;
		Stage stage = getStage();

		if (!canTurn(stage)) {
			return false;
		}

		if (!turning) {
			int style = 0;
			boolean scroll = false;

			// At the first or last in-view page, a flagged saved page next to pageIndex still
			// allows the turn.
			if (!forward && !hasPrevPage() && pageState.hasPrevious) {
				scroll = isValidIndex(pageIndex - 1);
			}
			if (forward && !hasNextPage() && pageState.hasNext) {
				scroll = isValidIndex(pageIndex + 1);
			}
			if (scroll || (loopEnabled && (hasPrevPage() || hasNextPage())) || (!forward && hasPrevPage()) || (forward && hasNextPage())) {
				// Style tells the transition which way to animate: 3 or 4 horizontally (swapped
				// for layoutDirection 1), and 2 or 1 vertically.
				if (direction == 1) {
					if (layoutDirection == 1) {
						style = forward ? 3 : 4;
					} else {
						style = forward ? 4 : 3;
					}
				} else if (direction == 2) {
					style = forward ? 2 : 1;
				}

				// Must be set before captureImage, which reserves buffers on it.
				pageSource = getStage();
				if (hq && pageSource != null) {
					pageSource.stopChildren();
				}

				// Set before capturing, so new turns are refused until finishTurn clears it.
				turning = true;
				PageTurner turner = new PageTurner(this, this, forward, loop, loopEnabled);

				Image screen = captureImage(hq);
				if (screen != null) {
					// Hides the indicators from paint while the pages are captured.
					drawEnabled = false;

					// use transition factory to animate page turn, try to take advantage of tiling
					try {
						// The current page is tiled before apply, and the new page after it.
						TiledImage bufCurrent = createTiledImage(2, screen);

						turner.apply();
						TiledImage bufNext = createTiledImage(2, screen);

						// The stage may have changed during capture, so the turn is undone and
						// refused.
						if (!canTurn(stage)) {
							turner.revert();
							drawEnabled = true;
							finishTurn(true, hq);

							return false;
						}

						// A non-null pendingLoad marks the animation as started; onLoaded finishes
						// the turn.
						pendingLoad = UiManager.getInstance().transitionFactory.render(this, screen, bufCurrent, bufNext, style, this);
						pendingLoad.mode = hq ? HQ_TOKEN : LQ_TOKEN;

						if (hq) {
							UiManager.getInstance().renderHost.unsetValue(LQ_TOKEN);
						}
					} catch (OutOfMemoryError e) {
					}
					// Fallback without tiling: the old page is painted onto screen and the new
					// page onto a copy of it, and both go to the transition.
					if (pendingLoad == null) {
						try {
							// render the new page over top of a copy of the current page and use that copy for the animation
							Image mutable = Image.createImage(screen.getWidth(), screen.getHeight());

							// 0x14 is TOP | LEFT.
							mutable.getGraphics().drawImage(screen, 0, 0, 0x14);
							Image buffer = screen;
							// Reverted so the old page is painted, then applied again for the new
							// one.
							turner.revert();

							Graphics g = buffer.getGraphics();
							g.translate(pageRect.position.col, pageRect.position.row);
							paint(g, pageRect.size.maxX, pageRect.size.maxY);
							g.translate(-pageRect.position.col, pageRect.position.row);
							turner.apply();
							g = mutable.getGraphics();
							g.translate(pageRect.position.col, pageRect.position.row);
							paint(g, pageRect.size.maxX, pageRect.size.maxY);
							g.translate(-pageRect.position.col, pageRect.position.row);

							if (!canTurn(stage)) {
								turner.revert();
								drawEnabled = true;
								finishTurn(true, hq);

								return false;
							}
							pendingLoad = UiManager.getInstance().transitionFactory.render(buffer, mutable, getPageArea(), style, null, this);
							pendingLoad.mode = hq ? HQ_TOKEN : LQ_TOKEN;

							if (hq) {
								UiManager.getInstance().renderHost.unsetValue(LQ_TOKEN);
							}
						} catch (OutOfMemoryError e) {
						}
					}
					drawEnabled = true;
				}
				// No animation could be made, so the turn is applied at once and finished. apply
				// does nothing if the turn is already applied, so this covers a failed capture and
				// a failed transition alike.
				if (pendingLoad == null) {
					Logger.getInstance().log((byte) 1, (short) 1000, null, 23);
					turner.apply();
					finishTurn(true, hq);
					onTurnDone(hq);
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * A null stage is looked up again; if there is none, no turn is allowed. Turns go ahead while
	 * the stage is not ready, or on a ready stage while locked.
	 */
	private boolean canTurn(Stage stage) {
		boolean allowed = false;

		if (stage == null) {
			stage = getStage();
		}
		if (stage != null) {
			allowed = !stage.isReady() || locked;
		}

		return allowed;
	}

	/**
	 * The lock is remembered as action 2, as PageTurner loads a next page: onLoadPage appends the
	 * page and loadFromStream then clears hasPrevious.
	 */
	public final boolean lockForward() {
		boolean locked = false;
		if (ConnectionHost.getInstance().tryLock(this)) {
			pendingAction = 2;
			locked = true;
		}

		return locked;
	}

	/**
	 * Action 1 (a previous page, put before the rows) makes loadFromStream clear hasNext.
	 */
	public final boolean lockBackward() {
		boolean locked = false;
		if (ConnectionHost.getInstance().tryLockReverse(this)) {
			pendingAction = 1;
			locked = true;
		}

		return locked;
	}

	/**
	 * Invoked by page turn animation when asynchronous image transformation has completed.
	 * 
	 * @param result
	 *            result of asynchronous image transformation
	 */
	public final void onLoaded(CallbackTask result) {
		// Called for any task. The low-quality token is set unless high quality is available, and
		// only the pending transition finishes the turn.
		RenderHost system = UiManager.getInstance().renderHost;

		if (!system.hasValue(HQ_TOKEN)) {
			system.setValue(LQ_TOKEN);
		}

		if (result == pendingLoad) {
			pendingLoad = null;

			boolean render = false;
			Stage stage;

			// Redraws when a ready result arrives while the stage is not ready; a high-quality
			// turn always redraws.
			if (result.ready && (stage = getStage()) != null) {
				render = !stage.isReady();
			}

			boolean highQuality = MiscUtils.equalsNullSafe(result.mode, HQ_TOKEN, true);
			finishTurn(render || highQuality, highQuality);
			onTurnDone(highQuality);
		}
	}

	public void disposeAll() {
		super.disposeAll();

		// Cached for layout and drag checks. PageTurner lays the view out again after loading a
		// saved page.
		pageRect = getBounds();

		// Drag scrolling exists only on wide screens with vertical flipping.
		scrollable = wideScreen && direction == 2;
	}

	public void onDetach() {
		super.onDetach();

		removeItem(pendingItem);
		pendingItem = null;

		// Cancelled so a delayed start cannot enter flip mode after detach.
		if (autoTimer != null) {
			autoTimer.cancel();
			autoTimer = null;
		}

		toggleHint(false);
	}

	public void onStart() {
		super.onStart();

		if (isFlipping()) {
			toggleHint(true);
		}

		if (!active && canAutoFlip()) {
			startAutoFlip();
		}
	}

	public void onPause() {
		toggleHint(false);
		// Leaving the page leaves an entered list; its Back to list key goes with it.
		flipPending = false;
		removeItem(pendingItem);
		pendingItem = null;

		animTask = null;
		if (turning) {
			// Spins, yielding, until turnPage on another thread has either created the transition
			// or given up, so a transition started during the pause is cancelled too. The caller
			// is blocked meanwhile.
			while (pendingLoad == null && turning) {
				MiscUtils.yieldThread();
			}
			if (pendingLoad != null) {
				pendingLoad.cancel();
			}

			turning = false;
		}

		stopAutoFlip();
	}

	public void onStop() {
		super.onStop();

		toggleHint(false);

		if (turning && pendingLoad != null) {
			pendingLoad.pause();
		}
		animTask = null;
	}

	public void onResume() {
		super.onResume();

		toggleHint(true);
		if (turning && pendingLoad != null) {
			pendingLoad.resume();
		}
	}

	/**
	 * Updates the flip hint and the scroll offset while flipping; when inactive the offset is handed to
	 * {@link #setScroll(Point)} and reset.
	 * 
	 * @param active
	 *            the new state
	 */
	public final void onDragState(boolean active) {
		// Leaving drag state in flip mode shows the hint and hands the accumulated offset to
		// setScroll. Entering it removes the hint and rebuilds the offset from the current page,
		// e.g. page 2 on a 100 px high page gives row -200.
		if (isFlipping()) {
			if (!active) {
				if (pendingItem == null) {
					Stage stage;
					if ((stage = getStage()) != null && stage.countVisibleFocusables() > 1) {
						if (animationsDisabled || !UiManager.isTouchMode()) {
							pendingItem = createCommand(pendingItem, (byte) 1, (byte) 7, hintText);
						}
					}
					disposeAll();

					// Offsets are stored negated, so they are flipped back for setScroll.
					setScroll(new Point(scrollOffset.col * -1, scrollOffset.row * -1));
					scrollOffset.col = scrollOffset.row = 0;

					invalidate(true);
				}
			} else {
				if (pendingItem != null) {
					removeItem(pendingItem);
					settleScroll();
				}
				pendingItem = null;

				if (scrollable) {
					scrollOffset.col = scrollOffset.row = 0;
					if (dragBounds != null) {
						int pos = getCurrentPage();

						if (direction == 2) {
							scrollOffset.row = -(pos * pageRect.size.maxY);
						} else if (direction == 1) {
							scrollOffset.col = -(pos * pageRect.size.maxX);
						}
					}

					onScrollSettled();
				}
			}
		}
	}

	public void settleScroll() {
		if (canFlip() && !isFlipping()) {
			command = createCommand(command, (byte) 2, (byte) 8, null);
		}
	}

	public final boolean isFlipping() {
		// Flip mode is on while locked, or after beginFlip.
		if (locked || flipPending) {
			return true;
		}
		return false;
	}

	public final Component activeContainer() {
		if (isFlipping()) {
			return null;
		}
		return this;
	}

	/**
	 * Updates the stage, the pending item and the hint after the flip mode has changed.
	 */
	public void applyFlipMode() {
		Stage stage;
		if ((stage = getStage()) != null) {
			stage.setSuspended(isFlipping());
		}

		if (isFlipping()) {
			// The hint item appears only with more than one page, and not for animated touch
			// input.
			if (stage != null && stage.countVisibleFocusables() > 1) {
				if (animationsDisabled || !UiManager.isTouchMode()) {
					pendingItem = createCommand(pendingItem, (byte) 1, (byte) 7, hintText);
				}
			}
			disposeAll();
			toggleHint(true);
		} else {
			toggleHint(false);
			removeItem(pendingItem);
			pendingItem = null;
			settleScroll();
		}
	}

	public final boolean beginFlip() {
		boolean started = false;
		// With direction 0 the view never flips.
		if (direction != 0 && !isFlipping() && !flipPending && canFlip()) {
			flipPending = true;
			applyFlipMode();
			invalidate(true);
			started = true;
		}
		return started;
	}

	public final boolean endFlip(boolean redraw) {
		boolean ended = false;
		// Never ends while locked. With animated touch input, it ends only when auto-flip can run.
		if (!locked && flipPending && (animationsDisabled || !UiManager.isTouchMode() || canAutoFlip())) {
			flipPending = false;
			applyFlipMode();
			if (redraw) {
				invalidate(true);
			}
			ended = true;
		}
		return ended;
	}

	/**
	 * Draws the indicators only when flipping is allowed and auto-flip is not running. The image
	 * points to side 4; mirroring and rotation turn it toward sides 3, 1 and 2. With layoutDirection
	 * 1, the start side is on the right.
	 */
	public void paint(Graphics g, int w, int h) {
		Image back = isFlipping() ? imageCache.flipImage : imageCache.staticImage;
		boolean flip = canFlip() && (!canAutoFlip() || active);
		if (flip && drawEnabled && back != null) {
			if (direction == 1) {
				if (!isFlipping() || isAtStart() || pageState.hasPrevious) {
					if (layoutDirection == 1) {
						Rect flipRect = layoutRect((byte) 4, isFlipping(), null);
						g.drawRegion(back, 0, 0, back.getWidth(), back.getHeight(),
								Sprite.TRANS_NONE, flipRect.position.col, flipRect.position.row, Graphics.TOP | Graphics.LEFT);

					} else {
						Rect flipRect = layoutRect((byte) 3, isFlipping(), null);
						g.drawRegion(back, 0, 0, back.getWidth(), back.getHeight(), Sprite.TRANS_MIRROR,
								flipRect.position.col, flipRect.position.row, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (!isFlipping() || isAtEnd() || pageState.hasNext) {
					if (layoutDirection == 1) {
						Rect flipRect = layoutRect((byte) 3, isFlipping(), null);
						g.drawRegion(back, 0, 0, back.getWidth(), back.getHeight(), Sprite.TRANS_MIRROR,
								flipRect.position.col, flipRect.position.row, Graphics.TOP | Graphics.LEFT);
					} else {
						Rect flipRect = layoutRect((byte) 4, isFlipping(), null);
						g.drawRegion(back, 0, 0, back.getWidth(), back.getHeight(),
								Sprite.TRANS_NONE, flipRect.position.col, flipRect.position.row, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else if (direction == 2) {
				if (!isFlipping() || isAtStart() || pageState.hasPrevious) {
					Rect flipRect = layoutRect((byte) 1, isFlipping(), null);
					g.drawRegion(back, 0, 0, back.getWidth(), back.getHeight(), Sprite.TRANS_ROT270,
							flipRect.position.col, flipRect.position.row, Graphics.TOP | Graphics.LEFT);
				}
				if (!isFlipping() || isAtEnd() || pageState.hasNext) {
					Rect flipRect = layoutRect((byte) 2, isFlipping(), null);
					g.drawRegion(back, 0, 0, back.getWidth(), back.getHeight(), Sprite.TRANS_ROT90,
							flipRect.position.col, flipRect.position.row, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Computes the bounds of the page turn indicator for the given side.
	 * @param direction side of the indicator
	 * @param flipping true to place the indicator at the edge, false to place it next to the middle
	 * @param result rectangle to fill, or null for a new one
	 * @return the filled rectangle
	 */
	private Rect layoutRect(byte direction, boolean flipping, Rect result) {
		if (result == null) {
			result = new Rect();
		}

		Image image;
		if ((image = isFlipping() ? imageCache.flipImage : imageCache.staticImage) != null) {
			result.size.maxX = image.getWidth() + (isFlipping() ? 1 : 0);
			result.size.maxY = image.getHeight() + (isFlipping() ? 1 : 0);
		}

		// Computed here if disposeAll has not run yet.
		if (pageRect == null) {
			pageRect = getBounds();
		}
		Rect itemRect = pageRect;

		if (direction == 3) {
			result.position.col = flipping ? 1 : ((itemRect.size.maxX / 2) - result.size.maxX);
			result.position.row = itemRect.size.maxY - result.size.maxY;
		}
		if (direction == 4) {
			result.position.col = flipping ? itemRect.size.maxX - result.size.maxX : (itemRect.size.maxX / 2) + 1;
			result.position.row = itemRect.size.maxY - result.size.maxY;
		}
		if (direction == 1 || direction == 2) {
			if (layoutDirection == 1) {
				result.position.col = 1;
			} else {
				result.position.col = itemRect.size.maxX - result.size.maxX;
			}

			if (direction == 1) {
				result.position.row = flipping ? 0 : (itemRect.size.maxY / 2) - result.size.maxY;
			}
			if (direction == 2) {
				result.position.row = flipping ? itemRect.size.maxY - result.size.maxY : (itemRect.size.maxY / 2) + 1;
			}
		}

		return result;
	}

	/**
	 * Called each frame. Draws the blink image straight to the screen over each indicator and
	 * flushes only that rectangle. Always returns true.
	 */
	public boolean accept(int seq) {
		Image flash = blinkStep > 0 ? imageCache.blinkOnImage : imageCache.blinkOffImage;
		if (flash != null) {
			GameScreen gs = UiManager.getInstance().gameScreen;
			Rect dest;
			Graphics g;

			if (direction == 1) {
				if (!isFlipping() || isAtStart() || pageState.hasPrevious) {
					if (layoutDirection == 1) {
						dest = layoutRect((byte) 4, isFlipping(), scratchRect);
						dest.position.col += offsetX;
						dest.position.row += offsetY;

						g = gs.getGraphicsFor(dest);
						g.drawRegion(flash, 0, 0, flash.getWidth(), flash.getHeight(),
								Sprite.TRANS_NONE, dest.position.col, dest.position.row, Graphics.TOP | Graphics.LEFT);
						gs.endDraw();
						gs.flushGraphics(dest.position.col, dest.position.row, dest.size.maxX, dest.size.maxY);
					} else {
						dest = layoutRect((byte) 3, isFlipping(), scratchRect);
						dest.position.col += offsetX;
						dest.position.row += offsetY;

						g = gs.getGraphicsFor(dest);
						g.drawRegion(flash, 0, 0, flash.getWidth(), flash.getHeight(), Sprite.TRANS_MIRROR, dest.position.col, dest.position.row, Graphics.TOP | Graphics.LEFT);
						gs.endDraw();
						gs.flushGraphics(dest.position.col, dest.position.row, dest.size.maxX, dest.size.maxY);
					}
				}
				if (!isFlipping() || isAtEnd() || pageState.hasNext) {
					if (layoutDirection == 1) {
						dest = layoutRect((byte) 3, isFlipping(), scratchRect);
						dest.position.col += offsetX;
						dest.position.row += offsetY;

						g = gs.getGraphicsFor(dest);
						g.drawRegion(flash, 0, 0, flash.getWidth(), flash.getHeight(), Sprite.TRANS_MIRROR, dest.position.col, dest.position.row, Graphics.TOP | Graphics.LEFT);
						gs.endDraw();
						gs.flushGraphics(dest.position.col, dest.position.row, dest.size.maxX, dest.size.maxY);
					} else {
						dest = layoutRect((byte) 4, isFlipping(), scratchRect);
						dest.position.col += offsetX;
						dest.position.row += offsetY;

						g = gs.getGraphicsFor(dest);
						g.drawRegion(flash, 0, 0, flash.getWidth(), flash.getHeight(), Sprite.TRANS_NONE, dest.position.col, dest.position.row, Graphics.TOP | Graphics.LEFT);
						gs.endDraw();
						gs.flushGraphics(dest.position.col, dest.position.row, dest.size.maxX, dest.size.maxY);
					}
				}
			} else if (direction == 2) {
				if (!isFlipping() || isAtStart() || pageState.hasPrevious) {
					dest = layoutRect((byte) 1, isFlipping(), scratchRect);
					dest.position.col += offsetX;
					dest.position.row += offsetY;

					g = gs.getGraphicsFor(dest);
					g.drawRegion(flash, 0, 0, flash.getWidth(), flash.getHeight(), Sprite.TRANS_ROT270, dest.position.col, dest.position.row, Graphics.TOP | Graphics.LEFT);
					gs.endDraw();
					gs.flushGraphics(dest.position.col, dest.position.row, dest.size.maxX, dest.size.maxY);
				}
				if (!isFlipping() || isAtEnd() || pageState.hasNext) {
					dest = layoutRect((byte) 2, isFlipping(), scratchRect);
					dest.position.col += offsetX;
					dest.position.row += offsetY;

					g = gs.getGraphicsFor(dest);
					g.drawRegion(flash, 0, 0, flash.getWidth(), flash.getHeight(), Sprite.TRANS_ROT90, dest.position.col, dest.position.row, Graphics.TOP | Graphics.LEFT);
					gs.endDraw();
					gs.flushGraphics(dest.position.col, dest.position.row, dest.size.maxX, dest.size.maxY);
				}
			}
		}

		// seq scales the step. E.g. phase 250, step 10 and seq 1 give 260, which is out of range,
		// so the phase returns to 250 and the step becomes -10.
		blinkPhase += blinkStep * seq;

		if (blinkPhase > 0xFF || blinkPhase < 0) {
			blinkPhase -= blinkStep * seq;
			blinkStep *= -1;
		}

		return true;
	}

	/**
	 * Starts or stops the animation of the page-turn indicator while flipping.
	 * 
	 */
	private void toggleHint(boolean active) {
		if (active) {
			if (isFlipping() && imageCache.blinkOnImage != null
					&& imageCache.blinkOffImage != null) {
				if (frameTask != null) {
					toggleHint(false);
				}
				offsetX = getLeft() + pageRect.position.col;
				offsetY = getTop() + pageRect.position.row;

				// 25 ms between frames.
				frameTask = UiManager.getInstance().renderHost.schedule(this, 25);
			}
		} else if (frameTask != null) {
			UiManager.getInstance().renderHost.cancel(frameTask);
			frameTask = null;
		}
	}

	/**
	 * Returns <code>true</code> if there is content before the visible part: the container is scrolled away from its
	 * start, or a previous page exists.
	 * 
	 * @return <code>true</code> if there is content before the visible part
	 */
	public final boolean isAtStart() {
		boolean at = false;

		// Only vertical scrolling is reported; a horizontal scroll view always gives false.
		if (isScrollMode() && dragBounds != null) {
			if (direction == 2) {
				at = scrollOffset.row < 0;
			}
		} else {
			at = hasPrevPage();
		}

		return at;
	}

	/**
	 * Returns <code>true</code> if there is content after the visible part: the container is not scrolled to its end,
	 * or a next page exists.
	 * 
	 * @return <code>true</code> if there is content after the visible part
	 */
	public final boolean isAtEnd() {
		boolean at = false;

		if (isScrollMode() && dragBounds != null) {
			if (direction == 2) {
				// E.g. content 300 px, page 100 px, offset -150: 250 < 300, so more content
				// follows. At -200 the end is reached.
				at = dragBounds.maxY > Math.abs(scrollOffset.row - pageRect.size.maxY);
			}
		} else {
			at = hasNextPage();
		}

		return at;
	}

	/**
	 * Keeps each offset between page size minus content size and 0, checked only on the side moved
	 * toward. E.g. 300 px content on a 100 px page keeps row in -200..0. Returns true only if the
	 * offset changed.
	 */
	private boolean scrollBy(int dx, int dy) {
		boolean scrolled = false;

		if (dragBounds != null) {
			int xBefore = scrollOffset.col;
			int yBefore = scrollOffset.row;

			int leftBound = pageRect.size.maxX;
			int topBound = pageRect.size.maxY;

			scrollOffset.row = scrollOffset.row + dy;
			scrollOffset.col = scrollOffset.col + dx;

			// ensure that the page doesn't scroll above the top of it's region
			if (dy < 0) {
				if (scrollOffset.row + dragBounds.maxY < topBound) {
					scrollOffset.row = topBound - dragBounds.maxY;
				}
			} else if (dy > 0 && scrollOffset.row > 0) {
				scrollOffset.row = 0;
			}
			// restrict the box from scrolling beyond the left so content remains visible
			if (dx < 0) {
				if (scrollOffset.col + dragBounds.maxX < leftBound) {
					scrollOffset.col = leftBound - dragBounds.maxX;
				}
			} else if (dx > 0 && scrollOffset.col > 0) {
				scrollOffset.col = 0;
			}

			if (scrollOffset.col != xBefore || scrollOffset.row != yBefore) {
				invalidate(true);
				scrolled = true;
			}
		}

		return scrolled;
	}

	public abstract Bounds getDragBounds();

	public abstract void setScroll(Point point);

	public abstract int getCurrentPage();

	public abstract boolean hasNextPage();

	public abstract boolean hasPrevPage();

	public abstract void showPrevPage();

	public abstract void showNextPage();

	public abstract void onScrollSettled();

	public void onTurnDone(boolean highQuality) {

	}

	/**
	 * Applies or removes the scroll offset on the graphics of a scrollable container.
	 * 
	 * @param g
	 *            the graphics to translate
	 * @param backward
	 *            <code>true</code> to apply the offset, <code>false</code> to remove it
	 */
	public final void layoutFlip(Graphics g, boolean backward) {
		if (scrollable) {
			if (backward) {
				g.translate(scrollOffset.col, scrollOffset.row);
			} else {
				g.translate(-scrollOffset.col, -scrollOffset.row);
			}
		}
	}

	/**
	 * Returns <code>true</code> when scrollable status has been enabled and touch-motion input has been allowed.
	 * 
	 * @return <code>true</code> when scrollable status has been enabled and touch-motion input has been allowed
	 */
	public final boolean isScrollMode() {
		if (scrollable && UiManager.isTouchMode()) {
			return true;
		}
		return false;
	}

	/**
	 * Applies damped scrolling to the scroll position of a container which has just been released from a drag.
	 * 
	 */
	private void startVelocityFling() {
		// Each frame reduces the speed by velocityFactor and scrolls by it. The fling ends,
		// relocking input, once a frame moves nothing, e.g. at a bound.
		if (scrollVelocity != 0) {
			// a fast-fling was detected, apply damped scrolling
			if (animTask != null) {
				UiManager.getInstance().renderHost.cancel(animTask);
				animTask = null;
			}
			IndexFilter callback = new IndexFilter() {
				public final boolean accept(int seq) {
					boolean success = false;

					if (animTask != null && scrollVelocity != 0) {
						scrollVelocity -= velocityFactor;
						int scroll = (int) scrollVelocity;

						if (direction == 2) {
							success = scrollBy(0, scroll);
						} else if (direction == 1) {
							success = scrollBy(scroll, 0);
						}
					}
					if (!success) {
						scrollVelocity = 0;
						dragging = false;
						UiManager.getInstance().setInputLocked(true);
						animTask = null;
					}
					return success;
				}
			};
			animTask = UiManager.getInstance().renderHost.schedule(callback, 10);
		}
	}

	/**
	 * Package access for PageTurner.
	 */
	int getPageIndex() {
		return pageIndex;
	}

	void incrementPageIndex() {
		pageIndex++;
	}

	void decrementPageIndex() {
		pageIndex--;
	}
}
