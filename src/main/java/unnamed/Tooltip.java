package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// JOB: simple message box
public final class Tooltip extends ComponentContainer {
   /**
    * Shared style for every tooltip. relayout copies fontColor, itemColor and itemFlags into the
    * children, and paint reads the rest on every frame.
    */
   public static int fontColor = 0xFF000000;
   public static int itemColor = 0xFFFFFFFF;
   public static int itemFlags = 0;
   public static int borderColor = 0xFF000000;
   public static int fillColor = 0xFFFFE1;
   public static int strokeColor = 0xFFFFE1;
   public static boolean shadowEnabled = true;

   /**
    * result stays RESULT_NOCHOICE while the box is open; handleNavigation sets one of the two
    * action codes.
    */
   public static final byte RESULT_NOCHOICE = 0;

   public static final byte RESULT_ACTION1 = 1;

   public static final byte RESULT_ACTION2 = 2;

   public Element2 iconItem;

   public BaseItem messageItem;

   public BaseItem titleItem;

   public AdLink button1;

   public AdLink button2;

   public byte result;

   public Stage parentPage;

   private boolean modal;

   private short shadowOffset = 4;

   /**
    * Registers the box and returns at once; the caller reads result later.
    */
   public static Tooltip show (Element2 target, byte alignMode,
	   String title, String message, byte icon, String button1Text,
	   String button2Text) {

      Tooltip tooltip = create (target, alignMode, title, message, icon,
	    button1Text, button2Text);
      UiManager.registerWindow (tooltip);
      return tooltip;
   }

   /**
    * Blocks the caller, pumping frames itself until the box goes inactive or gets a result.
    * Returns true only for RESULT_ACTION1.
    */
   public static boolean showModal (Element2 target, byte alignMode,
	   String title, String message, byte icon, String button1Text,
	   String button2Text) {

      Tooltip tooltip = create (target, alignMode, title, message, icon,
	    button1Text, button2Text);
      tooltip.modal = true;
      UiManager.registerWindow (tooltip);
      GameScreen screen = UiManager.getDisplay ().gameScreen;
      do {
	 screen.updateFrame ();
	 MiscUtils.yieldThread ();
      } while (tooltip.active && (tooltip.result == Tooltip.RESULT_NOCHOICE));

      MiscUtils.yieldThread ();
      UiManager.unregisterWindow (tooltip);
      if (tooltip.result == Tooltip.RESULT_ACTION1) {
	 return true;
      } else {
	 return false;
      }
   }

   /**
    * Every child is created even with empty text, because relayout hides empty ones. A button
    * exists only for non-null, non-empty text.
    */
   private static Tooltip create (Element2 target, byte alignMode,
	   String title, String message, byte icon, String button1Text,
	   String button2Text) {

      Tooltip tip = new Tooltip (target);
      {
	 tip.iconItem = new Element2 (tip);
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

	 if ((button1Text != null) && (button1Text.length () > 0)) {
	    tip.button1 = new AdLink (tip);
	    tip.button1.text = button1Text;
	    tip.button1.multiline = true;
	    tip.addChild (tip.button1);
	 }
	 if ((button2Text != null) && (button2Text.length () > 0)) {
	    tip.button2 = new AdLink (tip);
	    tip.button2.text = button2Text;
	    tip.button2.multiline = true;
	    tip.addChild (tip.button2);
	 }
      }
      tip.relayout ();
      tip.bounds.pos.y = Integer.MAX_VALUE;
      if (tip.button1 != null) {
	 tip.removeFocusable (tip.button1);
      } else if (tip.button2 != null) {
	 tip.removeFocusable (tip.button2);
      }
      Tooltip.position (target, alignMode, tip);
      return tip;
   }

   // JOB: dismiss the tooltip
   // PARAMS: N/A
   // RETURN: N/A
   public final void dismiss () {
      UiManager.unregisterWindow (this);
      finishChildren ();
   }

   // JOB: constructor
   // PARAMS: [IN] target => target element to position next to
   private Tooltip (Element2 target) {
      // The target's owner becomes the parent. If there is none, the target itself must be of type
      // 9 and is used as the page; otherwise this throws.
      super (target.getOwner (), true);
      parentPage = (Stage) parent;
      if (parentPage == null) {
	 if (target.getType () == 9) {
	    parentPage = (Stage) target;
	 } else {
	    throw new IllegalArgumentException (
		  "Tooltip object doesn't have page parent to pop in");
	 }
      }
   }

   /**
    * The type depends on modal, which only showModal sets.
    */
   public final short getType () {
      if (modal) {
	 return 13;

      } else {
	 return 11;
      }
   }

   /**
    * Lays out icon, message, title, then buttons, in that order. x and y track the widest and
    * tallest child, not sums. Limits are the viewport minus 40, e.g. 240 wide gives maxWidth 200.
    */
   public final void relayout () {
      state = 0;
      scrollOffset = 0;
      short maxWidth = (short) (UiManager.getDisplay ()
	    .gameScreen.getViewportWidth () - 40);

      short maxHeight = (short) (UiManager.getDisplay ()
	    .gameScreen.getViewportHeight () - 40);

      int x = 0;
      int y = 0;
      {
	 iconItem.bounds.pos.x = 6;
	 iconItem.bounds.pos.y = 6;
	 if (iconItem.content.icon == null) {
	    iconItem.active = false;
	    iconItem.bounds.size.width = 0;
	    iconItem.bounds.size.height = 0;
	 } else {
	    iconItem.active = true;
	    iconItem.bounds.size.width = 16;
	    iconItem.bounds.size.height = 16;
	    iconItem.relayout ();
	 }
	 // y is at least 6, and x is at least y, even with no icon.
	 y = Math.max (iconItem.bounds.getHeight (), 6);
	 x = Math.max (iconItem.bounds.getWidth (), y);
      }
      {
	 // The message starts 8 px right of a shown icon, e.g. 16 + 8 = 24.
	 messageItem.bounds.pos.x = iconItem.bounds.getWidth () +
		   (iconItem.active ? 8 : 0);

	 messageItem.bounds.pos.y = 8;
	 if (MiscUtils.isNullOrEmpty (messageItem.text)) {
	    messageItem.active = false;
	    messageItem.bounds.size.width = 0;
	    messageItem.bounds.size.height = 0;
	 } else {
	    messageItem.active = true;
	    messageItem.wrap = true;
	    messageItem.maxLines = 1;
	    messageItem.measuring = true;
	    messageItem.params.extras.gravity = 0;
	    messageItem.params.extras.span = 2;
	    messageItem.params.extras.inset = 0;
	    messageItem.active = true;
	    messageItem.relayout ();
	    // Centres the message on y 14, e.g. height 12 gives pos.y 8.
	    messageItem.bounds.pos.y = 14 -
		      (messageItem.bounds.size.height / 2);

	    messageItem.bounds.size.width = Math.min (maxWidth -
		      messageItem.bounds.pos.x - 6,
		      messageItem.bounds.size.width);

	    // Second pass after the width clamp; the first pass only measured.
	    messageItem.measuring = false;
	    messageItem.measureOnly = false;
	    messageItem.relayout ();

	 }
	 y = Math.max (messageItem.bounds.getHeight (), y);
	 x = Math.max (messageItem.bounds.getWidth (), x);
      }
      {
	 // The title goes under the taller of icon and message, with a 2 px gap only if either is
	 // shown.
	 titleItem.bounds.pos.x = 6;
	 titleItem.bounds.pos.y = Math.max (messageItem.bounds.getHeight (),
		   iconItem.bounds.getHeight ()) +
		      ((!messageItem.active && !iconItem.active) ? 0 : 2);

	 // Only a null title is hidden. An empty one is still laid out, unlike the message.
	 if (titleItem.text == null) {
	    titleItem.active = false;
	    titleItem.bounds.size.width = 0;
	    titleItem.bounds.size.height = 0;
	 } else {
	    titleItem.active = true;
	    titleItem.measuring = true;
	    titleItem.measureOnly = true;
	    // The title is measured against the full available width, then clamped to both the width
	    // and height limits.
	    titleItem.bounds.size.width = maxWidth -
		      titleItem.bounds.pos.x - 6;

	    titleItem.params.extras.gravity = 0;
	    titleItem.params.extras.inset = 0;
	    titleItem.fitWidth = true;
	    titleItem.relayout ();
	    titleItem.bounds.size.width = Math.min (maxWidth -
		      titleItem.bounds.pos.x - 6,
		titleItem.bounds.size.width);

	    titleItem.bounds.size.height = Math.min (maxHeight -
		      titleItem.bounds.pos.y - 6,
		titleItem.bounds.size.height);

	    titleItem.measuring = false;
	    titleItem.measureOnly = false;
	    titleItem.relayout ();

	 }
	 y = Math.max (titleItem.bounds.getHeight (), y);
	 x = Math.max (titleItem.bounds.getWidth (), x);
      }
      if (button1 != null) {
	 button1.state = 0;
	 button1.stretch = true;
	 button1.order = 0;
	 button1.bounds.pos.x = 6;
	 button1.bounds.pos.y = y;
	 button1.params.extras.gravity = 0;
	 button1.params.extras.inset = 0;
	 button1.params.extras.span = 3;
	 button1.maxLines = 1;
	 button1.wrap = true;
	 button1.measuring = true;
	 button1.relayout ();
	 // Shrinks button1 to maxWidth - 5, e.g. 210 with maxWidth 200 loses 15 and becomes 195.
	 if (button1.bounds.getWidth () > (maxWidth - 5)) {

	    button1.bounds.size.width -= button1.bounds.getWidth () -
		      (maxWidth - 5);

	    button1.relayout ();
	 }
	 x = Math.max (x, button1.bounds.getWidth ());
	 y = Math.max (y, button1.bounds.getHeight ());

      }
      if (button2 != null) {
	 button2.state = 0;
	 button2.stretch = true;
	 button2.order = 0;
	 // button2 sits on button1's row, 5 px past its width.
	 button2.bounds.pos.x = (button1 != null) ?
		   ((button1.bounds.getWidth () + 5)) :
		  6;

	 button2.bounds.pos.y = (button1 != null) ?
		   (button1.bounds.pos.y) : y;

	 button2.params.extras.gravity = 0;
	 button2.params.extras.inset = 0;
	 button2.params.extras.span = 1;
	 button2.maxLines = 1;
	 button2.wrap = true;
	 button2.measuring = true;
	 button2.relayout ();
	 if (button2.bounds.getWidth () > maxWidth) {
	    button1.bounds.size.width -= maxWidth - button2.bounds.getWidth ();
	 }
	 x = Math.max (x, button2.bounds.getWidth ());
	 y = Math.max (y, button2.bounds.getHeight ());

      }
      // Title and message are widened to the widest element, so all share width x.
      if (titleItem.bounds.getWidth () < x) {
	 titleItem.bounds.size.width += x - titleItem.bounds.getWidth ();
      }
      if (messageItem.bounds.getWidth () < x) {
	 messageItem.bounds.size.width += x - messageItem.bounds.getWidth ();
      }
      // 6 px margin; the shadow is added at the end.
      bounds.size.width = x + 6;
      bounds.size.height = y + 6;
      if (button1 != null) {
	 // Measures from the right edge, e.g. box 100, pos 6, width 40 gives 54.
	 button1.bounds.pos.x = (bounds.size.width - button1.bounds.pos.x) -
		   button1.bounds.size.width;
      }
      if (button2 != null) {
	 button2.bounds.pos.x = (bounds.size.width - button2.bounds.pos.x) -
		   button2.bounds.size.width;
      }
      // With alignMode 1 the loop mirrors the buttons a second time, which returns them to their
      // earlier x.
      Element2[] children = getChildren ();
      for (int i = 0; i < children.length; i += 1) {
	 children[i].alignMode = this.alignMode;
	 // right-aligned children are mirrored inside the box
	 if (children[i].alignMode == 1) {
	    children[i].bounds.pos.x = (bounds.size.width - children[i]
		      .bounds.pos.x) - children[i].bounds.size.width;
	 }
	 if (children[i] instanceof ImageItem) {
	    ((ImageItem) (children[i])).params.extras.tint = fontColor;
	 }
	 if (children[i] instanceof AdLink) {
	    ((AdLink) (children[i])).targetPage = itemColor;
	    ((AdLink) (children[i])).params.extras.flags = itemFlags;
	 }
      }
      // Recomputed on each layout, so toggling shadowEnabled takes effect only after relayout. The
      // size grows by the offset so the shadow stays inside the bounds.
      shadowOffset =
	   (Tooltip.shadowEnabled) ? (short) 4 : (short) 0;

      bounds.size.width += shadowOffset;
      bounds.size.height += shadowOffset;
   }

   // JOB: handle D-pad and key navigation events
   // PARAM: [IN] code => key code
   // RETURN: true on fully handled
   public final boolean handleNavigation (byte type, byte code) {
      boolean done = false;
      // Type 0 with code 5 gives ACTION1 only when button1 exists and is chosen, else ACTION2.
      // This path leaves the window registered.
      if ((type == 0) &&
	  (code == 5)) {
	 if ((button1 == null || !button1.chosen)) {
	    result = Tooltip.RESULT_ACTION2;

	 } else {
	    result = Tooltip.RESULT_ACTION1;
	 }
	 done = true;
      }
      if (!done) {
	 done = super.handleNavigation (type, code);
      }
      // Any other type 0 event the container leaves unhandled counts as ACTION2 and closes the
      // box.
      if (!done && (type == 0)) {
	 result = Tooltip.RESULT_ACTION2;
	 UiManager.unregisterWindow (this);
	 done = true;
      }
      return done;
   }

   public final void paint (Graphics g, int x, int y) {
      super.paint (g, x, y);
      x -= shadowOffset;
      y -= shadowOffset;
      // The caller's colour is restored after drawing.
      int color = g.getColor ();
      // With alignMode 1 the shadow hint is 0, so the frame is not shifted.
      short shadowHinter = (alignMode == 1) ?
		(short) 0 : shadowOffset;

      GraphicsUtils.fillPatternRect (g, shadowOffset - shadowHinter,
	    shadowOffset, x, y, 10,
	    0x88000000);

      GraphicsUtils.drawBorder (g, shadowHinter, 0, x, y,
	    (short) 10, fillColor, strokeColor, true);

      g.setColor (borderColor);
      GraphicsUtils.drawRoundedFrame (g, shadowHinter, 0, x, y,
	    10);

      g.setColor (color);
   }

   // JOB: position tooltip object next to specified target element
   // PARAMS: [IN] target => parent element to position to
   // RETURNS: N/A
   private static void position (Element2 target, byte alignMode,
	   Tooltip tip) {

      int x = 0;
      int y = 0;
      int viewportWidth = UiManager.getDisplay ().
	   gameScreen.getViewportWidth ();

      // Mode 2 centres the box on the target. Otherwise it goes above the target when there is
      // room, else below, with a 1 px gap.
      if (alignMode == 2) {
	 x = target.getX () + ((target.bounds.size.width / 2) -
		   (tip.bounds.size.width / 2));

	 y = target.getY () + ((target.bounds.size.height / 2) -
		   (tip.bounds.size.height / 2));

      } else {
	 x = target.getX () + 1;
	 y = target.getY ();
	 if (y > (tip.bounds.size.height)) {
	    y -= tip.bounds.size.height + 1;
	 } else {
	    y += target.bounds.size.height + 1;
	 }
      }
      // The right-edge clamp runs first, so a box wider than the viewport ends at x 0. The bottom
      // edge is not clamped.
      if ((x + tip.bounds.size.width) > viewportWidth) {
	 x = viewportWidth - tip.bounds.size.width;
      }
      if (x < 0) {
	 x = 0;
      }
      if (y < 0) {
	 y = 0;
      }
      tip.bounds.pos.x = x;
      tip.bounds.pos.y = y;
   }

   // JOB: loads a base icon image
   // PARAMS: [IN]  uiItem => icon index in the icon strip, 0 = none
   // RETURNS: icon image or null
   private static Image loadIcon (byte uiItem) {
      Image icon = null;
      if (uiItem != 0) {
	 Image original = ImageCache.load ("/mb_icons_16x16.png", true);

	 if (original != null) {
	    icon = Image.createImage (original,
		      (uiItem - 1) * 16, 0, 16, 16,
		      0);
	 }
      }
      return icon;
   }
}
