/*
 * Keeps a tree of UI components and routes painting, lifecycle calls, input and focus through it.
 * Focus changes from arrow navigation, pointer presses, touches and menu shortcuts all go through
 * accept, which updates focusIndex, the children's focused flags and their visuals; unfocusChild
 * clears the focus directly instead. Arrow navigation either steps through the row-sorted list
 * (moveFocus) or searches by row and column (moveFocusDirection with findNeighbour and
 * findAdjacent). Key, pointer and touch events go first to the focused or hit child, with
 * coordinates shifted by that child's bounds position, and reach the superclass only when the
 * child does not handle them. In menu mode, buildPopups shows a key-name tooltip for each shortcut
 * child, and clearPopups removes them again.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds Component children in paint order and, when created with a focus list, a second list of the
 * same children sorted by row for focus navigation. Lifecycle and state calls run on the
 * superclass first, then on each child in list order.
 */
public class ComponentContainer extends Component
{
    /**
     * Paint order: floating children stay at the front, sorted by ascending zOrder, and
     * non-floating children are appended behind them, so they are painted later.
     */
    private Vector children = new Vector();
    /**
     * Null unless the constructor was asked for a focus list. When it exists, addChild puts every
     * child here as well, sorted by the row field. A new child is inserted before the first entry
     * with a strictly greater row, so equal rows keep their insertion order.
     */
    private Vector focusables;

    /**
     * Tooltips made by buildPopups. Null whenever none are shown, which is what hasPopups tests.
     */
    private Vector popups;

    /**
     * Last direction that moveFocusDirection moved the focus in. A value of 0 means none has been
     * recorded yet, and isCycleAvailable then treats it as 1.
     */
    private byte focusMode;
    public boolean wrapFocus = true;
    /**
     * Index into focusables, or -1 when no child has focus. Only accept sets it to a real index,
     * and accept only runs when a focus list exists, so getFocusedChild can read focusables
     * without a null check.
     */
    private int focusIndex = -1;
    /**
     * When set, handleNavigation searches for the next child by row and column. When clear,
     * directions 1 and 2 just step backward or forward through the list.
     */
    public boolean linearNav = true;
    /**
     * Enables the shortcut path in focusItemOfType and handleNavigation, and enables tooltip
     * creation in buildPopups.
     */
    public boolean menuMode = false;

    public final boolean hasFocusables()
    {
        if (this.focusables != null)
            return true;
        return false;
    }

    public ComponentContainer(Component parent, boolean forceFocusList)
    {
        super(parent);
        if (forceFocusList)
            this.focusables = new Vector();
    }

    /**
     * A blocked tag drops the child silently. A type-17 child is only accepted by a type-9
     * container, which treats it as a Stage overlay and does not list it as a child. If memory
     * runs out, the error is logged instead of thrown, and the child may already be in children
     * without being in focusables.
     */
    public void addChild(Component newChild)
    {
        try
        {
            if (newChild.tag != null && UiManager.isBlocked(newChild.tag))
                return;

            if (newChild.getComponentType() == 17)
            {
                if (this.getComponentType() == 9)
                {
                    ((Stage) this).addOverlay((BaseItem) newChild);
                    return;
                }
                System.out.println("Err: Unable to add Menu Item to the componenet: " + this);
                return;
            }
            // A detached child is replaced by the instance already registered under the same id,
            // so one id maps to one shared instance; when none is registered yet, this child
            // becomes that instance.
            if (newChild.detached)
            {
                UiManager ui = UiManager.getInstance();
                Component local = ui.findById(newChild.id);
                if (local != null)
                {
                    newChild = local;
                } else
                {
                    ui.register(newChild);
                }
            }

            boolean inserted = false;

            // Worked example: for children [F(z1), F(z5), N], a new floating child with z3 passes
            // z1 and is inserted before z5, giving [F1, F3, F5, N]. A new child with z9 is
            // inserted before N, the first non-floating entry.
            if (newChild.floating)
            {
                for (int i = 0; i < this.children.size() && !inserted; i++)
                {
                    Component ex = (Component) this.children.elementAt(i);
                    if (!ex.floating || newChild.zOrder < ex.zOrder)
                    {
                        this.children.insertElementAt(newChild, i);
                        inserted = true;
                    }
                }
            }
            if (!inserted)
                this.children.addElement(newChild);

            newChild.parent = this;
            // Worked example: focus rows [0, 1, 1, 2] plus a new child with row 1 gives index 3,
            // just before the row-2 entry. focusIndex is not shifted by this insertion.
            if (hasFocusables())
            {
                boolean sorted = false;
                for (int i = 0; !sorted && i < this.focusables.size(); i++)
                {
                    Component ex = (Component) this.focusables.elementAt(i);
                    if (newChild.row < ex.row)
                    {
                        this.focusables.insertElementAt(newChild, i);
                        sorted = true;
                    }
                }
                if (!sorted)
                    this.focusables.addElement(newChild);
            }
        } catch (OutOfMemoryError e)
        {
            Logger.getInstance().log((byte) 1, (short) 1000, null, 21);
        }
    }

    /**
     * Returns a new array holding the current children, so changing the array leaves the
     * container's lists untouched.
     */
    public final Component[] getChildren()
    {
        Component[] store = new Component[this.children.size()];
        this.children.copyInto(store);
        return store;
    }

    /**
     * Does nothing and returns false when nothing is focused. Each step moves by one, so the index
     * only leaves the range by a single position; with wrapFocus set, the condition resets it to
     * the other end. Example: with 4 entries and focusIndex 3 moving forward, the index becomes 4
     * and is reset to 0. The loop ends once the index comes back to focusIndex, so a list where no
     * other entry can focus returns false.
     */
    public final boolean moveFocus(boolean forward)
    {
        boolean moved = false;
        if (hasFocusables() && this.focusables.size() > 0 && this.focusIndex != -1)
        {
            int max = this.focusables.size();
            int inc = forward ? 1 : -1;
            int index = this.focusIndex + inc;
            // Past either end the index wraps around when wrapFocus is set
            while (index != this.focusIndex && (index >= 0 && index != max || 
                (wrapFocus && (index = index < 0 ? max - 1 : 0) != this.focusIndex)))
            {
                Component elem = (Component) this.focusables.elementAt(index);
                if (elem.canFocus())
                {
                    accept(index);
                    return true;
                }
                index += inc;
            }
        }
        return moved;
    }

    /**
     * Matches by identity, not equality. A child that is not in the focus list is ignored. If the
     * matched child cannot focus, accept moves on to the next entry that can.
     */
    public final void focusChild(Component child)
    {
        if (hasFocusables())
        {
            Enumeration iter = this.focusables.elements();
            int index = 0;
            while (iter.hasMoreElements())
            {
                Object elem = iter.nextElement();
                if (elem == child)
                {
                    accept(index);
                    return;
                }
                index++;
            }
        }
    }
	 
	 /**
	  * Only acts on a child whose focused flag is set. It resets focusIndex whichever entry that
	  * index pointed at. The visual is only redrawn when dirty is set, and it uses the same
	  * selectable and debug rule that accept applies to the previous focus.
	  */
	 public final void unfocusChild( Component child, boolean dirty )
    {
        if (!child.focused)
			return;
			
		child.focused = false;
		
		this.focusIndex = -1;
		
		if ( child.isSelectable() && !PageClient.debugEnabled )
		{
			if (dirty)
				child.setFocusedVisual( true );
		}
		else
		{
			if (dirty)
				child.setUnfocusedVisual( true );
		}
    }

    /**
     * Only works in menu mode. It focuses the first entry in row order whose itemType equals type
     * and that can focus, and returns whether one was found.
     */
    public final boolean focusItemOfType(byte type)
    {
        boolean needFocus = false;
        if (hasFocusables() && this.menuMode)
        {
            Enumeration iter = this.focusables.elements();
            while (iter.hasMoreElements() && !needFocus)
            {
                Component elem = (Component) iter.nextElement();
                if (elem.itemType == type && elem.canFocus())
                {
                    focusChild(elem);
                    needFocus = true;
                }
            }
        }
        return needFocus;
    }

    /**
     * Coordinates are in this container's space, the same space as the children's bounds. Floating
     * children are never hit. When several children overlap, the first one in list order wins, and
     * that is row order when a focus list exists.
     */
    public final Component findChildAt(int x, int y)
    {
        Component target = null;
        Enumeration iter = this.focusables != null ? this.focusables.elements() : this.children.elements();
        while (iter.hasMoreElements() && target == null)
        {
            Component elem = (Component) iter.nextElement();
            if (!elem.floating && elem.bounds.contains(x, y))
                target = elem;
        }

        return target;
    }

    /** A container with a focus list hands the focus on to its first child that can take it. */
    public void setFocusedVisual(boolean repaint)
    {
        // With no focus list, accept does nothing. If no entry can focus, accept leaves focusIndex
        // at -1.
        if (getFocusedChild() == null)
            accept(0);
        super.setFocusedVisual(repaint);
    }

    public Component getFocusedChild()
    {
        Component target = null;
        if (this.focusIndex != -1)
            target = (Component) this.focusables.elementAt(this.focusIndex);
        return target;
    }

    /**
     * Searches direct children only and does not look into nested containers. Returns the first
     * child whose id matches, or null.
     */
    public Component findChildById(long searchId)
    {
        Component target = null;
        Enumeration iter = this.children.elements();
        while (target == null && iter.hasMoreElements())
        {
            Component elem;
            if ((elem = (Component) iter.nextElement()).id == searchId)
                target = elem;
        }
        return target;
    }

    /**
     * Collects this component's keys first, then each child's keys, recursively.
     */
    public void collectResourceKeys(Hashtable parms)
    {
        super.collectResourceKeys(parms);
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
            ((Component) iter.nextElement()).collectResourceKeys(parms);
    }

    /**
     * The non-short-circuit |= makes every child read its part of the stream even after an earlier
     * part reports a change. Skipping a child would misalign everything read after it.
     */
    public boolean loadFromStream(SizedDataReader reader) throws IOException
    {
        boolean modified = super.loadFromStream(reader);
        modified |= loadChildren(reader);
        return modified;
    }

    public boolean loadChildren(SizedDataReader reader) throws IOException
    {
        return loadVector(reader, this.children);
    }

    /**
     * A null collection falls back to children. Components read in the vector's order, so the
     * stream must list them in that order.
     */
    public final boolean loadVector(SizedDataReader reader, Vector collection) throws IOException
    {
        boolean modified = false;
        if (collection == null)
            collection = this.children;
        Enumeration iter = collection.elements();
        while (iter.hasMoreElements())
            modified |= ((Component) iter.nextElement()).loadFromStream(reader);
        return modified;
    }

    /**
     * Writes this component's state first, then each child's state, in list order.
     */
    public void writeState(PrefixedDataWriter writer) throws IOException
    {
        super.writeState(writer);
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
            ((Component) iter.nextElement()).writeState(writer);
    }

    /**
     * Children are not checked when this component is invalid. The check stops at the first
     * invalid child.
     */
    public final boolean validateAll()
    {
        boolean valid = super.validateAll();
        if (valid)
        {
            Enumeration iter = this.children.elements();
            while (iter.hasMoreElements() && valid)
            {
                Component child = (Component) iter.nextElement();
                valid = child.validateAll();
            }
        }
        return valid;
    }

    /**
     * Every Throwable is swallowed, so a failure in this component or in one child still lets
     * every later child be disposed.
     */
    public void disposeAll()
    {
        try
        {
            super.disposeAll();
        } catch (Throwable e)
        {
        }
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component child = (Component) iter.nextElement();
            try
            {
                child.disposeAll();
            } catch (Throwable e)
            {
            }
        }
    }

    /**
     * Tooltips are cleared after the whole subtree has finished.
     */
    public void finishChildren()
    {
        super.finishChildren();
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component child = (Component) iter.nextElement();
            child.finishChildren();
        }
        clearPopups();
    }

    public void onShowChildren()
    {
        super.onShowChildren();
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component child = (Component) iter.nextElement();
            child.onShowChildren();
        }
    }

    public final void resetChildren()
    {
        super.resetChildren();
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component elem = (Component) iter.nextElement();
            elem.resetChildren();
        }
    }

    /**
     * A hidden or inactive container stops ticking its whole subtree. Each child is also checked
     * for being visible and active before it ticks.
     */
    public void tick()
    {
        if (this.visible && isActive())
        {
            super.tick();
            Enumeration iter = this.children.elements();
            while (iter.hasMoreElements())
            {
                Component elem = (Component) iter.nextElement();
                if (elem.visible && elem.isActive())
                    elem.tick();
            }
        }
    }

    public void hideChildren()
    {
        super.hideChildren();
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component elem = (Component) iter.nextElement();
            elem.hideChildren();
        }
    }

    public void resumeChildren()
    {
        super.resumeChildren();
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component elem = (Component) iter.nextElement();
            elem.resumeChildren();
        }
    }

    public void stopChildren()
    {
        super.stopChildren();
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component elem = (Component) iter.nextElement();
            elem.stopChildren();
        }
    }

    /**
     * The Vector keeps its size during setElementAt, so the enumeration and the index stay
     * aligned. The replacement takes the same position in both lists, and every detached child's
     * parent is reset to this container.
     */
    public void relinkChildren()
    {
        int index = 0;
        Enumeration e = this.children.elements();
        while (e.hasMoreElements())
        {
            Component child = (Component) e.nextElement();
            if (child.detached)
            {
                Component local = UiManager.getInstance().findById(child.id);
                if (local != null && local != child)
                {
                    this.children.setElementAt(local, index);
                    if (this.focusables != null)
                    {
                        int findex = this.focusables.indexOf(child);
                        if (findex != -1)
                            this.focusables.setElementAt(local, findex);
                    }
                    child = local;
                }
                child.parent = this;
            }
            index++;
        }
    }

    /**
     * This component only refreshes itself when its timestamp differs from the ContentManager's,
     * and this method never stores this.contentStamp. When a parent container calls it, the
     * parent's loop stores the stamp afterwards, as this loop does for each child.
     */
    public final boolean refreshLayout(ContentManager cm)
    {
        boolean stateChanged = false;
        long ts = cm.getTimestamp(this.contentKey);
        if (this.contentStamp != ts)
            stateChanged = super.refreshLayout(cm);
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component child = (Component) iter.nextElement();
            ts = cm.getTimestamp(child.contentKey);
            if (child.contentStamp != ts)
            {
                stateChanged |= child.refreshLayout(cm);
                child.contentStamp = ts;
            }
        }
        return stateChanged;
    }

    public void initChildren()
    {
        super.initChildren();
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component elem = (Component) iter.nextElement();
            elem.initChildren();
        }
    }

    public void pauseChildren()
    {
        super.pauseChildren();
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component elem = (Component) iter.nextElement();
            elem.pauseChildren();
        }
    }

    /**
     * suppressFrame is false while the superclass content and the children paint. Its earlier
     * value is back in place when paintFrame runs after them, so the frame is drawn over the
     * children.
     */
    public void paintContent(Graphics g, int x, int y, int viewW, int viewH, boolean isFocused)
    {
        boolean oldSuppress = this.suppressFrame;
        this.suppressFrame = false;
        super.paintContent(g, x, y, viewW, viewH, isFocused);
        paintChildren((byte) 0, g, x, y, isFocused);
        this.suppressFrame = oldSuppress;
        paintFrame(g, x, y, viewW, viewH);
    }

    public void paintOverlay(Graphics g, int x, int y, int viewW, int viewH, boolean isFocused)
    {
        super.paintOverlay(g, x, y, viewW, viewH, isFocused);
        paintChildren((byte) 2, g, x, y, isFocused);
    }

    public void paintForeground(Graphics g, int x, int y, int viewW, int viewH, boolean isFocused)
    {
        super.paintForeground(g, x, y, viewW, viewH, isFocused);
        paintChildren((byte) 1, g, x, y, isFocused);
    }

    /**
     * Pass 0 paints content, pass 1 foreground and pass 2 overlay. Nothing is painted while the
     * container is inactive. When isFocused is false, only floating children are painted. Each
     * child gets its own bounds size as viewport, its position added to the offset, and isFocused
     * true. Later children draw over earlier ones.
     */
    public final void paintChildren(byte pass, Graphics g, int x, int y, boolean isFocused)
    {
        if (isActive())
        {
            Enumeration iter = this.children.elements();
            while (iter.hasMoreElements())
            {
                Component child = (Component) iter.nextElement();
                if (!isFocused && !child.floating)
                    continue;
                switch (pass)
                {
                    case 0:
                        child.paintContent(g, x + child.bounds.position.col, y + child.bounds.position.row, child.bounds.size.maxX, child.bounds.size.maxY, true);

                        break;
                    case 1:
                        child.paintForeground(g, x + child.bounds.position.col, y + child.bounds.position.row, child.bounds.size.maxX, child.bounds.size.maxY, true);

                        break;
                    case 2:
                        child.paintOverlay(g, x + child.bounds.position.col, y + child.bounds.position.row, child.bounds.size.maxX, child.bounds.size.maxY, true);
                }

            }

        }

    }

    /**
     * The focused child sees the key first; the superclass only gets it when that child does not
     * handle it.
     */
    public boolean dispatchKey(byte keyCode, byte gameCode)
    {
        boolean handled = false;
        Component hovered = getFocusedChild();
        if (hovered != null)
            handled = hovered.dispatchKey(keyCode, gameCode);
        if (!handled)
            handled = super.dispatchKey(keyCode, gameCode);
        return handled;
    }

    /**
     * Only key code 0 is handled here, and only when a focus list exists; anything else goes to
     * the superclass. Open tooltips are closed first. In menu mode, directionCode is also tried as
     * an itemType shortcut, whose child is focused and then performs its action. Otherwise
     * linearNav chooses between searching by position and stepping through the list, where 1 steps
     * back and 2 steps forward.
     */
    public boolean handleNavigation(byte keyCode, byte directionCode)
    {
        boolean handled = false;
        if (hasFocusables() && keyCode == 0)
        {
            if (hasPopups())
                clearPopups();
            Component selected;
            if (this.menuMode && (handled = focusItemOfType(directionCode)) && (selected = getFocusedChild()) != null)
                selected.performAction();
            if (!handled)
                if (this.linearNav)
                    handled = moveFocusDirection(directionCode);
                else if (directionCode == 1)
                    handled = moveFocus(false);
                else if (directionCode == 2)
                    handled = moveFocus(true);
        }
        if (!handled)
            handled = super.handleNavigation(keyCode, directionCode);
        return handled;
    }

    /**
     * Action 0 focuses the child under the pointer (one that cannot focus only gets the press),
     * or unfocuses the current one when pressing empty space. Action 2 over anything but the
     * focused child is passed on as action 3. Coordinates are translated into the child's space.
     */
    public boolean handlePointerPressed(byte action, int x, int y)
    {
        boolean handled = false;
        Component hovered = getFocusedChild();
        Component clicked = findChildAt(x, y);
        if (action == 0)
        {
            if (clicked != hovered)
            {
                if (clicked != null)
                {
                    // A child that cannot focus (a container holding ones that can) gets the
                    // press and leaves the focus where it is.
                    if (clicked.canFocus())
                        focusChild(clicked);
                    hovered = clicked;
                } else
                {
                    unfocusChild(hovered, true);
                    hovered = null;
                }
            }
        } else if (action == 2 && hovered != null && hovered != clicked)
        {
            action = 3;
        }
        // The child receives the point relative to its own top-left corner. Example: a press at
        // (50, 30) on a child placed at column 40, row 20 arrives as (10, 10).
        if (hovered != null)
            handled = hovered.handlePointerPressed(action, x - hovered.bounds.position.col, y - hovered.bounds.position.row);
        if (!handled)
            handled = super.handlePointerPressed(action, x, y);
        return handled;
    }

    /**
     * Any touch closes the tooltips. Action 2 on a focusable child focuses it and switches input
     * mode to 1. If the child is unlocked and touch is enabled, types 5 and 12 get actions 0 and
     * then 2 in local coordinates, a container with a focus list gets the tap itself, and other
     * types perform their action. A child that already has focus does the same whether touch is
     * enabled or not. A tap on a container that cannot focus goes to its children. Action 2 off
     * any focusable child ends a flip in a focused PageFlipView.
     */
    public boolean handleTouch(byte action, int x, int y)
    {
        boolean handled = false;
        if (hasPopups())
            clearPopups();
        if (hasFocusables() && action == 2)
        {
            // The hit test skips floating children, so a tap over one falls through to what lies
            // under it, or to the superclass.
            Component hovered = findChildAt(x, y);
            if (hovered != null && hovered.canFocus())
            {
                if (hovered.canFocus())
                {
                    boolean wasFocused = hovered.focused;
                    if (!wasFocused)
                    {
                        focusChild(hovered);
                        UiManager ui = UiManager.getInstance();
                        ui.setCurrentMode(1);
                    }
                    if (wasFocused || !hovered.locked && UiManager.isTouchDevice())
                    {
                        // A list or carousel gets the tap itself, so it acts on the row or item
                        // tapped.
                        if (hovered.getComponentType() == 5 || hovered.getComponentType() == 12)
                        {
                            hovered.handleTouch((byte) 0, x - hovered.bounds.position.col, y - hovered.bounds.position.row);
                            hovered.handleTouch((byte) 2, x - hovered.bounds.position.col, y - hovered.bounds.position.row);
                        } else if (hovered instanceof ComponentContainer && ((ComponentContainer) hovered).hasFocusables())
                        {
                            // A container that takes the focus hands the tap on to its child.
                            hovered.handleTouch(action, x - hovered.bounds.position.col, y - hovered.bounds.position.row);
                        } else
                        {
                            hovered.performAction();
                        }
                    }
                    // The tap is consumed whenever the hit child can focus, even when it is locked
                    // on a device without touch and no action runs.
                    handled = true;
                }

            } else if (hovered instanceof ComponentContainer)
            {
                // A tap into a container that cannot focus goes to its children.
                handled = hovered.handleTouch(action, x - hovered.bounds.position.col, y - hovered.bounds.position.row);
            } else
            {
                Component focusedChild;
                if ((focusedChild = getFocusedChild()) != null && (focusedChild instanceof PageFlipView))
                {
                    handled = ((PageFlipView) focusedChild).endFlip(true);
                }
            }
        }
        if (!handled)
            handled = super.handleTouch(action, x, y);
        return handled;
    }

    /**
     * Coordinates are in this container's own space. An unlocked child under the pointer takes
     * precedence when touch is enabled; otherwise the focused child does. A child only receives
     * the event when its bounds contain the point.
     */
    public boolean dispatchPointer(byte code, int x, int y)
    {
        boolean handled = false;
        Component hovered = null;
        Component candidate = null;
        hovered = findChildAt(x, y);
        if (hovered != null && !hovered.locked && UiManager.isTouchDevice())
            candidate = hovered;
        else
            candidate = getFocusedChild();
        // A focused child that does not contain the point gets nothing, and the event goes to the
        // superclass.
        if (candidate != null && candidate.bounds.contains(x, y))
            handled = candidate.dispatchPointer(code, x - candidate.bounds.position.col, y - candidate.bounds.position.row);

        if (!handled)
            handled = super.dispatchPointer(code, x, y);
        return handled;
    }

    /**
     * Looks at focusable children other than source whose row field equals targetRow, and picks
     * the one whose horizontal centre is closest to source's. Example: with source centre 50,
     * centres 20 and 70 give distances 30 and 20, so the child at 70 wins. On equal distance, the
     * earlier child in children order is kept.
     */
    private Component findSameRowChild(Component source, int targetRow)
    {
        Component candidate = null;
        int candidateCX = 0;
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component child = (Component) iter.nextElement();
            if (child == source || child.row != targetRow || !child.canFocus())
                continue;
            int myCX = source.bounds.getCenterX();
            int otherCX = child.bounds.getCenterX();
            if (candidate == null || 
                MiscUtils.abs(myCX - otherCX) < MiscUtils.abs(myCX - candidateCX))
            {
                candidate = child;
                candidateCX = otherCX;
            }
        }
        return candidate;
    }

    /**
     * Runs only with a focus list, an index below the list size and an index different from the
     * current one; -1 clears the focus. The scan starts at index and wraps around. Example: with 5
     * entries and index 3, if entries 3 and 4 cannot focus, it tries 3, 4, then 0. When the scan
     * wraps back to the current entry, oldFocus equals newFocus and keeps its command.
     * onFocusChanged is called after focusIndex is updated and before the visuals are redrawn.
     */
    private void accept(int index)
    {
        if (hasFocusables() && index < this.focusables.size() && this.focusIndex != index)
        {
            Component oldFocus = null;
            Component newFocus = null;
            boolean ownedOld = false;
            boolean ownedNew = false;
            if (this.focusIndex != -1)
            {
                oldFocus = (Component) this.focusables.elementAt(this.focusIndex);
                oldFocus.focused = false;
                ownedOld = oldFocus.isSelectable();
            }
            if (index != -1)
            {
                int offset = 0;
                int max = this.focusables.size();
                int chosenIndex;
                // Starting at index, take the first focusable entry, wrapping around the list
                do
                {
                    chosenIndex = (offset + index) % max;
                    Component elem = (Component) this.focusables.elementAt(chosenIndex);
                    newFocus = (elem != null && elem.canFocus()) ? elem : null;
                } while (newFocus == null && ++offset < max);

                if (newFocus != null)
                {
                    newFocus.focused = true;
                    ownedNew = newFocus.isSelectable();
                }
                index = newFocus != null ? chosenIndex : -1;
            }
            this.focusIndex = index;
            onFocusChanged(newFocus);
            // The centre soft key the old element made (a list's Enter) goes with its focus.
            if (oldFocus != null && oldFocus != newFocus)
                oldFocus.removeItem(oldFocus.command);
            if (oldFocus != null)
                if (ownedOld && !PageClient.debugEnabled)
                    oldFocus.setFocusedVisual(true);
                else
                    oldFocus.setUnfocusedVisual(true);

            if (newFocus != null && ownedNew)
                newFocus.setFocusedVisual(true);
        }
    }

    /**
     * Moves the focus as a side effect when it succeeds. It first tries the last recorded
     * direction, then the one GameScreen.getOppositeDirection returns for it.
     */
    public final boolean isCycleAvailable()
    {
        if (this.focusMode == 0)
            this.focusMode = 1;
        return moveFocusDirection(this.focusMode) || moveFocusDirection(GameScreen.getOppositeDirection(this.focusMode));
    }

    /**
     * Returns 0 when there is no focus list. Only entries that are enabled, visible, focusable and
     * not floating are counted.
     */
    public final int countVisibleFocusables()
    {
        int count = 0;
        if (this.focusables != null)
        {
            Enumeration iter = this.focusables.elements();
            while (iter.hasMoreElements())
            {
                Component elem = (Component) iter.nextElement();
                if (elem.enabled && elem.visible && elem.focusable && !elem.floating)
                    count++;
            }
        }
        return count;
    }

    /**
     * Hook for subclasses. accept calls it after focusIndex changes, passing null when no entry
     * could take focus.
     */
    public void onFocusChanged(Component elem)
    {
    }

    /**
     * Relies on focusables being non-null, because the capacity is taken from it. Every child is
     * unsuspended. Only children with itemType 1 to 21 that can focus get a tooltip showing that
     * key's name padded with spaces. A tooltip that runs out of memory is skipped, and the rest
     * are still created.
     */
    public final void buildPopups()
    {
        if (this.menuMode && isActive())
        {
            this.popups = new Vector(this.focusables.size());
            Enumeration e = this.children.elements();
            while (e.hasMoreElements())
            {
                Component child;
                (child = (Component) e.nextElement()).setSuspended(false);
                if (child.itemType > 0 && child.itemType < 22 &&
                    child.canFocus())
                    try
                    {
                        Tooltip tooltip = Tooltip.show(child, (byte) 2, " " + UiManager.getInstance().gameScreen.getKeyName(child.itemType) + " ", null, (byte) 0, null, null);
                        this.popups.addElement(tooltip);
                    } catch (OutOfMemoryError e1)
                    {
                    }
            }

        }
    }

    /**
     * Children are suspended again only when the list held tooltips. An empty or missing list
     * leaves their suspension as it is. popups is always null afterwards.
     */
    public final void clearPopups()
    {
        if (this.popups != null && !this.popups.isEmpty())
        {
            Enumeration e = this.popups.elements();
            while (e.hasMoreElements())
            {
                UiManager.unregisterWindow((Tooltip) e.nextElement());
            }
            this.popups.removeAllElements();
            Enumeration e1 = this.children.elements();
            while (e1.hasMoreElements())
            {
                ((Component) e1.nextElement()).setSuspended(true);
            }
        }
        if (this.popups != null)
            this.popups = null;
    }

    public final boolean hasPopups()
    {
        if (this.popups != null)
            return true;
        return false;
    }

    /**
     * Directions 3 and 4 search along the same row field, with 4 looking at greater columns.
     * Directions 1 and 2 search other rows, with 2 looking at greater row values. Any other
     * direction, or having no focused child, returns false. focusMode is only recorded on success.
     */
    public final boolean moveFocusDirection(byte dir)
    {
        boolean success = false;
        Component focused;
        if ((focused = getFocusedChild()) != null)
        {
            Component next = null;
            if (dir == 3 || dir == 4)
            {
                next = findNeighbour(focused, focused.row, dir == 4);
            } else
            {
                if (dir == 1 || dir == 2)
                    next = findAdjacent(focused, dir == 2);
                else
                    next = null;
            }
            if (next != null)
            {
                this.focusMode = dir;
                focusChild(next);
                success = true;
            }
        }
        return success;
    }

    /**
     * Only focusable children with the same row field whose bounds overlap this container's own
     * area are considered. left set picks the smallest column greater than comp's; otherwise it
     * picks the largest column below it. Among candidates at that same column, the one whose
     * position.row is closest to comp's wins. Example: comp at column 10, row 0; A at (30, 40),
     * then B at (30, 5): B replaces A because 5 is less than 40.
     */
    public final Component findNeighbour(Component comp, int row, boolean left)
    {
        Component neighbour = null;
        Rect area = new Rect(0, 0, this.bounds.size.maxX, this.bounds.size.maxY);
        Enumeration iter = this.children.elements();
        while (iter.hasMoreElements())
        {
            Component child = (Component) iter.nextElement();
            if (child != comp && child.row == row && child.canFocus() && 
                Rect.intersect(area, child.bounds, null))
            {
                if (left)
                {
                    if (comp.bounds.position.col < child.bounds.position.col)
                    {
                        if (neighbour == null)
                            neighbour = child;
                        else if (child.bounds.position.col < neighbour.bounds.position.col)
                            neighbour = child;
                    }
                } else if (comp.bounds.position.col > child.bounds.position.col)
                {
                    if (neighbour == null)
                        neighbour = child;
                    else if (child.bounds.position.col > neighbour.bounds.position.col)
                        neighbour = child;
                }

                if (neighbour != null && child != neighbour && child.bounds.position.col == neighbour.bounds.position.col && MiscUtils.abs(comp.bounds.position.row - child.bounds.position.row) < MiscUtils.abs(comp.bounds.position.row - neighbour.bounds.position.row))
                {
                    neighbour = child;
                }
            }
        }

        return neighbour;
    }

    /**
     * First finds the nearest row value past elem's among focusable children. Example: elem at row
     * 2 with focusable rows 0, 3 and 5 gives 3 when dir is set, and 0 when it is not. Without such
     * a row, the search falls back to children in elem's own row lying further along, by
     * position.row, and picks the nearest column; on a tie, the candidate nearest in position.row
     * is kept.
     */
    public final Component findAdjacent(Component elem, boolean dir)
    {
        int row = -1;
        Enumeration e = this.children.elements();
        while (e.hasMoreElements())
        {
            Component comp = (Component) e.nextElement();
            if (comp.canFocus())
            {
                if (dir)
                {
                    if (elem.row < comp.row && (row == -1 || row > comp.row))
                        row = comp.row;
                    continue;
                }
                if (elem.row > comp.row && (row == -1 || row < comp.row))
                    row = comp.row;
            }
        }
        Component neighbour = null;
        if (row != -1)
        {
            neighbour = findSameRowChild(elem, row);
        } else
        {
            Vector list = collectCandidates(elem, elem.row, dir);
            Component target = null;
            for (int i = 0; i < list.size(); i++)
            {
                Component candidate = (Component) list.elementAt(i);
                if (target == null || 
                    MiscUtils.abs(candidate.bounds.position.col - elem.bounds.position.col) < MiscUtils.abs(target.bounds.position.col - elem.bounds.position.col))
                    target = candidate;
            }

            neighbour = target;
        }
        return neighbour;
    }

    /**
     * Keeps focusable children whose row field equals row and that lie beyond the agent's
     * position.row, further down when reverse is set and further up otherwise. The result is
     * sorted nearest first, and equal positions keep children order. The agent never qualifies
     * against itself.
     */
    private Vector collectCandidates(Component agent, int row, boolean reverse)
    {
        Vector candidates = new Vector();
        Enumeration e = this.children.elements();
        while (e.hasMoreElements())
        {
            Component child;
            if ((child = (Component) e.nextElement()).row == row && child.canFocus())
                if (reverse)
                {
                    if (child.bounds.position.row > agent.bounds.position.row)
                    {
                        boolean inserted = false;
                        for (int i = 0; i < candidates.size() && !inserted; i++)
                        {
                            Component ex = (Component) candidates.elementAt(i);
                            if (child.bounds.position.row < ex.bounds.position.row)
                            {
                                candidates.insertElementAt(child, i);
                                inserted = true;
                            }
                        }
                        if (!inserted)
                            candidates.addElement(child);
                    }
                } else if (child.bounds.position.row < agent.bounds.position.row)
                {
                    boolean inserted = false;
                    for (int i = 0; i < candidates.size() && !inserted; i++)
                    {
                        Component ex = (Component) candidates.elementAt(i);
                        if (child.bounds.position.row > ex.bounds.position.row)
                        {
                            candidates.insertElementAt(child, i);
                            inserted = true;
                        }
                    }
                    if (!inserted)
                        candidates.addElement(child);
                }

        }

        return candidates;
    }
}
