/*
 * Lays out a ring of items horizontally, with the selected item at center size, its neighbours at
 * side size out to both edges, wrapping around the array, and optional faded mirror reflections
 * under each image. disposeAll() derives the visible count, spacing, roll distance, speed and the
 * center slot bounds from the configured sizes. paint() uses these either for the resting layout
 * or, while scrollOffset is non-zero, for an in-between frame where the center shrinks toward side
 * size and the target grows toward center size. startRoll() picks targetIndex and schedules this
 * component on the render host; each accept(steps) call advances scrollOffset and, once it passes
 * scrollRange, commits selectedIndex to the target. Images are fetched lazily with retain and load
 * calls and released in finishChildren(), two scratch pixel buffers are allocated on demand and
 * dropped after each roll, and the selection is saved and restored by item name.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Carousel that shows an enlarged center image between smaller side images and rolls to the next/previous element
 * on key, command or pointer input.
 */
public final class SlotCarousel extends Component implements IndexFilter
{
    /**
     * Items in ring order; neighbour indices wrap past both ends.
     */
    public SlotItem[] items;
    /**
     * Requested number of items on screen; disposeAll() limits it to the item count and makes it
     * odd.
     */
    public short maxVisible;
    public Bounds centerSize = new Bounds();
    public Bounds sideSize = new Bounds();
    /**
     * Child whose bounds are the center slot; used for hit testing and returned as the active view
     * when its overlay is active.
     */
    public Component focusView;
    /**
     * Turns on reflections and forces the center and target through the scaled pixel path during a
     * roll.
     */
    public boolean fadeEnabled;
    public short reflectionHeight;
    public short reflectionGap;
    /**
     * When set, spacing is fixed at 2 and the component width is computed from the slots;
     * otherwise spacing spreads the slots over the existing width.
     */
    public boolean fixedSpacing; 
    public String initialName;
  
    /**
     * Lower bound for speed, and the rate passed when a roll is first scheduled.
     */
    private static byte minSpeed = 3;

    /**
     * selectedIndex is -1 until the first layout; scrollOffset is the progress of a roll in
     * pixels, scrollRange the distance one roll covers, baseY the bottom line of the images and
     * targetIndex the item rolling into the center.
     */
    private int selectedIndex = -1, spacing, scrollOffset, scrollRange, baseY, targetIndex;
    /**
     * direction 3 rolls to the previous item, 4 to the next, and 0 means no roll.
     */
    private byte direction, speed = minSpeed;
    private Animator animator;
    /**
     * Size computed by the last drawCenter() or drawSide() call; paint() reads it between the two
     * calls.
     */
    public Bounds scaledSize = new Bounds();
    /**
     * Scratch buffers shared by all drawing: pixelBuffer holds a center sized image, scaledBuffer
     * its scaled copy.
     */
    private int[] pixelBuffer, scaledBuffer; 
    private short visibleCount;
    /**
     * lastMoveTime throttles key driven rolls.
     */
    private long lastMoveTime, animStartTime;

    public SlotCarousel(Component parent)
    {
        super(parent);
        focusView = new Component(this);
    }

    public final short getComponentType() 
    { 
        return 12; 
    }    

    public final void collectResourceKeys(Hashtable keys)
    {
        super.collectResourceKeys(keys);
        for (int i = 0, n = items.length; i < n; i++)
        {
            if (items[i] != null)
            {
                if (items[i].sideImage.resourceId != 0)
                {
                    Integer key = new Integer(items[i].sideImage.resourceId);
                    keys.put(key, key);
                }
                if (items[i].centerImage.resourceId != 0)
                {
                    Integer key = new Integer(items[i].centerImage.resourceId);
                    keys.put(key, key);
                }
                if (items[i].overlayImage.resourceId != 0)
                {
                    Integer key = new Integer(items[i].overlayImage.resourceId);
                    keys.put(key, key);
                }
            }
        }
    }

    /**
     * Recomputes the layout from the sizes and the current bounds; paint() and hitTest() rely on
     * the values it sets.
     */
    public final void disposeAll()
    {
        super.disposeAll();

        visibleCount = maxVisible;
        Rect rect = getBounds();

        if (items != null && items.length > 0 && visibleCount > 0)
        {
            if (visibleCount > items.length)
            {
                visibleCount = (byte)items.length;
            }
            // An even count becomes odd, e.g. 4 becomes 3, so the center has as many slots on its
            // left as on its right.
            if (visibleCount % 2 == 0)
            {
                visibleCount--;
            }
            int width;
            if (fixedSpacing){
                spacing = 2;

                // Temporarily widen the bounds before measuring the needed width
                bounds.size.maxX = 32767; 

                // Example: 3 visible, side width 40, center width 80 and spacing 2 give 2 * 42 +
                // 84 = 168, widened below by the left offset on both sides.
                width = (visibleCount - 1) * (sideSize.maxX + spacing) +
                              (centerSize.maxX + spacing * 2);

                width += rect.position.col * 2;

                bounds.size.maxX = width;
                rect = getBounds();
                
            }  else{
                width = (visibleCount - 1) * sideSize.maxX +
                        centerSize.maxX;
                // Leftover width is split into visibleCount + 1 gaps: with width 240, 3 visible,
                // side 40 and center 80 the slots take 160, so spacing is 1 + 80 / 4 = 21.
                spacing =  1 + (rect.size.maxX - width) / (visibleCount + 1);
            }

            // One roll moves every slot by one side width plus one gap, 40 + 21 = 61 in that
            // example.
            scrollRange = sideSize.maxX + spacing;

            // An existing valid selection survives a relayout; otherwise the first item named
            // initialName is chosen, or item 0.
            if (selectedIndex == -1 || selectedIndex >= items.length)
            {
                selectedIndex = 0;
                if (this.initialName != null){
                    for (int i = 0; i < items.length; i++){
                        if ((items[i].name != null) && (items[i].name.equals(initialName))){
                            selectedIndex = i;
                            break;
                        }
                    }
                }
            }

            // Calculate speed that changes with item width
            speed = (byte)MiscUtils.safeDivide(400.0F, scrollRange);

            // Adjust speed between min 3 and max 30
            speed = (byte)(speed < minSpeed ? minSpeed : (speed > 30 ? 30 : speed));
        }
        // With reflections, reflectionHeight minus reflectionGap is kept free below the images:
        // height 120, reflection 30 and gap 4 give baseY 94.
        baseY = rect.size.maxY - (fadeEnabled ? (reflectionHeight - reflectionGap) : 0);

        // Precalculate overlay bounds
        focusView.bounds.setBounds(
            rect.position.col + (rect.size.maxX / 2 - centerSize.maxX / 2),
            rect.position.row + (baseY - centerSize.maxY),
            centerSize.maxX,
            centerSize.maxY
        );
    }

    /**
     * Stops a running roll before releasing every item's images and the scratch buffers.
     */
    public final void finishChildren()
    { 
        super.finishChildren();

        if (animator != null)
        {
            UiManager.getInstance().renderHost.cancel(animator);
            animator = null;
        }
        
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                releaseImages(items[i]);
            }
        }
        
        pixelBuffer = scaledBuffer = null;
    }

    /**
     * Draws the resting layout when scrollOffset is 0 and a roll frame otherwise; both cases set
     * the first left and right neighbour positions and indices used by the two loops at the end.
     */
    public final void paint(Graphics graphics, int availableWidth, int availableHeight)
    {
        super.paint(graphics, availableWidth, availableHeight);

        if (items != null && items.length > 0)
        {
            int leftIndex = 0, rightIndex = 0, leftPos = 0, rightPos = 0, i;
            // An offset of 0 only reduces selectedIndex modulo the item count.
            i = wrapIndex(selectedIndex, 0, items.length);

            if (scrollOffset == 0)
            {                
                loadImages(items[i]);
                // Falls back to the slot width when the center image is not loaded, for centering
                // the reflection.
                int centerWidth = focusView.bounds.size.maxX;

                if (items[i].centerImage.image != null)
                {
                    centerWidth = items[i].centerImage.image.getWidth();
                }

                // Subtracting half the difference between the component size and the available
                // size centers the slot in the area given to this paint.
                GraphicsUtils.drawImageAligned(graphics, 
                                               focusView.bounds.position.col - (bounds.size.maxX - availableWidth) / 2, 
                                               focusView.bounds.position.row - (bounds.size.maxY - availableHeight) / 2, 
                                               focusView.bounds.size.maxX, 
                                               focusView.bounds.size.maxY, 
                                               focusView.borderWidth, 
                                               items[i].centerImage.image, false, Graphics.HCENTER | Graphics.TOP);

                drawItem(graphics, 
                         items[i], 
                         focusView.bounds.position.col - (bounds.size.maxX - availableWidth) / 2,
                         focusView.bounds.position.row - (bounds.size.maxY - availableHeight) / 2, 
                         focusView.bounds.size.maxX, 
                         focusView.bounds.size.maxY, 
                         focusView.borderWidth);

                drawReflection(graphics, 
                               items[i].centerImage.image, 
                               (availableWidth / 2) - centerWidth / 2,
                               baseY + reflectionGap
                );

                leftIndex = wrapIndex(i, -1, items.length);
                rightIndex = wrapIndex(i, 1, items.length);
                // Example: available width 240, center 80, spacing 21 and side 40 put the first
                // left slot at 120 - 40 - 61 = 19 and the first right slot at 120 + 40 + 21 = 181.
                leftPos = availableWidth / 2 - centerSize.maxX / 2 - (spacing + sideSize.maxX);
                rightPos = availableWidth / 2 + centerSize.maxX / 2 + spacing;
                // Keeping targetIndex equal to selectedIndex makes the neighbour loops stop when
                // they wrap around to the center; a roll whose first step is still to come keeps
                // its target.
                if (animator == null)
                {
                    targetIndex = selectedIndex;
                }
            }
            else
            {
                try
                {
                    i = drawCenter(selectedIndex, graphics, availableWidth);
                    // Taken before drawSide() overwrites scaledSize with the target's size.
                    int currentRight = i + scaledSize.maxX;
                    int toLeft = drawSide(i, scaledSize.maxX, targetIndex, graphics);
                    // The right edge of the target uses the target's scaled width.
                    int toRight = toLeft + scaledSize.maxX;

                    // Rolling to the previous item places the target left of the center, so
                    // further left neighbours start beyond the target and right neighbours start
                    // after the current center.
                    if (direction == 3)
                    {
                        leftPos = toLeft - (spacing + sideSize.maxX);
                        rightPos = currentRight + spacing;
                        leftIndex = wrapIndex(targetIndex, -1, items.length);
                        rightIndex = wrapIndex(selectedIndex, 1, items.length);
                    }

                    // Mirror case: the target sits right of the center.
                    if (direction == 4)
                    {
                        leftPos = i - (spacing + sideSize.maxX);
                        rightPos = toRight + spacing;
                        leftIndex = wrapIndex(selectedIndex, -1, items.length);
                        rightIndex = wrapIndex(targetIndex, 1, items.length);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // Reached for instance when getRGB is asked for a center sized region larger
                    // than the image, which throws IllegalArgumentException.
                    System.out.println("Can not roll the effect since the elements images sizes are different from the defined sizes");
                }
            }
            
            // Both loops stop at the selected or target index, so no item is drawn twice when the
            // ring wraps on few items; they also end past the visible edge.
            int anchorXOffset = 0;
            
            // Middle Right
            while (rightIndex != selectedIndex && rightIndex != targetIndex)
            {
                if (rightPos > availableWidth)
                {
                    break;
                }

                loadImages(items[rightIndex]);
                if ((scrollOffset == 0) && (items[rightIndex].sideImage.image != null))
                {
                    // In the resting layout a side image narrower than its slot is centered within
                    // it.
                    anchorXOffset = (sideSize.maxX / 2) - items[rightIndex].sideImage.image.getWidth() / 2;
                }
                GraphicsUtils.drawImageSafe(graphics, items[rightIndex].sideImage.image, rightPos + anchorXOffset, baseY - sideSize.maxY, Graphics.TOP | Graphics.LEFT);
                drawReflection(graphics, items[rightIndex].sideImage.image, rightPos + anchorXOffset, baseY + reflectionGap);
                rightPos += spacing + sideSize.maxX;
                rightIndex = wrapIndex(rightIndex, 1, items.length);
            }

            // Middle Left
            while (leftIndex != selectedIndex && leftIndex != targetIndex)
            {
                // Ends once a slot lies wholly left of the visible area.
                if ((leftPos + sideSize.maxX) <= 0)
                {
                    break;
                }

                anchorXOffset = 0;

                loadImages(items[leftIndex]);
                if ((scrollOffset == 0) && (items[leftIndex].sideImage.image != null))
                {
                    anchorXOffset = (sideSize.maxX / 2) - items[leftIndex].sideImage.image.getWidth() / 2;
                }
                GraphicsUtils.drawImageSafe(graphics, items[leftIndex].sideImage.image, leftPos + anchorXOffset, baseY - sideSize.maxY, Graphics.TOP | Graphics.LEFT);
                drawReflection(graphics, items[leftIndex].sideImage.image, leftPos + anchorXOffset, baseY + reflectionGap);
                leftPos -= spacing + sideSize.maxX;
                leftIndex = wrapIndex(leftIndex, -1, items.length);
            }
        }
    }

    public final boolean handleNavigation(byte action, byte code)
    {
        boolean handled = false;

        // On an emulated platform rolls are at least 500 ms apart; elsewhere there is no delay.
        long requiredDelay = SystemUtil.getPlatform().isEmulated() ? 500 : 0;

        if (action == 0)
        {
            if (code == 3 || code == 4)
            {
                long now = System.currentTimeMillis();
                if ((lastMoveTime + requiredDelay) <= now)
                {
                    // A left or right key starts a roll; a press within the delay is consumed
                    // without one.
                    handled = startRoll(code);
                    lastMoveTime = now;
                }
                else
                {
                    handled = true;
                }
            }
        }
        if (action == 1)
        {
            if (code == 3 || code == 4)
            {
                long now = System.currentTimeMillis();
                if ((lastMoveTime + requiredDelay) <= now)
                {
                    // For action 1 the roll's result is not kept, so the event also goes on to
                    // super.handleNavigation unless it was throttled.
                    startRoll(code);
                    lastMoveTime = now;
                }
                else
                {
                    handled = true;
                }
            }
        }

        if (!handled)
        {
            handled = super.handleNavigation(action, code);
        }
        return handled;
    }

    public final boolean handleCommand(byte command, int x, int y)
    {
        boolean handled = false;
        
        // Override normal navigation
        if (command == 3 || command == 4)
        {
            // Only commands 3 and 4 are handled; any other returns false without reaching the
            // superclass.
            handled = startRoll(command);
        }
        return handled;
    }

    public final boolean handleTouch(byte action, int x, int y)
    {
        boolean handled;
        
        // Every touch is consumed while a roll is scheduled.
        if (!(handled = (animator != null)))
        {
            if (action == 2)
            {
                // Any tap left or right of the center picks the adjacent item, however far from
                // the center it lands.
                int index = hitTest(x, y);
                if (index != -1)
                {
                    // Tapping a neighbour selects it at once, without a roll animation, and reports
                    // it as a roll does.
                    if (index != selectedIndex)
                    {
                        selectedIndex = index;
                        invalidate(true);
                        ConnectionHost.getInstance().notifyChanged(this);
                    }
                    updateUnlessAnimating();
                    handled = true;
                }
            }
        }
        
        if (!handled)
        {
            handled = super.handleTouch(action, x, y);
        }
        return handled;
    }

    public final void updateUnlessAnimating()
    {
        // Updates are skipped while a roll runs.
        if (animator == null)
        {
            super.updateUnlessAnimating();
        }
    }
    
    public final boolean isBusy()
    {
        boolean busy;
        // The carousel also counts as busy while the focus view's overlay is active.
        if (!(busy = super.isBusy()))
        {
            if (hasOverlay())
            {
                busy = true;
            }
        }
        return busy;
    }

    private void drawReflection(Graphics graphics, Image image, int x, int y)
    {
        // Draws the bottom rows of the image, as many as scaleHeight() gives, flipped below it.
        // With buffers the rows are faded by drawBuffer(); without them drawRegion mirrors them
        // with no fade.
        if (fadeEnabled && image != null && reflectionHeight > 0)
        {
            int width = image.getWidth();
            int height = scaleHeight(image.getHeight());

            if (ensureBuffers())
            {
                image.getRGB(pixelBuffer, 0, width, 0, image.getHeight() - height, width, height);
                drawBuffer(graphics, pixelBuffer, image.getWidth(), image.getHeight(), x, y, false);
            }
            else
            {
                graphics.drawRegion(image, 0, image.getHeight() - height, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawBuffer(Graphics g, int[] buffer, int w, int h, int x, int y, boolean fromBottom)
    {
        if (fadeEnabled)
        {
            // fromBottom selects the last height rows of the buffer, the part a scaled image
            // reflects.
            int height = scaleHeight(h);

            int yOffset = 0;
            if (fromBottom)
            {
                yOffset = (h - height) * w;
            }

            // Fade alpha transparency by linear gradation
            int pos = yOffset;
            for (int yPos = 0; yPos < height; yPos++)
            {
                // Alpha grows with the row index; with reflectionGap 0 and height 10, row 5 gets
                // 127. Only fully opaque pixels are changed.
                int alpha = (int)(255 * MiscUtils.safeDivide((yPos + reflectionGap), height));
                for (int xPos = 0; xPos < w; xPos++, pos++)
                {
                    if ((buffer[pos] & 0xff000000) == 0xff000000)
                    {
                        buffer[pos] = GraphicsUtils.withAlpha(buffer[pos], alpha);
                    }
                }
            }

            int clipWidth = g.getClipWidth();
            int renderWidth = w;

            // A slot partly off the left edge skips its first -x columns by moving the source
            // offset and drawing from x = 0.
            if (x < 0)
            {
                renderWidth += x;
                yOffset -= x;
                x = 0;
            }
            // Trims columns past the right edge of the clip.
            if (x + renderWidth > clipWidth)
            {
                renderWidth -= x + renderWidth - clipWidth;
            }

            if (renderWidth > 0)
            {
                // Draw the rows mirrored, one line at a time, in untranslated coordinates
                int translateX = g.getTranslateX();
                int translateY = g.getTranslateY();
                
                g.translate(-translateX, -translateY);
                for (int yPos = 0; yPos < height; yPos++)
                {
                    // Source rows are read from the last to the first, so the drawn block is
                    // upside down.
                    g.drawRGB(
                        buffer, 
                        yOffset + (height - (yPos + 1)) * w, 
                        w, 
                        translateX + x,
                        translateY + y + yPos, 
                        renderWidth, 
                        1, 
                        true
                    );
                }
                // Restores the translation the caller had.
                g.translate(translateX, translateY);
            }
        }
    }

    /**
     * Draws the item's overlay image with the item's alignment. An image loaded here is used for
     * this paint only and is not stored on e.overlayImage.
     */
    private static void drawItem(Graphics g, SlotItem e, int x, int y, int w, int h, short borderWidth)
    {
        Image image;
        // Only images flagged loaded are fetched from UiManager.
        if ((image = e.overlayImage.image) == null && e.overlayImage.loaded)
        {
            image = UiManager.getInstance().loadImage(e.overlayImage.resourceId);
        }
        if (image != null)
        {
            GraphicsUtils.drawImageAligned(g, x, y, w, h, borderWidth, image, false, e.alignment);
        }
    }

    private int scaleHeight(int height)
    {
        // Reflection rows scale with the image height relative to the center height: a 40 pixel
        // image with center height 80 and reflectionHeight 30 gets 15 rows, never more than the
        // image has.
        int scaledHeight = (int)(MiscUtils.safeDivide(height, centerSize.maxY) * reflectionHeight);
        return Math.min(scaledHeight, height);
    }

    /**
     * Needs at least two items. A first roll stops the stage's children, which accept() resumes
     * when the roll ends.
     */
    private boolean startRoll(byte direction)
    {
        boolean handled = false;
        if (items != null)
        {
            if (items.length > 1)
            {
                if (animator == null)
                {
                    Stage stage = getStage();
                    
                    if (stage != null)
                    {
                        stage.stopChildren();
                    }
                }

                // Determine selected element before actually choosing a direction
                String oldName = getSelectedName();

                // Write some state that will be referred to when animating
                if (scrollOffset != 0)
                {
                    // A press during a roll first completes the previous step, so repeated presses
                    // move one item further each.
                    selectedIndex = targetIndex;
                }
                if (direction == 3)
                {
                    // Example with 5 items: from index 0 the previous item is 4, and direction 4
                    // from index 4 gives 0.
                    targetIndex = wrapIndex(selectedIndex, -1, items.length);
                }
                else if (direction == 4)
                {
                    targetIndex = wrapIndex(selectedIndex, 1, items.length);
                }
                // Resetting the offset restarts the roll from the new selection; an existing
                // animator is kept.
                this.scrollOffset = 0;
                this.direction = direction;

                if (animator == null)
                {
                    animStartTime = System.currentTimeMillis();
                    animator = UiManager.getInstance().renderHost.schedule(this, minSpeed);
                }

                // Determine newly selected element
                String newName = getSelectedName();
                // A change is reported only when the name seen by getSelectedName() differs, with
                // null names compared by reference.
                if (oldName != newName && (oldName == null || !oldName.equals(newName)))
                {
                    ConnectionHost.getInstance().notifyChanged(this);
                }
                handled = true;
            }
        }
        return handled;
    }

    public final void onShow()
    {
        super.onShow();
        
        // A roll cut short by onHide() leaves scrollOffset non-zero, so showing again resumes it
        // at speed.
        if (scrollOffset != 0)
        {
            animator = UiManager.getInstance().renderHost.schedule(this, speed);
        }
    }
    
    public final void onHide()
    {
        super.onHide();
        
        // Cancels without resetting scrollOffset.
        if (animator != null)
        {
            UiManager.getInstance().renderHost.cancel(animator);
            animator = null;
        }
    }
    
    public final void onPause()
    {
        super.onPause();
        
        if (animator != null)
        {
            animator.pause();
        }
    }
    
    public final void onResume()
    {
        super.onResume();
        
        if (animator != null)
        {
            animator.resume();
        }
    }

    public final void readOwnState(SizedDataReader reader) throws IOException
    {
        // The stored count is followed by one name when it is positive.
        int size = reader.readShort();
        if (size > 0)
        {
            // Select the element with the stored name
            String selectedName = reader.readString();

            if (selectedName != null)
            {
                for (int i = 0; i < items.length; i++)
                {
                    // If several items share the name, the last one is selected; onHide() cancels
                    // any running roll first.
                    if (selectedName.equals(items[i].name))
                    {
                        onHide();
                        selectedIndex = i;
                    }
                }
            }
        }
    }

    /**
     * Matches readOwnState: count 1 followed by the name, which may be null when there is no
     * selection.
     */
    public final void writeOwnState(PrefixedDataWriter writer) throws IOException
    {
        writer.writeShort(1);
        writer.writeString(getSelectedName());
    }

    public final boolean loadFromStream(SizedDataReader input) throws IOException
    {
        // Carousel specific data follows the base component data and is read by ActionHandler; the
        // method always returns true.
        super.loadFromStream(input);

        ActionHandler handler = ActionHandler.getInstance();
        handler.readCarousel(this, input);

        return true;
    }

    public final void writeState(PrefixedDataWriter writer) throws IOException
    {
        super.writeState(writer);
        DataWriter.getInstance().notImplemented();
    }


    private String getSelectedName()
    {
        String selectedName = null;
        // During a roll the target is reported, so listeners see the item that will end up
        // selected; an out of range index gives null.
        int index = (animator != null ? targetIndex : selectedIndex);
        if (items != null && index >= 0 && index < items.length)
        {
            selectedName = items[index].name;
        }
        return selectedName;
    }

    public final boolean accept(int steps)
    {
        boolean running;

        MiscUtils.yieldThread();

        // At most 12 pixels per call: with scrollRange 61 and 12 each time the offset goes 12, 24,
        // 36, 48, 60, and the sixth call reaches 72 and ends the roll.
        if (steps > 12)
        {
            steps = 12;
        }

        scrollOffset += steps;

        if (!(running = Math.abs(scrollOffset) <= scrollRange))
        {
            // Release temporary scaled and pixel buffers
            pixelBuffer = scaledBuffer = null;

            scrollOffset = 0;
            direction = 0;

            // Complete current animation at the target element
            selectedIndex = targetIndex;

            System.currentTimeMillis();
        }

        // Repaints on every call, including the last, so the resting layout is drawn once the roll
        // ends.
        invalidate(true);

        if (!running)
        {
            // Clearing animator lets the next key press schedule a new roll.
            animator = null;

            Stage stage = getStage();
            if (stage != null)
            {
                stage.resumeChildren();
            }
        }
        return running;
    }

    public final Component getActiveView()
    {
        // No view takes focus while a roll is in progress.
        if (scrollOffset != 0)
        {
            return null;
        }
        return (hasOverlay() ? focusView : this);
    }

    private boolean hasOverlay()
    {
        return focusView.overlayActive;
    }

    /**
     * Draws the current center during a roll and returns its left edge, or -1 when the buffers
     * cannot be allocated.
     */
    private int drawCenter(int i, Graphics graphics, int availableWidth)
    {
        int x = -1;
        if (ensureBuffers())
        {
            // The center shrinks linearly: with center width 80, side 40 and half the range
            // covered, the width is 80 - 40 * 0.5 = 60.
            float scaleRatio = MiscUtils.safeDivide(Math.abs(scrollOffset), scrollRange);
            scaledSize.maxX = centerSize.maxX - (int)((centerSize.maxX - sideSize.maxX) * scaleRatio);
            scaledSize.maxY = centerSize.maxY - (int)((centerSize.maxY - sideSize.maxY) * scaleRatio);

            // Rolling to the next item moves the center left by the offset; rolling to the
            // previous one moves it right by the offset plus the amount it has shrunk.
            if (direction != 3)
            {
                x = (availableWidth / 2) - centerSize.maxX / 2 - scrollOffset;
            }
            else
            {
                x = (int)((availableWidth / 2) - centerSize.maxX / 2 + scrollOffset + (centerSize.maxX - sideSize.maxX) * scaleRatio);
            }

            loadImages(items[i]);

            if (items[i].centerImage.image != null)
            {
                // The pixel path is used when fading or when the size differs from the center
                // size; getRGB reads a full center sized region, so the image must be at least
                // that large.
                if (fadeEnabled || !centerSize.isEqualTo(scaledSize))
                {
                    x += (centerSize.maxX) / 2 - scaledSize.maxX / 2;

                    // this sets the correct pixels to scale from
                    items[i].centerImage.image.getRGB(pixelBuffer, 0, centerSize.maxX, 0, 0, centerSize.maxX, centerSize.maxY);

                    // Draw center item with current amount of fading
                    GraphicsUtils.scalePixels(pixelBuffer, centerSize.maxX, centerSize.maxY, scaledBuffer,
                                                       scaledSize.maxX, scaledSize.maxY);
                    MiscUtils.drawRgbUntranslated(graphics,
                                  scaledBuffer,
                                  0,
                                  scaledSize.maxX,
                                  x,
                                  baseY - scaledSize.maxY,
                                  scaledSize.maxX,
                                  scaledSize.maxY,
                                  true);

                    // The reflection comes from the bottom rows of the scaled image.
                    drawBuffer(graphics, scaledBuffer, scaledSize.maxX, scaledSize.maxY, x, baseY +
                               reflectionGap, true);
                }
                else
                {
                    x += (centerSize.maxX / 2) - items[i].centerImage.image.getWidth() / 2;
                    graphics.drawImage(items[i].centerImage.image, x, baseY - scaledSize.maxY,
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        return x;
    }

    /**
     * Draws the target item growing from side size to center size next to the center, on the side
     * given by direction, scaled from its center image, and returns its left edge.
     */
    private int drawSide(int centerPos, int centerWidth, int i, Graphics graphics)
    {
        int x = -1;

        if (ensureBuffers())
        {
            float scaleRatio = MiscUtils.safeDivide(Math.abs(scrollOffset), scrollRange);
            scaledSize.maxX = sideSize.maxX + (int)((centerSize.maxX - sideSize.maxX) * scaleRatio);
            scaledSize.maxY = sideSize.maxY + (int)((centerSize.maxY - sideSize.maxY) * scaleRatio);

            x = 0;
            if (direction == 4)
            {
                // direction 4 puts it after the center's right edge, direction 3 before its left
                // edge, one spacing away.
                x = centerPos + centerWidth + spacing;
            }
            if (direction == 3)
            {
                x = centerPos - scaledSize.maxX - spacing;
            }

            loadImages(items[i]);

            if (items[i].centerImage.image != null)
            {
                if (fadeEnabled || !centerSize.isEqualTo(scaledSize))
                {
                    // this sets the correct pixels to scale from
                    items[i].centerImage.image.getRGB(pixelBuffer, 0, centerSize.maxX, 0, 0, centerSize.maxX, centerSize.maxY);

                    // Draw side item with current amount of fading
                    GraphicsUtils.scalePixels(pixelBuffer, centerSize.maxX, centerSize.maxY, scaledBuffer,
                                                       scaledSize.maxX, scaledSize.maxY);
                    MiscUtils.drawRgbUntranslated(graphics,
                                  scaledBuffer,
                                  0,
                                  scaledSize.maxX,
                                  x,
                                  baseY - scaledSize.maxY,
                                  scaledSize.maxX,
                                  scaledSize.maxY,
                                  true);

                    drawBuffer(graphics, scaledBuffer, scaledSize.maxX, scaledSize.maxY, x, baseY +
                               reflectionGap, true);
                }
                else
                {
                    graphics.drawImage(items[i].centerImage.image, x, baseY - scaledSize.maxY,
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        return x;
    }

    private void loadImages(SlotItem item)
    {
        // Each load is paired with a retainImage call, matched by releaseImage in releaseImages().
        if (item.centerImage.image == null && item.centerImage.loaded)
        {
            UiManager.getInstance().retainImage(new Integer(item.centerImage.resourceId));
            item.centerImage.image = UiManager.getInstance().loadImage(item.centerImage.resourceId);
        }
        if (item.sideImage.image == null && item.sideImage.loaded)
        {
            UiManager.getInstance().retainImage(new Integer(item.sideImage.resourceId));
            item.sideImage.image = UiManager.getInstance().loadImage(item.sideImage.resourceId);
        }

        // If there is no side image, scale the center image to the size of the sides
        if (item.sideImage.image == null && item.centerImage.image != null)
        {
            // A missing side image is made by scaling the center image to side size, or shared
            // when both sizes match; if the buffers cannot be allocated it stays null and is tried
            // again on the next paint.
            if (!centerSize.isEqualTo(sideSize))
            {
                if (ensureBuffers())
                {
                    MiscUtils.yieldThread();
                    System.currentTimeMillis();

                    item.centerImage.image.getRGB(pixelBuffer, 0, centerSize.maxX, 0, 0, centerSize.maxX, centerSize.maxY);        // this sets the correct pixels to scale from

                    GraphicsUtils.scalePixels(pixelBuffer, centerSize.maxX, centerSize.maxY, scaledBuffer,
                                                       sideSize.maxX, sideSize.maxY);
                    item.sideImage.image = Image.createRGBImage(scaledBuffer, sideSize.maxX, sideSize.maxY, true);
                }
            }
            else
            {
                item.sideImage.image = item.centerImage.image;
            }
        }
    }

    private static void releaseImages(SlotItem item)
    {
        // Only images flagged loaded are dropped and released; finishChildren() calls this for
        // every item.
        if (item.centerImage.loaded)
        {
            item.centerImage.image = null;
            UiManager.getInstance().releaseImage(new Integer(item.centerImage.resourceId));
        }
        if (item.sideImage.loaded)
        {
            item.sideImage.image = null;
            UiManager.getInstance().releaseImage(new Integer(item.sideImage.resourceId));
        }
    }

    /**
     * Allocates both buffers once and returns whether they exist.
     */
    private boolean ensureBuffers()
    {
        if (pixelBuffer == null)
        {
            try
            {
                pixelBuffer = new int[centerSize.maxX * centerSize.maxY];
                // Sized for the larger of each dimension, e.g. center 80 by 60 and side 40 by 30
                // give 4800 ints for each buffer.
                scaledBuffer = new int[Math.max(centerSize.maxX, sideSize.maxX) *
                                                                    Math.max(centerSize.maxY, sideSize.maxY)];
            }
            catch (OutOfMemoryError e)
            {
                // On OutOfMemoryError both stay null and callers skip pixel work.
                pixelBuffer = scaledBuffer = null;
            }
        }

        return pixelBuffer != null;
    }

    /**
     * Wraps an index around the array: (0, -1, 5) gives 4 and (4, 1, 5) gives 0; a sum below
     * -arrayLength would stay negative.
     */
    private static int wrapIndex(int baseIndex, int offset, int arrayLength)
    {
        int result;
        if ((result = baseIndex + offset) >= 0)
        {
            result = result % arrayLength;
        }
        else
        {
            result = arrayLength + result;
        }
        return result;
    }

    private int hitTest(int x, int y)
    {
        int index = -1;

        // Outside the component gives -1; inside, the center slot gives the selection, and
        // anything left or right of it the adjacent item.
        if (bounds.size.isInBounds(x, y))
        {
            if (focusView.bounds.contains(x, y))
            {
                index = selectedIndex;
            }
            else if (x < focusView.bounds.position.col)
            {
                index = wrapIndex(selectedIndex, -1, items.length);
            }
            else if (x > focusView.bounds.getRight())
            {
                index = wrapIndex(selectedIndex, 1, items.length);
            }
        }

        return index;
    }
}
