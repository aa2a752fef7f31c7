/*
 * Builds and runs a small popup box with an optional icon, a message, a title and up to two
 * buttons, placed next to a target component. Both show and showModal go through create, which
 * adds the children, lays them out with disposeAll, focuses a button and places the box with
 * position before the window is registered. The static style fields are shared by every tooltip
 * and are read when the box is laid out or painted. showModal keeps driving game screen frames
 * until handleNavigation sets result or the box goes inactive, then unregisters it and reports
 * whether the first button was chosen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// JOB: simple message box
public final class Tooltip extends ComponentContainer {
   /**
    * Shared style for every tooltip. disposeAll copies fontColor, itemColor and textShadowColor into the
    * children, and paint reads the rest on every frame.
    */
   public static int fontColor = 0xFF000000;
   public static int itemColor = 0xFFFFFFFF;
   public static int textShadowColor = 0;
   public static int borderColor = 0xFF000000;
   public static int fillColor = 0xFFFFE1;
   public static int lowerFillColor = 0xFFFFE1;
   public static boolean shadowEnabled = true;

   public static final byte RESULT_NOCHOICE = 0;

   public static final byte RESULT_ACTION1 = 1;

   public static final byte RESULT_ACTION2 = 2;

   public Component iconItem;

   public BaseItem messageItem;

   public BaseItem titleItem;

   public AdLink button1;

   public AdLink button2;

   /**
    * Starts at RESULT_NOCHOICE; handleNavigation sets it, and any other value ends the showModal
    * loop.
    */
   public byte result;

   public Stage parentPage;

   /**
    * Set only by showModal; it switches the type reported by getComponentType.
    */
   private boolean modal;

   /**
    * Extra width and height reserved for the drop shadow: 4 px when shadows are on, 0 otherwise,
    * recomputed by each disposeAll.
    */
   private short shadowOffset = 4;

   /**
    * Returns at once; the caller reads result or calls dismiss later.
    */
   public static Tooltip show (Component target, byte alignMode,
	   String title, String message, byte icon, String button1Text,
	   String button2Text) {

      Tooltip tooltip = create (target, alignMode, title, message, icon,
	    button1Text, button2Text);
      UiManager.registerWindow (tooltip);
      return tooltip;
   }

   public static boolean showModal (Component target, byte alignMode,
	   String title, String message, byte icon, String button1Text,
	   String button2Text) {

      Tooltip tooltip = create (target, alignMode, title, message, icon,
	    button1Text, button2Text);
      tooltip.modal = true;
      UiManager.registerWindow (tooltip);
      GameScreen screen = UiManager.getInstance ().gameScreen;
      // Each pass renders a frame and yields, so input reaches handleNavigation on the same thread
      // until a choice is made or the box goes inactive.
      do {
	 screen.updateFrame ();
	 MiscUtils.yieldThread ();
      } while (tooltip.active && (tooltip.result == Tooltip.RESULT_NOCHOICE));

      MiscUtils.yieldThread ();
      UiManager.unregisterWindow (tooltip);
      // Only RESULT_ACTION1 counts as a yes; ACTION2 and a box that went inactive without a choice
      // both return false.
      if (tooltip.result == Tooltip.RESULT_ACTION1) {
	 return true;
      } else {
	 return false;
      }
   }

   private static Tooltip create (Component target, byte alignMode,
	   String title, String message, byte icon, String button1Text,
	   String button2Text) {

      Tooltip tip = new Tooltip (target);
      {
	 tip.iconItem = new Component (tip);
	 tip.iconItem.content.icon = Tooltip.loadIcon (icon);
	 tip.iconItem.state = 0;
	 tip.addChild (tip.iconItem);

	 tip.messageItem = new BaseItem (tip);
	 tip.messageItem.text = message;
	 tip.messageItem.multiline = true;
	 tip.addChild (tip.messageItem);

	 tip.titleItem = new BaseItem (tip);
	 tip.titleItem.text = title;
	 tip.titleItem.multiline = true;
	 tip.addChild (tip.titleItem);

	 // A button is made only for non-null, non-empty text, so button1 and button2 may each stay
	 // null.
	 if ((button1Text != null) && (button1Text.length () > 0)) {
	    tip.button1 = new AdLink (tip);
	    tip.button1.focusable = true;
	    tip.button1.text = button1Text;
	    tip.button1.multiline = true;
	    tip.addChild (tip.button1);
	 }
	 if ((button2Text != null) && (button2Text.length () > 0)) {
	    tip.button2 = new AdLink (tip);
	    tip.button2.focusable = true;
	    tip.button2.text = button2Text;
	    tip.button2.multiline = true;
	    tip.addChild (tip.button2);
	 }
      }
      tip.disposeAll ();
      tip.bounds.position.row = Integer.MAX_VALUE;
      // Focus goes to the first button that exists; with no buttons nothing is focused.
      if (tip.button1 != null) {
	 tip.focusChild (tip.button1);
      } else if (tip.button2 != null) {
	 tip.focusChild (tip.button2);
      }
      Tooltip.position (target, alignMode, tip);
      return tip;
   }

   // JOB: dismiss the tooltip
   // PARAMS: N/A
   // RETURN: N/A
   public final void dismiss () {
      // Takes the window off the UI manager first, then finishes the children.
      UiManager.unregisterWindow (this);
      finishChildren ();
   }

   // JOB: constructor
   // PARAMS: [IN] target => target element to position next to
   private Tooltip (Component target) {
      super (target.getStage (), true);
      // When the target has no stage, the target itself serves as the page if its component type
      // is 9; otherwise the constructor fails.
      parentPage = (Stage) parent;
      if (parentPage == null) {
	 if (target.getComponentType () == 9) {
	    parentPage = (Stage) target;
	 } else {
	    throw new IllegalArgumentException (
		  "Tooltip object doesn't have page parent to pop in");
	 }
      }
   }

   public final short getComponentType () {
      if (modal) {
	 return 13;

      } else {
	 return 11;
      }
   }

   /**
    * Lays out icon, message, title, then buttons, in that order. x and y track the right and bottom
    * edges of the children, not sums. Limits are the viewport minus 40, e.g. 240 wide gives maxWidth 200.
    */
   public final void disposeAll () {
      // Layout starts from unscrolled state.
      state = 0;
      scrollY = 0;
      short maxWidth = (short) (UiManager.getInstance ()
	    .gameScreen.getViewportWidth () - 40);

      short maxHeight = (short) (UiManager.getInstance ()
	    .gameScreen.getViewportHeight () - 40);

      // The box takes the limits while its children are laid out, which clamps them into it.
      bounds.size.maxX = maxWidth;
      bounds.size.maxY = maxHeight;
      int x = 0;
      int y = 0;
      {
	 iconItem.bounds.position.col = 6;
	 iconItem.bounds.position.row = 6;
	 if (iconItem.content.icon == null) {
	    iconItem.active = false;
	    iconItem.bounds.size.maxX = 0;
	    iconItem.bounds.size.maxY = 0;
	 } else {
	    iconItem.active = true;
	    iconItem.bounds.size.maxX = 16;
	    iconItem.bounds.size.maxY = 16;
	    iconItem.disposeAll ();
	 }
	 // x starts at least at y, so even with no icon the right edge begins at 6.
	 y = Math.max (iconItem.bounds.getBottom (), 6);
	 x = Math.max (iconItem.bounds.getRight (), y);
      }
      {
	 // The message starts 8 px right of a shown icon's right edge, e.g. 6 + 16 + 8 = 30.
	 messageItem.bounds.position.col = iconItem.bounds.getRight () +
		   (iconItem.active ? 8 : 0);

	 messageItem.bounds.position.row = 8;
	 // An empty or null message takes no space and is skipped.
	 if (MiscUtils.isNullOrEmpty (messageItem.text)) {
	    messageItem.active = false;
	    messageItem.bounds.size.maxX = 0;
	    messageItem.bounds.size.maxY = 0;
	 } else {
	    messageItem.active = true;
	    messageItem.multiline = true;
	    messageItem.maxLines = 1;
	    messageItem.autoSize = true;
	    messageItem.textStyle.kind = 0;
	    messageItem.wrapMode = 2;
	    messageItem.padding = 0;
	    messageItem.active = true;
	    messageItem.disposeAll ();
	    // The measured message is centred on row 14, e.g. a 12 px high line gets row 14 - 6 = 8.
	    messageItem.bounds.position.row = 14 -
		      (messageItem.bounds.size.maxY / 2);

	    // The width is clamped to what is left inside the limit, e.g. maxWidth 200 and col 30
	    // allow at most 164, then the text is laid out again at that fixed size.
	    messageItem.bounds.size.maxX = Math.min (maxWidth -
		      messageItem.bounds.position.col - 6,
		      messageItem.bounds.size.maxX);

	    messageItem.autoSize = false;
	    messageItem.autoSize = false;
	    messageItem.disposeAll ();

	 }
	 y = Math.max (messageItem.bounds.getBottom (), y);
	 x = Math.max (messageItem.bounds.getRight (), x);
      }
      {
	 titleItem.bounds.position.col = 6;
	 // The title sits below the lower of message and icon, with a 2 px gap unless both are hidden.
	 titleItem.bounds.position.row = Math.max (messageItem.bounds.getBottom (),
		   iconItem.bounds.getBottom ()) +
		      ((!messageItem.active && !iconItem.active) ? 0 : 2);

	 // Only a null title is hidden; an empty string still takes a row.
	 if (titleItem.text == null) {
	    titleItem.active = false;
	    titleItem.bounds.size.maxX = 0;
	    titleItem.bounds.size.maxY = 0;
	 } else {
	    titleItem.active = true;
	    titleItem.autoSize = true;
	    titleItem.autoSize = true;
	    // The title is first measured against the full width less both 6 px margins, then clamped
	    // in width and height to the room left below its row.
	    titleItem.bounds.size.maxX = maxWidth -
		      titleItem.bounds.position.col - 6;

	    titleItem.textStyle.kind = 0;
	    titleItem.padding = 0;
	    titleItem.autoSize = true;
	    titleItem.disposeAll ();
	    titleItem.bounds.size.maxX = Math.min (maxWidth -
		      titleItem.bounds.position.col - 6,
		titleItem.bounds.size.maxX);

	    titleItem.bounds.size.maxY = Math.min (maxHeight -
		      titleItem.bounds.position.row - 6,
		titleItem.bounds.size.maxY);

	    titleItem.autoSize = false;
	    titleItem.autoSize = false;
	    titleItem.disposeAll ();

	 }
	 y = Math.max (titleItem.bounds.getBottom (), y);
	 x = Math.max (titleItem.bounds.getRight (), x);
      }
      if (button1 != null) {
	 button1.state = 0;
	 button1.stretch = true;
	 button1.order = 0;
	 button1.bounds.position.col = 6;
	 button1.bounds.position.row = y;
	 button1.textStyle.kind = 0;
	 button1.padding = 0;
	 button1.wrapMode = 3;
	 button1.maxLines = 1;
	 button1.multiline = true;
	 button1.autoSize = true;
	 button1.disposeAll ();
	 // A button passing maxWidth - 5 is narrowed by the overshoot and laid out again, e.g. right
	 // edge 210 with maxWidth 200 shrinks it by 15 to end at 195.
	 if (button1.bounds.getRight () > (maxWidth - 5)) {

	    button1.bounds.size.maxX -= button1.bounds.getRight () -
		      (maxWidth - 5);

	    button1.disposeAll ();
	 }
	 x = Math.max (x, button1.bounds.getRight ());
	 y = Math.max (y, button1.bounds.getBottom ());

      }
      if (button2 != null) {
	 button2.state = 0;
	 button2.stretch = true;
	 button2.order = 0;
	 // The second button shares the first one's row, 5 px to its right; alone it starts at col 6
	 // below everything else.
	 button2.bounds.position.col = (button1 != null) ?
		   ((button1.bounds.getRight () + 5)) :
		  6;

	 button2.bounds.position.row = (button1 != null) ?
		   (button1.bounds.position.row) : y;

	 button2.textStyle.kind = 0;
	 button2.padding = 0;
	 button2.wrapMode = 1;
	 button2.maxLines = 1;
	 button2.multiline = true;
	 button2.autoSize = true;
	 button2.disposeAll ();
	 // Unlike the first button, the second may reach maxWidth itself.
	 if (button2.bounds.getRight () > maxWidth) {
	    button2.bounds.size.maxX -= button2.bounds.getRight () - maxWidth;
	    button2.disposeAll ();
	 }
	 x = Math.max (x, button2.bounds.getRight ());
	 y = Math.max (y, button2.bounds.getBottom ());

      }
      // Title and message are widened to the widest right edge so all rows end together.
      if (titleItem.bounds.getRight () < x) {
	 titleItem.bounds.size.maxX += x - titleItem.bounds.getRight ();
      }
      if (messageItem.bounds.getRight () < x) {
	 messageItem.bounds.size.maxX += x - messageItem.bounds.getRight ();
      }
      // The box gets 6 px margins right and below; the shadow is added only at the end, so
      // mirroring below uses the size without it.
      bounds.size.maxX = x + 6;
      bounds.size.maxY = y + 6;
      if (button1 != null) {
	 // Mirrors the button inside the box, e.g. box width 206, col 6 and width 60 give col 140,
	 // which pushes the buttons to the right side.
	 button1.bounds.position.col = (bounds.size.maxX - button1.bounds.position.col) -
		   button1.bounds.size.maxX;
      }
      if (button2 != null) {
	 button2.bounds.position.col = (bounds.size.maxX - button2.bounds.position.col) -
		   button2.bounds.size.maxX;
      }
      // With layoutDirection 1 the loop mirrors the buttons a second time, which returns them to their
      // earlier x.
      Component[] children = getChildren ();
      for (int i = 0; i < children.length; i += 1) {
	 children[i].layoutDirection = this.layoutDirection;
	 // right-aligned children are mirrored inside the box
	 if (children[i].layoutDirection == 1) {
	    children[i].bounds.position.col = (bounds.size.maxX - children[i]
		      .bounds.position.col) - children[i].bounds.size.maxX;
	 }
	 if (children[i] instanceof BaseItem) {
	    ((BaseItem) (children[i])).textStyle.target.textColor = fontColor;
	 }
	 if (children[i] instanceof AdLink) {
	    ((AdLink) (children[i])).targetPage = itemColor;
	    // The buttons keep fontColor for their text and textShadowColor for its shadow.
	    ((AdLink) (children[i])).textStyle.target.shadowColor = textShadowColor;
	 }
      }
      shadowOffset =
	   (Tooltip.shadowEnabled) ? (short) 4 : (short) 0;

      bounds.size.maxX += shadowOffset;
      bounds.size.maxY += shadowOffset;
   }

   // JOB: handle D-pad and key navigation events
   // PARAM: [IN] code => key code
   // RETURN: true on fully handled
   public final boolean handleNavigation (byte type, byte code) {
      boolean done = false;
      if ((type == 0) &&
	  (code == 5)) {
	 // The select key picks ACTION1 only when button1 exists and has focus, so it means ACTION2
	 // with no buttons or with button2 focused.
	 if ((button1 == null || !button1.focused)) {
	    result = Tooltip.RESULT_ACTION2;

	 } else {
	    result = Tooltip.RESULT_ACTION1;
	 }
	 done = true;
      }
      if (!done) {
	 done = super.handleNavigation (type, code);
      }
      // Any other key of type 0 that the container did not use closes the box as ACTION2.
      if (!done && (type == 0)) {
	 result = Tooltip.RESULT_ACTION2;
	 UiManager.unregisterWindow (this);
	 done = true;
      }
      return done;
   }

   public final void paint (Graphics g, int w, int h) {
      super.paint (g, w, h);
      // The frame is drawn in the area left after removing the shadow margin.
      w -= shadowOffset;
      h -= shadowOffset;
      int color = g.getColor ();
      // With layoutDirection 1 the shadow hint is 0, so the frame is not shifted.
      short shadowHinter = (layoutDirection == 1) ?
		(short) 0 : shadowOffset;

      // With the default direction the shadow sits at x 0 and the frame at x 4, so the shadow
      // shows lower left; with layoutDirection 1 they swap, putting the shadow lower right.
      GraphicsUtils.fillPatternRect (g, shadowOffset - shadowHinter,
	    shadowOffset, w, h, 10,
	    0x88000000);

      GraphicsUtils.fillBackground (g, shadowHinter, 0, w, h,
	    (short) 10, fillColor, lowerFillColor, true);

      g.setColor (borderColor);
      GraphicsUtils.drawRoundedFrame (g, shadowHinter, 0, w, h,
	    10);

      // The caller's colour is restored after drawing.
      g.setColor (color);
   }

   // JOB: position tooltip object next to specified target element
   // PARAMS: [IN] target => parent element to position to
   // RETURNS: N/A
   private static void position (Component target, byte alignMode,
	   Tooltip tip) {

      int x = 0;
      int y = 0;
      int viewportWidth = UiManager.getInstance ().
	   gameScreen.getViewportWidth ();

      // Mode 2 centres the box on the target; any other mode puts it at the target's left + 1,
      // above the target when it fits and below otherwise.
      if (alignMode == 2) {
	 x = target.getLeft () + ((target.bounds.size.maxX / 2) -
		   (tip.bounds.size.maxX / 2));

	 y = target.getTop () + ((target.bounds.size.maxY / 2) -
		   (tip.bounds.size.maxY / 2));

      } else {
	 x = target.getLeft () + 1;
	 y = target.getTop ();
	 // E.g. target top 100 and tip height 60 give y = 100 - 61 = 39; a target top of 50 puts the
	 // tip at top + target height + 1.
	 if (y > (tip.bounds.size.maxY)) {
	    y -= tip.bounds.size.maxY + 1;
	 } else {
	    y += target.bounds.size.maxY + 1;
	 }
      }
      // Only the right edge and the zero left and top are clamped; overflow at the right shifts
      // the box left before the zero clamp.
      if ((x + tip.bounds.size.maxX) > viewportWidth) {
	 x = viewportWidth - tip.bounds.size.maxX;
      }
      if (x < 0) {
	 x = 0;
      }
      if (y < 0) {
	 y = 0;
      }
      tip.bounds.position.col = x;
      tip.bounds.position.row = y;
   }

   // JOB: loads a base icon image
   // PARAMS: [IN]  uiItem => icon index in the icon strip, 0 = none
   // RETURNS: icon image or null
   private static Image loadIcon (byte uiItem) {
      Image icon = null;
      if (uiItem != 0) {
	 Image original = ImageCache.load ("/mb_icons_16x16.png", true);

	 if (original != null) {
	    // Icons are 16 px cells in one strip, indexed from 1, e.g. icon 3 is cut from x 32;
	    // transform 0 copies the cell untransformed.
	    icon = Image.createImage (original,
		      (uiItem - 1) * 16, 0, 16, 16,
		      0);
	 }
      }
      return icon;
   }
}
