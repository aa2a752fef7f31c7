/*
 * Lays out and drives a two-slot soft-key bar at the bottom of the screen. Both forms are selected
 * and cleared together, and updateStats aligns secondForm to the right edge. Key and touch events
 * are turned into a soft-key label key and offered, with the raw key, to commandHandler. When
 * enabled and the handler is not a numbered Menu, disposeAll prefixes the labels with " 1 " and "
 * 3 ", and keys 9 and 11 trigger them. SystemUtil maps the digit keys '1' and '3' to these values.
 */
package unnamed;

public final class ContentScreen extends ComponentContainer implements EventFilter {

    /**
     * Passed as both forms' text colour on every disposeAll.
     */
    public static int unsetValue = -1;

    /**
     * Shared by all instances. backgroundColor is read on each disposeAll, while textColor and
     * highlightColor are read only in the constructor.
     */
    public static int backgroundColor = 0xFF000000;
    public static int textColor = 0xFF5D68AF;
    public static int highlightColor = 0xFF1A1A62;
    /**
     * Must be true for alt mode to be possible.
     */
    public static boolean enableFlag = true;
    public static boolean defaultFlag = false;
    public MessageItem firstForm;
    public MessageItem secondForm;
    public ByteMatcher commandHandler;
    public Stage page;
    /**
     * Recomputed on every disposeAll.
     */
    private boolean hasAltMode;

    public ContentScreen() {
        super(null, false);
        super.foregroundColor = textColor;
        super.backgroundColor = highlightColor;
        this.firstForm = new MessageItem(null, this);
        this.firstForm.softKeyPosition = 1;
        this.firstForm.mirrored = UiManager.isMirroredLayout();
        this.firstForm.disposeAll();
        this.secondForm = new MessageItem(null, this);
        this.secondForm.softKeyPosition = 3;
        this.secondForm.mirrored = UiManager.isMirroredLayout();
        this.addChild(firstForm);
        this.addChild(secondForm);
        updateStats();
    }

    private boolean isAnySelected() {
        return firstForm.active | secondForm.active;
    }

    /**
     * Does nothing when either form is already active, so a bar with one active form keeps that
     * mixed state.
     */
    public final void selectAll() {
        if (!isAnySelected()) {
            MessageItem first, second;
            first = firstForm;
            second = secondForm;
            second.active = true;
            first.active = true;
        } else {
            return;
        }
        if (isDirty()) {
            invalidate(true);
        }
    }

    /**
     * Clears both forms when at least one is active; a repaint is requested only if the container
     * is dirty.
     */
    public final void deselectAll() {
        if (isAnySelected()) {
            MessageItem first, second;
            first = firstForm;
            second = secondForm;
            second.active = false;
            first.active = false;
        } else {
            return;
        }
        if (isDirty()) {
            invalidate(true);
        }
    }

    /**
     * Keys 5 and 6 pick firstForm and key 7 picks secondForm; key 9 picks firstForm and key 11
     * picks secondForm only in alt mode. A form supplies its labelKey only when active. For
     * example, in alt mode key 11 with an active secondForm whose labelKey is 4 calls matches(0,
     * 11, 4).
     */
    public final boolean handleNavigation(byte category, byte keyCode) {
        boolean handled = false;
        byte labelKey = 0;
        if (category == 0) {
            boolean useFirst = false;
            switch (keyCode) {
                case 5:
                case 6:
                    useFirst = true;
                    break;
                case 9:
                    // keys 9 and 11 only act on the soft keys in alt mode
                    useFirst = hasAltMode;
                    break;
                case 11:
                    if (!hasAltMode) {
                        break;
                    }
                    // fall through
                case 7:
                    if (secondForm.active) {
                        labelKey = secondForm.labelKey;
                        handled = true;
                    }
                    break;
            }
            if (useFirst && this.firstForm.active) {
                labelKey = firstForm.labelKey;
                handled = true;
            }
        }
        // The handler sees every event, including other categories and label key 0, and its answer
        // is OR-ed in.
        if (this.commandHandler != null) {
            handled |= commandHandler.matches(category, keyCode, labelKey);
        }
        return handled;
    }

    public final boolean handleTouch(byte touchType, int x, int y) {
        boolean handled = false;
        // A release on any child counts as key 7 unless the child is firstForm; unhandled touches
        // go to the container.
        if (touchType == 2) {
            Component element = findChildAt(x, y);
            if (element != null) {
                handled |= handleNavigation((byte) 0, firstForm == element ? (byte) 6 : (byte) 7);
            }
        }

        if (!handled) {
            handled = super.handleTouch(touchType, x, y);
        }
        return handled;
    }

    public final short getComponentType() {
        return 10;
    }

    /**
     * A chosen soft key fires as its key does: firstForm as key 6, secondForm as key 7.
     */
    public final boolean accept(MessageItem item) {
        return handleNavigation((byte) 0, firstForm == item ? (byte) 6 : (byte) 7);
    }

    /**
     * Colours are reset on each call. A label that already contains " 1 " or " 3 " is not prefixed
     * again, so "Back" becomes " 1 Back" once. Forms with labelKey 0 keep their text. The layout
     * is recomputed at the end.
     */
    public final void disposeAll() {
        super.disposeAll();
        firstForm.setTextColor(unsetValue);
        firstForm.setFillColor(backgroundColor);
        secondForm.setTextColor(unsetValue);
        secondForm.setFillColor(backgroundColor);
        // A numbered menu takes keys 1 and 3 as its items' numbers, not as its soft keys.
        this.hasAltMode = enableFlag && !(commandHandler instanceof Menu && ((Menu) commandHandler).numbered);
        String text;
        if (this.hasAltMode) {
            if (firstForm.labelKey != 0 && (text = firstForm.getText()) != null && text.indexOf(" 1 ") == -1) {
                firstForm.label = new StringBuffer().append(" 1 ").append(text).toString();
                firstForm.disposeAll();
            }
            if (secondForm.labelKey != 0 && (text = secondForm.getText()) != null && text.indexOf(" 3 ") == -1) {
                secondForm.label = new StringBuffer().append(" 3 ").append(text).toString();
                secondForm.disposeAll();
            }
        }
        updateStats();
    }

    private void updateStats() {
        // When the page height is 0, the bar takes firstForm's preferred height. The bar's top is
        // the screen height minus that height, e.g. 320 - 40 = 280.
        bounds.size.maxX = UiManager.getInstance().gameScreen.getWidth();
        bounds.size.maxY = UiManager.getInstance().getPanelHeight();
        if (bounds.size.maxY == 0) {
            bounds.size.maxY = firstForm.getPreferredHeight();
        }
        bounds.position.row = UiManager.getInstance().gameScreen.getHeight() - bounds.size.maxY;
        // secondForm must already have its width. For example, a screen 240 wide and a form 60
        // wide give column 180.
        secondForm.bounds.position.col = bounds.size.maxX - secondForm.bounds.size.maxX;
    }
}
