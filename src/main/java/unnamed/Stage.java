/*
 * A root-layer page that keeps a stack of pushed elements over its own children and an optional
 * priority-ordered list of overlay items. Key and pointer input goes first to the pushed elements,
 * then to the page's ItemManager, then to the container superclass. Pushing a modal element sets
 * modalActive and stops the children, and removing the last element clears it and resumes them. A
 * timer task on the render host, scheduled every 25 ms, repaints a pulsing highlight around the
 * focused element. setFocused drives the page through showing and hiding with the UiManager and
 * ConnectionHost. A page is identified by mapX and id, written as "major.minor".
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Stage extends ComponentContainer implements IndexFilter {
    public int stepSize = 2;
    public int shadowColor;
    public short cellSize;
    public short cellGap;
    public long defaultPageId;
    public long currentPageId;
    public int scrollOffset;
    /**
     * Counts key events that dispatchKey reports as handled.
     */
    public int moveCount;
    public boolean landscape;
    public boolean pressed;
    public Runnable pendingAction;
    public Style theme;
    public Rect undoStack;
    /**
     * Cleared by every logDisplayTime call, so the display time is logged at most once per time
     * this is set.
     */
    public boolean timingEnabled;
    /**
     * Null until the first addOverlay. Kept in ascending priority order.
     */
    public Vector overlays;
    private RenderHost timerService;
    private Animator animationTask;
    private GameScreen screenBuffer;
    /**
     * Blend level for the highlight. accept keeps it within 0..255 and flips the sign of animStep
     * at either bound.
     */
    private int animPhase;
    private int animStep;
    private Component focusedElement;
    /** Where the highlight was last drawn, in screen coordinates; null when none is shown. */
    private Rect highlightArea;
    public boolean modalActive;
    /**
     * Set while the page is dimmed for a pushed element that asked for it.
     */
    private boolean snapshotPending;
    public ItemManager inputHandler;
    /**
     * StackEntry objects, bottom first. The last element is the top one that takes input first.
     */
    private Vector elementStack;
    public long mapX;
    public long pendingTime;
    public long lastUpdate;

    public final boolean isInteractive() {
        if (this.active && !this.locked) {
            return true;
        }
        return false;
    }

    public Stage() {
        super(null, true);
        focusable = true;
        rootLayer = true;
        wrapFocus = false;
        menuMode = true;
        // updateSize runs before inputHandler is created; it skips updateItems while inputHandler
        // is null.
        updateSize();
        shadowColor = -1;
        // -16777216 is 0xFF000000.
        backgroundColor = -16777216;
        cellSize = 24;
        cellGap = 2;
        theme = Style.createOutline();
        undoStack = new Rect();
        timerService = UiManager.getInstance().renderHost;
        screenBuffer = UiManager.getInstance().gameScreen;
        animPhase = 0;
        animStep = 10;
        elementStack = new Vector();
        inputHandler = new ItemManager(this);
    }

    public final boolean isSamePosition(Stage other) {
        if (mapX == other.mapX && id == other.id) {
            return true;
        }
        return false;
    }

    /**
     * Inverse of formatKey: "12.34" gives LongPair(12, 34). A non-numeric part makes
     * Long.parseLong throw NumberFormatException.
     */
    public static LongPair parseKey(String path) {
        String[] parts = MiscUtils.split(path, '.', false);
        return new LongPair(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
    }

    public final LongPair getKey() {
        return new LongPair(mapX, id);
    }

    /**
     * Gives "12.34" for (12, 34). LongPair.hashCode uses this string, so it must stay consistent
     * with equals on the two longs.
     */
    public static String formatKey(long major, long minor) {
        return new StringBuffer().append("").append(major).append(".").append(minor).toString();
    }

    public final String getKeyString() {
        return formatKey(mapX, id);
    }

    public String toString() {
        return getKeyString();
    }

    public final short getComponentType() {
        return 9;
    }

    /**
     * False only when the page is suspended and no modal element has been pushed. Any modal push
     * makes it true until the stack empties.
     */
    public final synchronized boolean isReady() {
        if (!modalActive && suspended) {
            return false;
        }
        return true;
    }

    /**
     * False when the page is not ready, or when entry is the top element or lies under it in the
     * parent chain. If the top element is of type 10 and something is stacked below it, the
     * element below is used instead. With stack [dialog, type-10 popup], a child of the dialog
     * gives false.
     */
    public final boolean canPlaceAbove(Component entry) {
        boolean ready;
        Component topEntry;
        if ((ready = isReady()) && (topEntry = getTopElement()) != null) {
            if (topEntry.getComponentType() == 10 && elementStack.size() > 1) {
                topEntry = ((StackEntry) elementStack.elementAt(elementStack.size() - 2)).element;
            }
            for (Component current = entry; current != null && ready; current = current.parent) {
                if (current == topEntry) {
                    ready = false;
                }
            }
        }
        return ready;
    }

    public final Component getTopElement() {
        Component entry = null;
        if (!elementStack.isEmpty()) {
            entry = ((StackEntry) elementStack.lastElement()).element;
        }
        return entry;
    }

    /**
     * Searches from the top down and returns the highest element of type -1, or null.
     */
    public final Dialog findRootLayer() {
        Dialog rootLayer = null;
        for (int idx = elementStack.size() - 1; idx >= 0 && rootLayer == null; idx--) {
            StackEntry entry2 = (StackEntry) elementStack.elementAt(idx);
            if (entry2.element.getComponentType() == -1) {
                rootLayer = (Dialog) entry2.element;
            }
        }
        return rootLayer;
    }

    /**
     * Hit-tests in page coordinates from the top down, so the highest element under the point
     * wins.
     */
    public final Component findElementAt(int x, int y) {
        Component entry = null;
        for (int idx = elementStack.size() - 1; idx >= 0 && entry == null; idx--) {
            StackEntry entry2 = (StackEntry) elementStack.elementAt(idx);
            if (entry2.element.bounds.contains(x, y)) {
                entry = entry2.element;
            }
        }
        return entry;
    }

    /**
     * A modal top element gets the key first. If it declines, the page's own handling runs only
     * when the top is then gone or no longer modal, which covers an element that removed itself
     * while handling the key. Without a modal element, the item manager's items are tried before
     * the superclass.
     */
    public final boolean dispatchKey(byte keyCode, byte action) {
        boolean handled = false;
        Component entry = getTopElement();
        if (entry != null && entry.modal) {
            Component top;
            if (!(handled = entry.dispatchKey(keyCode, action)) && ((top = getTopElement()) == null || !top.modal)) {
                handled = super.dispatchKey(keyCode, action);
            }
        } else if (!(handled = inputHandler.isItemSelected(keyCode, action))) {
            handled = super.dispatchKey(keyCode, action);
        }
        if (handled) {
            moveCount++;
        }
        return handled;
    }

    /**
     * A modal top element alone gets navigation; the page's own navigation runs only when there is
     * none.
     */
    public final boolean handleNavigation(byte keyCode, byte action) {
        boolean handled = false;
        Component entry = getTopElement();
        if (entry != null && entry.modal) {
            handled = entry.handleNavigation(keyCode, action);
        } else {
            handled = super.handleNavigation(keyCode, action);
        }
        return handled;
    }

    public final void paintContent(Graphics g, int clipX, int clipY, int clipW, int clipH, boolean isFocused) {
        super.paintContent(g, clipX, clipY, clipW, clipH, isFocused);
        // Items are painted after the page content so they sit on top of it.
        paintItems(g, clipX, clipY, clipH);
    }

    /** The shown element's own soft keys, painted again over the soft-key bar. */
    final void paintItems(Graphics g, int clipX, int clipY, int clipH) {
        // In landscape, the items are painted only in fullscreen or when the display mode is 0.
        if (!landscape || UiManager.isFullscreen() || UiManager.getInstance().getDisplayMode() == 0) {
            ContentScreen bar = UiManager.getInstance().softKeyBar;
            // A screen pushed over the bar (an open menu's) shows its own keys instead.
            if (UiManager.getInstance().getTopScreen() != bar) {
                return;
            }
            inputHandler.paintItems(g, clipX, clipY, clipH, bar);
        }
    }

    public final void paintOverlay(Graphics g, int clipX, int clipY, int clipW, int clipH, boolean isFocused) {
        // The dim overlay while an element asks for it, over the page it is repainted with.
        super.paintOverlay(g, clipX, clipY, clipW, clipH, isFocused);
        // Stacked elements are painted only when focused, bottom to top, each shifted by its own
        // position and clipped to its own size.
        if (isFocused) {
            for (int idx = 0; idx < elementStack.size(); idx++) {
                Component entry = ((StackEntry) elementStack.elementAt(idx)).element;
                entry.paintContent(g, clipX + entry.bounds.position.col, clipY + entry.bounds.position.row, entry.bounds.size.maxX, entry.bounds.size.maxY, true);
            }
        }
    }

    /**
     * When already interactive, focusing runs pendingAction if one is set, otherwise it asks the
     * UiManager to show the page. Otherwise focusing runs the full show sequence. Unfocusing
     * clears the stack, saves the focused child, hides and pauses the children, and leaves the
     * UiManager.
     */
    public final void setFocused(boolean focused) {
        if (focused && isInteractive()) {
            if (pendingAction != null) {
                pendingAction.run();
            } else {
                UiManager.getInstance().showStage(this);
            }
        } else if (focused) {
            // suspended must be set before tick below, which starts the highlight timer only while
            // suspended is true.
            suspended = true;
            visible = true;
            UiManager.getInstance().addStage(this);
            restoreFocus(true);
            logDisplayTime();
            initChildren();
            tick();
        } else {
            suspended = false;
            // Passing false leaves the children unresumed, since pauseChildren follows.
            clearAll(false);
            restoreFocus(false);
            hideChildren();
            UiManager.getInstance().clearStages();
            pauseChildren();
            UiManager.getInstance().removeStage(this);
        }
    }

    public final void initChildren() {
        // Screen rotation is set for this page before its children initialise. The page registers
        // with ConnectionHost before its children and the children after.
        UiManager.getInstance().gameScreen.needsRotation(landscape);
        ConnectionHost.getInstance().register(this);
        super.initChildren();
        ConnectionHost.getInstance().register(getChildren());
    }

    public final void pauseChildren() {
        // The page is unregistered before its children pause, and the connection host is flushed
        // afterwards.
        ConnectionHost.getInstance().unregister(this);
        super.pauseChildren();
        ConnectionHost.getInstance().flush();
    }

    public final void relinkChildren() {
        super.relinkChildren();
        refreshLayout(ContentManager.getInstance());
    }

    /**
     * On focus, the remembered child (currentPageId, else defaultPageId, with 0 meaning none) is
     * passed to focusChild. On unfocus, the focused child's id is saved so the next focus can
     * find it.
     */
    public final void restoreFocus(boolean focused) {
        if (focused) {
            Component entry;
            long buttonId = currentPageId != 0L ? currentPageId : defaultPageId;
            if (buttonId != 0L && (entry = findChildById(buttonId)) != null) {
                focusChild(entry);
            }
        } else {
            Component entry2;
            if ((entry2 = getFocusedChild()) != null) {
                currentPageId = entry2.id;
                unfocusChild(entry2, false);
            } else {
                currentPageId = 0L;
            }
        }
    }

    /**
     * The page's own part comes before its children's: long id of the child focused when the page
     * first shows (0 for none).
     */
    public final boolean loadFromStream(SizedDataReader reader) throws IOException {
        defaultPageId = reader.readLong();
        return super.loadFromStream(reader);
    }

    /**
     * Must write in the same order that loadFromStream reads: defaultPageId first, then the
     * superclass state.
     */
    public final void writeState(PrefixedDataWriter writer) throws IOException {
        writer.writeLong(defaultPageId);
        super.writeState(writer);
    }

    public final void disposeAll() {
        super.disposeAll();
        // Only a landscape page outside fullscreen recomputes its size here.
        if (landscape && !UiManager.isFullscreen()) {
            updateSize();
        }
        if (scrollX == 0 && scrollY == 0) {
            scrollX = -1;
        }
    }

    /**
     * Each stacked element is disposed but stays on the stack.
     */
    public final void updateElements() {
        for (int idx = 0; idx < elementStack.size(); idx++) {
            Component entry = ((StackEntry) elementStack.elementAt(idx)).element;
            entry.disposeAll();
        }
    }

    /**
     * Every stacked element is hidden and finished before the stack is emptied.
     */
    public final void finishChildren() {
        super.finishChildren();
        if (elementStack != null) {
            for (int idx = 0; idx < elementStack.size(); idx++) {
                StackEntry entry = (StackEntry) elementStack.elementAt(idx);
                entry.element.hideChildren();
                entry.element.finishChildren();
            }
            elementStack.removeAllElements();
        }
    }

    /**
     * In landscape the two screen dimensions are taken from the alternate getters, swapped. Items
     * are re-laid out only when the size actually changes.
     */
    public void updateSize() {
        int newWidth = landscape ? UiManager.getInstance().gameScreen.getScreenHeightAlt() : UiManager.getInstance().gameScreen.getScreenWidth();
        int newHeight = landscape ? UiManager.getInstance().gameScreen.getScreenWidthAlt() : UiManager.getInstance().gameScreen.getScreenHeight();
        if (bounds.size.maxX != newWidth || bounds.size.maxY != newHeight) {
            bounds.size.maxX = newWidth;
            bounds.size.maxY = newHeight;
            if (inputHandler != null) {
                inputHandler.updateItems();
            }
        }
    }

    /**
     * The previous top element loses modal, so only the top can be modal. Every element type
     * except 11 becomes modal.
     */
    public final synchronized void pushElement(Component entry, boolean dimBackground) {
        if (entry != null) {
            StackEntry stackEntry;
            Component current;
            if ((current = getTopElement()) != null) {
                current.modal = false;
            }
            // Detaching first means pushing an element that is already stacked moves it to the top
            // instead of adding a second entry.
            detachEntry(entry);
            entry.parent = this;
            entry.attached = true;
            entry.onStack = true;
            entry.modal = entry.getComponentType() != 11;
            stackEntry = new StackEntry();
            stackEntry.element = entry;
            stackEntry.snapshot = dimBackground;
            elementStack.addElement(stackEntry);
            // Only the first modal push stops the children and flushes the connection host. Later
            // ones find modalActive already set.
            if (entry.modal && !modalActive) {
                modalActive = true;
                stopChildren();
                ConnectionHost.getInstance().flush();
            }
            // Only the first dimming push puts the page under the 0x44000000 overlay and repaints
            // the whole screen. Every push activates the element.
            if (dimBackground && !snapshotPending) {
                overlayColor = 1140850688;
                overlayActive = true;
                snapshotPending = true;
                UiManager.getInstance().refreshScreen();
            }
            entry.setActive(true);
        }
    }

    /**
     * Does nothing for an element that is not on the stack. The new top regains modal unless it is
     * of type 11.
     */
    public final synchronized void removeElement(Component entry) {
        if (detachEntry(entry) != null) {
            entry.parent = null;
            entry.attached = false;
            entry.modal = false;
            entry.onStack = false;
            Component current;
            if ((current = getTopElement()) != null) {
                current.modal = current.getComponentType() != 11;
            }
            boolean refreshed = false;
            // The dimming stays on while any remaining entry still asked for it. Otherwise the
            // whole screen is repainted once, and the element's own bounds are not invalidated a
            // second time.
            if (snapshotPending) {
                boolean foundSnapshot = false;
                for (int idx = 0; idx < elementStack.size() && !foundSnapshot; idx++) {
                    foundSnapshot = ((StackEntry) elementStack.elementAt(idx)).snapshot;
                }
                if (!foundSnapshot) {
                    overlayColor = 0;
                    overlayActive = false;
                    snapshotPending = false;
                    // The whole screen, so the soft-key bar is painted again over the stage.
                    UiManager.getInstance().refreshScreen();
                    refreshed = true;
                }
            }
            if (!refreshed) {
                invalidate(true, entry.bounds, true);
            }
            // modalActive must be cleared before resumeChildren, which returns early while it
            // is set.
            if (elementStack.isEmpty()) {
                modalActive = false;
                resumeChildren();
                ConnectionHost.getInstance().register(getChildren());
            }
        }
    }

    /**
     * Detaches every element without calling removeElement and resets all dim and modal state. An
     * empty stack leaves everything as it is, including the overlay flags. clear=true also resumes
     * the children and registers them again.
     */
    public final void clearAll(boolean clear) {
        if (!elementStack.isEmpty()) {
            for (int idx = 0; idx < elementStack.size(); idx++) {
                StackEntry entry = (StackEntry) elementStack.elementAt(idx);
                entry.element.attached = false;
                entry.element.parent = null;
                entry.element.modal = false;
                entry.element.onStack = false;
            }
            elementStack.removeAllElements();
            overlayColor = 0;
            overlayActive = false;
            snapshotPending = false;
            modalActive = false;
            invalidate(true);
            if (clear) {
                resumeChildren();
                ConnectionHost.getInstance().register(getChildren());
            }
        }
    }

    /**
     * Runs only while the page is shown with nothing stacked. Any running highlight task is
     * cancelled before a new one is scheduled, so at most one 25 ms task runs.
     */
    public final void tick() {
        if (suspended && getTopElement() == null) {
            super.tick();
            if (animationTask != null) {
                timerService.cancel(animationTask);
                animationTask = null;
            }
            animationTask = timerService.schedule(this, 25L);
        }
    }

    public final void hideChildren() {
        super.hideChildren();
        stopAnimation();
    }

    public final void stopChildren() {
        if (focusedElement != null) {
            // The animation task is paused rather than cancelled, so resumeChildren can resume it.
            focusedElement.setAnimating(true);
        }
        super.stopChildren();
        if (animationTask != null) {
            animationTask.pause();
        }
    }

    public final void resumeChildren() {
        if (modalActive) {
            return;
        }
        super.resumeChildren();
        if (animationTask != null) {
            animationTask.resume();
        }
    }

    /**
     * Erases the old highlight and restarts the phase at 0. A task is scheduled only if the new
     * element has a focus target and none is already running.
     */
    public final void onFocusChanged(Component focusedElement) {
        synchronized (this) {
            clearHighlight();
            animPhase = 0;
            this.focusedElement = focusedElement;
            if (this.focusedElement != null && this.focusedElement.getFocusTarget() != null && animationTask == null) {
                animationTask = timerService.schedule(this, 25L);
            }
        }
    }

    /**
     * Only resuming (false) has an effect: it schedules the highlight task if the focused element
     * has a focus target and none is running.
     */
    public final void setSuspended(boolean suspended) {
        synchronized (this) {
            if (!suspended && focusedElement.getFocusTarget() != null && animationTask == null) {
                animationTask = timerService.schedule(this, 25L);
            }
        }
    }

    /**
     * Cancels the task outright, unlike stopChildren which only pauses it.
     */
    public final void stopAnimation() {
        if (animationTask != null) {
            timerService.cancel(animationTask);
            animationTask = null;
            if (focusedElement != null) {
                focusedElement.setAnimating(true);
            }
        }
    }

    // Redraws the pulsing highlight around the focus target; the phase bounces between 0 and 255.
    public final boolean accept(int counter) {
        synchronized (this) {
            Component focus = null;
            // In touch mode the highlight is drawn only for elements marked alwaysShow.
            if (focusedElement != null && (focusedElement.alwaysShow || !UiManager.isTouchMode())) {
                focus = focusedElement.getFocusTarget();
            }
            if (focus != null) {
                // In debug mode the box grows by the shadow size on every side: a 40x20 target at
                // (10,10) with border 2 becomes 44x24 at (8,8).
                int x = focus.getLeft();
                int y = focus.getTop();
                int width = focus.bounds.size.maxX;
                int height = focus.bounds.size.maxY;
                int border = focus.getShadowSize();
                if (PageClient.debugEnabled) {
                    x -= border;
                    y -= border;
                    width += border * 2;
                    height += border * 2;
                }
                highlightArea = new Rect(x, y, width, height);
                Graphics g;
                // The graphics color is saved here and restored after drawing, so the clip
                // graphics is returned unchanged.
                int graphicsColor = (g = screenBuffer.getClipGraphics(x, y, width, height)).getColor();
                GraphicsUtils.blendColor(g, backgroundColor, shadowColor, animPhase);
                // The outline stroke is drawn only while the page is not ready.
                if (!isReady()) {
                    GraphicsUtils.drawRoundedRectStroke(g, x, y, width, height, focus.roundCorners, border);
                }
                g.setColor(graphicsColor);
                screenBuffer.endDraw();
                screenBuffer.flushGraphics(x, y, width, height);
                // counter scales the step. With step 10 and counter 1, phase 250 becomes 260; that
                // is over 255, so it goes back to 250 and the step becomes -10, giving 240 next.
                animPhase += animStep * counter;
                if (animPhase > 255 || animPhase < 0) {
                    animPhase -= animStep * counter;
                    animStep *= -1;
                }
            } else if (animationTask != null) {
                clearHighlight();
                timerService.cancel(animationTask);
                animationTask = null;
            }
            return true;
        }
    }

    /**
     * Repaints the page where the highlight was last drawn: in debug mode it lies outside the
     * focused element, which repaints only its own area.
     */
    private void clearHighlight() {
        Rect area = highlightArea;
        highlightArea = null;
        if (area != null) {
            invalidate(true, area, true);
        }
    }

    /**
     * The top element under the point gets the press in its own coordinates: with the element at
     * (10,50), a press at (30,60) arrives as (20,10). A press outside every element is still
     * consumed while the top is modal, and type 2 triggers its back handling. Only then do the
     * item manager and superclass get the event.
     */
    public final boolean handlePointerPressed(byte type, int x, int y) {
        boolean hit = false;
        Component e;
        if ((e = findElementAt(x, y)) != null) {
            e.handlePointerPressed(type, x - e.bounds.position.col, y - e.bounds.position.row);
            hit = true;
        } else if ((e = getTopElement()) != null && e.modal) {
            if (type == 2) {
                e.handleBack();
            }
            hit = true;
        }
        if (!hit) {
            if (!(hit = inputHandler.isItemHit(type, x, y))) {
                hit = super.handlePointerPressed(type, x, y);
            }
        }
        return hit;
    }

    /**
     * Same routing as handlePointerPressed, except that the item manager is skipped.
     */
    public final boolean handleTouch(byte eventType, int x, int y) {
        boolean handled = false;
        Component element;
        if ((element = findElementAt(x, y)) != null) {
            element.handleTouch(eventType, x - element.bounds.position.col, y - element.bounds.position.row);
            handled = true;
        } else if ((element = getTopElement()) != null && element.modal) {
            if (eventType == 2) {
                element.handleBack();
            }
            handled = true;
        }
        if (!handled) {
            handled = super.handleTouch(eventType, x, y);
        }
        return handled;
    }

    /**
     * A modal top element swallows pointer events outside its bounds without any back handling.
     */
    public final boolean dispatchPointer(byte eventType, int x, int y) {
        boolean handled = false;
        Component element;
        if ((element = findElementAt(x, y)) != null) {
            element.dispatchPointer(eventType, x - element.bounds.position.col, y - element.bounds.position.row);
            handled = true;
        } else if ((element = getTopElement()) != null && element.modal) {
            handled = true;
        }
        if (!handled) {
            handled = super.dispatchPointer(eventType, x, y);
        }
        return handled;
    }

    /**
     * Returns the items whose key is among the resource keys of the page and its overlays, in
     * items order and at most one per key. Each key is removed after its first match, and the loop
     * stops once all keys are matched. Keys {5, 7} with item keys [7, 3, 7, 5] give [7, 5]. With
     * no keys the result is empty. Matching uses Integer keys, so collectResourceKeys must store
     * Integer keys.
     */
    public final CacheEntry[] selectMatching(CacheEntry[] items) {
        CacheEntry[] matched = new CacheEntry[0];
        Hashtable savedState = new Hashtable();
        collectResourceKeys(savedState);
        if (!savedState.isEmpty()) {
            Vector found = new Vector();
            for (int idx = 0; idx < items.length && !savedState.isEmpty(); idx++) {
                Integer key = new Integer(items[idx].key);
                if (savedState.containsKey(key)) {
                    found.addElement(items[idx]);
                    savedState.remove(key);
                }
            }
            matched = new CacheEntry[found.size()];
            found.copyInto(matched);
        }
        return matched;
    }

    /**
     * Keeps overlays in ascending priority, with equal priorities after the ones already present.
     * For priorities [1, 3, 3], adding 2 gives [1, 2, 3, 3], while adding 3 is appended at the
     * end.
     */
    public final void addOverlay(BaseItem overlay) {
        if (overlay == null) {
            return;
        }
        overlay.parent = this;
        if (overlays == null) {
            overlays = new Vector();
            overlays.addElement(overlay);
            return;
        }
        BaseItem lastOverlay = (BaseItem) overlays.lastElement();
        if (overlay.priority >= lastOverlay.priority) {
            overlays.addElement(overlay);
            return;
        }
        for (int idx = 0; idx < overlays.size(); idx++) {
            BaseItem overlayRef = (BaseItem) overlays.elementAt(idx);
            if (overlay.priority < overlayRef.priority) {
                overlays.insertElementAt(overlay, idx);
                return;
            }
        }
    }

    /**
     * Ordinary children are searched first, and overlays only when no child has the id.
     */
    public final Component findChildById(long id) {
        Component match;
        if ((match = super.findChildById(id)) == null && overlays != null) {
            Enumeration e = overlays.elements();
            while (match == null && e.hasMoreElements()) {
                BaseItem overlay;
                if ((overlay = (BaseItem) e.nextElement()).id == id) {
                    match = overlay;
                }
            }
        }
        return match;
    }

    public final void collectResourceKeys(Hashtable data) {
        super.collectResourceKeys(data);
        if (overlays != null) {
            Enumeration e = overlays.elements();
            while (e.hasMoreElements()) {
                ((BaseItem) e.nextElement()).collectResourceKeys(data);
            }
        }
    }

    public final void hide() {
        visible = false;
    }

    /**
     * Returns null when the element is not stacked, which callers use as the membership test.
     */
    private StackEntry detachEntry(Component entry) {
        StackEntry entry2;
        if ((entry2 = findEntry(entry)) != null) {
            elementStack.removeElement(entry2);
        }
        return entry2;
    }

    /**
     * Compares by identity, not equals.
     */
    private StackEntry findEntry(Component entry) {
        StackEntry entry2 = null;
        for (int idx = 0; idx < elementStack.size() && entry2 == null; idx++) {
            StackEntry candidate = (StackEntry) elementStack.elementAt(idx);
            if (candidate.element == entry) {
                entry2 = candidate;
            }
        }
        return entry2;
    }

    /**
     * Appends the time since the network finished, in seconds with one decimal, e.g. 2345 ms gives
     * "2.3". networkEndTime is reset so the same load is reported once.
     */
    private void logDisplayTime() {
        if (timingEnabled && PageClient.networkEndTime != 0L) {
            long diff = System.currentTimeMillis() - PageClient.networkEndTime;
            PageClient.timingReport = new StringBuffer().append(PageClient.timingReport).append("  display time: ").append(diff / 1000L).append(".").append(diff % 1000L / 100L).append("\r\n").toString();
            PageClient.networkEndTime = 0L;
        }
        timingEnabled = false;
    }

    // An element pushed on the stack and whether it dims the background.
    private static final class StackEntry {
        public Component element;
        public boolean snapshot;
    }
}
