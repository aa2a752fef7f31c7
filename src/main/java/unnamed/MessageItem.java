/*
 * Softkey label: a single-line text child plus, when ContentScreen.defaultFlag is set, an image
 * child. disposeAll does the full layout. It fixes the text and style, lets the superclass size
 * the children, places the image beside the text and then positions the whole item along the
 * bottom of its parent by softKeyPosition. handleSelect asks the owner first and falls back to
 * UiManager's softkey handling.
 */
package unnamed;

public final class MessageItem extends ComponentContainer {

    /**
     * Copied into each text child at construction, so changing these affects only items created
     * later.
     */
    public static int baseWidthHint = 0;
    public static int baseHeightHint = 0;
    private BaseItem textComponent;
    /**
     * Created only when ContentScreen.defaultFlag was set at construction; null otherwise.
     */
    private Component softKeyBar;
    /**
     * Explicit text; when null, disposeAll uses Dialog.getButtonLabel(labelKey).
     */
    public String label;
    /**
     * Also the key passed to UiManager.handleSoftKey when the owner does not handle selection.
     */
    public byte labelKey;
    /**
     * 1 and 3 choose the softkey image and its side, 2 centres the item; every value other than 2
     * and 3 places it at the left.
     */
    public byte softKeyPosition;
    /**
     * Read once at construction; a later layout-direction change does not update it.
     */
    public boolean mirrored;
    private EventFilter owner;

    public MessageItem(Stage parent, EventFilter owner) {
        super(parent, false);
        this.mirrored = UiManager.isMirroredLayout();
        this.owner = owner;
        textComponent = new BaseItem(this);
        textComponent.multiline = false;
        textComponent.maxLines = 1;
        textComponent.autoSize = true;
        textComponent.singleLine = true;
        textComponent.fillWidth = true;
        textComponent.widthHint = baseWidthHint;
        textComponent.heightHint = baseHeightHint;
        addChild(textComponent);

        if (ContentScreen.defaultFlag) {
            softKeyBar = new Component(this);
            addChild(softKeyBar);
        }
    }

    /**
     * Font line height of the text, or the softkey image's height when that is taller.
     */
    public final int getPreferredHeight() {
        int height = FontRegistry.getInstance().getLineHeight(textComponent.textStyle.target);

        if (softKeyBar != null && softKeyBar.style.image != null) {
            height = Math.max(height, softKeyBar.style.image.getHeight());
        }

        return height;
    }

    public final String getText() {
        return textComponent.text;
    }

    /**
     * Re-lays out at once, because the position depends on the parent's size.
     */
    public final void setParent(Stage parent) {
        this.parent = parent;
        disposeAll();
    }

    /**
     * Text and style must be set before super.disposeAll so the children are sized for the new
     * text; the image placement and own size then depend on those sizes.
     */
    public final void disposeAll() {
        textComponent.textStyle.kind = FontRegistry.getInstance().alignment;
        textComponent.textStyle.level = FontRegistry.getInstance().writingDirection;
        textComponent.text = label != null ? label : Dialog.getButtonLabel(labelKey);

        // Mirrored and plain layouts use different fontSize and glyphSet values; position 2 picks
        // its own glyphSet in each.
        if (mirrored) {
            textComponent.textStyle.target.fontSize = 0;
            textComponent.textStyle.target.glyphSet = softKeyPosition == 2 ? (byte)1 : (byte)2;
        } else {
            textComponent.textStyle.target.fontSize = -1;
            textComponent.textStyle.target.glyphSet = softKeyPosition == 2 ? (byte)0 : (byte)1;
        }

        super.disposeAll();

        if (UiManager.getInstance().getStackSize() > 0 && textComponent.bounds.size.maxY > 0) {
            // Drops 20% of the text height while the UI stack is non-empty. Example: 20 becomes
            // 16.
            textComponent.bounds.size.maxY = (int)(textComponent.bounds.size.maxY - textComponent.bounds.size.maxY * 0.2F);
        }

        int width = textComponent.bounds.size.maxX;
        int height = textComponent.bounds.size.maxY;

        if (softKeyBar != null) {
            // Only positions 1 and 3 load an image; other positions keep whatever image the bar
            // already has.
            if (softKeyPosition == 1) {
                softKeyBar.style.image = ImageCache.load("/bb_left_softkey_image.png", true);
            } else if (softKeyPosition == 3) {
                softKeyBar.style.image = ImageCache.load("/bb_right_softkey_image.png", true);
            }

            if (softKeyBar.style.image != null) {
                softKeyBar.bounds.size.maxX = softKeyBar.style.image.getWidth();
                softKeyBar.bounds.size.maxY = softKeyBar.style.image.getHeight();
                softKeyBar.backgroundColor = 8947848;
                softKeyBar.anchor = 5;
                softKeyBar.layoutMode = 1;
                softKeyBar.updateSize();
            }

            // Position 1 puts the image 4 pixels right of the text and takes the width from the
            // image; position 3 puts the image first and shifts the text 4 pixels right of it.
            // Example: text right edge 50 puts the image at 54.
            if (softKeyPosition == 1) {
                softKeyBar.bounds.position.col = textComponent.bounds.getRight() + 4;
                width = softKeyBar.bounds.getRight();
            } else if (softKeyPosition == 3) {
                softKeyBar.bounds.position.col = 0;
                textComponent.bounds.position.col = softKeyBar.bounds.getRight() + 4;
                width = textComponent.bounds.getRight();
            }

            height = Math.max(textComponent.bounds.getBottom(), softKeyBar.bounds.getBottom());
        }

        bounds.size.maxX = width;
        bounds.size.maxY = height;

        if (softKeyBar != null) {
            // Centres the image vertically. Example: item height 20 and image height 16 give row
            // 2.
            softKeyBar.bounds.position.row = (height - softKeyBar.bounds.size.maxY) / 2;
            // Marks the bar as having text only when the text is non-blank after trimming.
            softKeyBar.hasText = textComponent.text != null && textComponent.text.trim().length() != 0;
        }

        updateSoftKeyLayout();
    }

    public final boolean handleSelect() {
        boolean handled = false;

        if (owner != null) {
            // An owner returning true stops the fallback to UiManager.
            handled = owner.accept(this);
        }

        if (!handled) {
            handled = UiManager.getInstance().handleSoftKey(labelKey);
        }

        return handled;
    }

    public final void setTextColor(int color) {
        textComponent.textStyle.target.textColor = color;
    }

    public final void setFillColor(int color) {
        textComponent.textStyle.target.fillColor = color;
    }

    // Places the item at the bottom of the parent: left, centred (2) or right (3).
    private void updateSoftKeyLayout() {
        if (parent != null) {
            // Puts the item's bottom 2 pixels below the parent's bottom. Example: parent height
            // 320 and item height 20 give row 302; for position 2, parent width 240 and item width
            // 60 give column 90.
            bounds.position.row = parent.bounds.size.maxY - bounds.size.maxY + 2;
            bounds.position.col = 0;

            if (softKeyPosition == 2) {
                bounds.position.col = parent.bounds.size.maxX / 2 - bounds.size.maxX / 2;
            } else if (softKeyPosition == 3) {
                bounds.position.col = parent.bounds.size.maxX - bounds.size.maxX;
            }
        }
    }
}
