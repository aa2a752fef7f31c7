/*
 * Builds dialogs over the game screen and, for the blocking variants, drives frames until the user
 * answers. Static factories construct an IconTextItem or a ProgressPanel, set form label keys and
 * field styles, and call attach, which registers the window and shows its panel inside one paused
 * flush. Input reaches matches through the panel's commandHandler; an accepted action asks the
 * listener and then dismisses. The modal helpers install a listener that records the result, then
 * loop on updateFrame until a nonzero result arrives or the dialog goes inactive.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Dialog extends ComponentContainer implements ByteMatcher{
  /**
   * Kinds read by build: KIND_STANDARD keeps the item's styling, KIND_MESSAGE restyles both
   * fields, and KIND_NOTICE changes only the value text style.
   */
  private static byte KIND_STANDARD = 0;
  private static byte KIND_MESSAGE = 1;
  private static byte KIND_NOTICE = 2;

  public byte kind;

  /**
   * Screen the dialog is shown on; its commandHandler is set to this dialog so input reaches
   * matches.
   */
  public ContentScreen panel;

  public UiManager display;


  /**
   * When true, attach and dismiss skip showing and popping the panel and only register or
   * unregister the window.
   */
  public boolean embedded;

  /**
   * May be null, in which case matches accepts any nonzero action without asking.
   */
  private EventListener listener;

  /**
   * Mutable box that lets the anonymous listener hand its result to the polling loop; 0 means no
   * choice yet.
   */
  private static class ResultHolder{
    public byte result = 0;
  }
  public static Dialog create(String title, String message, byte buttonsLayout){
    return create(title, message, buttonsLayout, null);
  }
  public static Dialog create(String title, String message, byte buttonsLayout, EventListener listener) {
    return build(KIND_STANDARD, title, message, buttonsLayout, listener);
  }

  public static int showResult(String title, String message, byte buttonsLayout) {
    return runModal(KIND_STANDARD, title, message, buttonsLayout);
  }

  public static void showMessage(String title, String message, byte buttonsLayout) {
    runModal(KIND_MESSAGE, title, message, buttonsLayout);
  }

  public static void showNotice(String title, String message) {
    // Notices always use button layout 1.
    runModal(KIND_NOTICE, title, message, (byte) 1);
  }

  /**
   * Blocks the caller by running frames itself: each pass updates the screen and yields until the
   * listener has stored a result.
   */
  private static byte runModal(byte kind, String title, String message, byte buttonsLayout){
    final ResultHolder resultHolder = new ResultHolder();
    Dialog dialog = build(kind, title, message, buttonsLayout, new EventListener() {
      public boolean handleEvent(Dialog alert, byte result) {
        resultHolder.result = result;
        return true;
      }
    });

    GameScreen screen = UiManager.getInstance().gameScreen;
    while (true) {
      screen.updateFrame();

      MiscUtils.yieldThread();
      
      // Stops on a nonzero result or once the dialog is no longer active; if it went inactive
      // without the listener firing, 0 is returned.
      if (dialog.active && (resultHolder.result == 0)) {
        //still running
      }
      else {
        break;
      }
    }

    MiscUtils.yieldThread();
    return resultHolder.result;
  }

  private static Dialog build(byte kind, String title, String message, byte buttonsLayout, EventListener listener){
    IconTextItem dialog = new IconTextItem(title, message, buttonsLayout, listener);
    // Every dialog made through build gets first-form label key 1, whatever its kind.
    dialog.panel.firstForm.labelKey = 1;

    if (kind == KIND_MESSAGE){
      dialog.labelField.textStyle.kind = 0;
      dialog.valueField.textStyle.kind = 0;
      dialog.labelField.verticalAlign = 0;
      dialog.valueField.verticalAlign = 0;
      dialog.valueField.motionDelta = -1;
      dialog.valueField.motionDirection = 1;
    }else if (kind == KIND_NOTICE){
      dialog.valueField.textStyle.kind = 2;
    }

    dialog.attach();
    return dialog;
  }

  /**
   * The caller chooses both form label keys here, unlike build, which fixes the first to 1.
   */
  public static Dialog createWithLayout(String header, String msg, byte buttonsLayout, byte buttonAlign, byte buttonLayout, EventListener listener){
    Dialog dialog = new IconTextItem(header, msg, buttonsLayout, listener);
    dialog.panel.firstForm.labelKey = buttonAlign;
    dialog.panel.secondForm.labelKey = buttonLayout;
    dialog.listener = listener;
    dialog.attach();
    return dialog;
  }

  public static Dialog createWithPanel(String header, String msg, byte msgStyle, byte buttonAlign, EventListener listener){
    // Button layout is fixed at 2, and the fields get the same restyling as KIND_MESSAGE in build.
    IconTextItem dialog = new IconTextItem(header, msg, (byte) 2, listener);
    dialog.panel.firstForm.labelKey = msgStyle;
    dialog.panel.secondForm.labelKey = buttonAlign;
    ((Dialog) dialog).listener = listener;

    dialog.labelField.textStyle.kind = 0;
    dialog.valueField.textStyle.kind = 0;
    dialog.labelField.verticalAlign = 0;
    dialog.valueField.verticalAlign = 0;
    dialog.valueField.motionDelta = -1;
    dialog.valueField.motionDirection = 1;
    
    dialog.attach();
    return dialog;
  }

  public static byte ask(String header, String msg, byte buttonLayout, byte buttonAlign) {
    // Uses 2 as msgPos.
    return askWith(header, msg, (byte) 2, buttonLayout, buttonAlign);
  }

  public static byte askWith(String header, String msg, byte msgPos, byte buttonLayout, byte buttonAlign) {
    final ResultHolder resultHolder = new ResultHolder();
    // msgPos is passed as buttonsLayout, buttonLayout as buttonAlign and buttonAlign as
    // buttonLayout; the loop below mirrors runModal.
    Dialog dialog =
            createWithLayout(header, msg, msgPos, buttonLayout, buttonAlign, new EventListener() {

      public boolean handleEvent(Dialog alert, byte result){
        resultHolder.result = result;
        return true;
      }
    });
    GameScreen screen = UiManager.getInstance().gameScreen;
    while (true) {
      screen.updateFrame();

      MiscUtils.yieldThread();

      if (dialog.active && (resultHolder.result == 0)) {
        //still running
      }
      else {
        break;
      }
    }

    MiscUtils.yieldThread();
    return resultHolder.result;
  }

  public static TitleField createForm(EventListener listener){
    return (TitleField) applyDefaults(new TitleField(listener));
  }
  public static ProgressBarDialog createList(EventListener handler){
    return (ProgressBarDialog) applyDefaults(new ProgressBarDialog(handler));
  }
  /**
   * Sets second-form label key 5 and attaches; returns the same object, so callers can cast it
   * back to its concrete type.
   */
  private static ProgressPanel applyDefaults(ProgressPanel alert){
    alert.panel.secondForm.labelKey = 5;
    alert.attach();
    return alert;
  }

  /**
   * Icons are 22x22 cells in one horizontal strip, so iconPick 1 reads x 0 and iconPick 3 reads x
   * 44; null comes back for 0 or when the strip fails to load.
   */
  public static Image getIcon(byte iconPick) {
    if (iconPick == 0) return null; //no icon

    Image strip = ImageCache.load("/mb_icons_22x22.png", true);
    if (strip != null)
      return Image.createImage(strip, (iconPick - 1) * 22, 0, 22, 22, 0);
    return null;
  }

  /**
   * Indexes outside 0..17 return null; 0 gives an empty string and 17 gives six spaces.
   */
  public static String getButtonLabel(byte buttonIndex){
    String value = null;
    switch (buttonIndex) {
      case 0: value = ""; break;
      case 1: value = Localizer.getString("OK"); break;
      case 2: value = Localizer.getString("SELECT"); break;
      case 3: value = Localizer.getString("YES"); break;
      case 4: value = Localizer.getString("NO"); break;
      case 5: value = Localizer.getString("CANCEL"); break;
      case 6: value = Localizer.getString("EXIT"); break;
      case 7: value = Localizer.getString("OUT"); break;
      case 8: value = Localizer.getString("ENTER"); break;
      case 9: value = Localizer.getString("OPEN"); break;
      case 10: value = Localizer.getString("EDIT"); break;
      case 11: value = Localizer.getString("MENU"); break;
      case 12: value = Localizer.getString("BACK"); break;
      case 13: value = Localizer.getString("GOTO"); break;
      case 14: value = Localizer.getString("CALL"); break;
      case 15: value = Localizer.getString("RETRY"); break;
      case 16: value = Localizer.getString("RESTART"); break;
      case 17: value = "      "; break;
    }
    return value;
  }

  /**
   * With a nonzero action, the dialog closes only when matchParam is 0 and the listener is absent
   * or returns true; a false return keeps it open and reports no match. Action 0 goes to
   * navigation unless matchTarget is 20.
   */
  public final boolean matches(byte matchParam, byte matchTarget, int action) {
    boolean matched = false;
    if (action != 0){
      if ((matchParam == 0) && ((listener == null) || listener.handleEvent(this, (byte) action))){
        dismiss();
        matched = true; //accept
      }
    } else if (matchTarget != 20){
      matched = handleNavigation(matchParam, matchTarget);
    }
    return matched;
  }

  /**
   * Starts hidden and unfocusable; nothing appears until attach. Width is the viewport minus 10,
   * centred, so viewport 240 gives width 230 at column 5. Height divides before multiplying, so
   * 320 gives 106*2 = 212, and the dialog sits that far above the panel's row.
   */
  public Dialog(byte kind, EventListener listener){
    super(null, false);
    focusable = false;
    active = false;

    this.kind = kind;
    this.listener = listener;
    this.display = UiManager.getInstance();
    this.panel = new ContentScreen();
    this.panel.commandHandler = this;
    this.bounds.size.maxX = display.gameScreen.getViewportWidth() - 10;
    this.bounds.size.maxY =  display.gameScreen.getViewportHeight() /3 *2;
    this.bounds.position.col = (display.gameScreen.getViewportWidth() - bounds.size.maxX) / 2;
    this.bounds.position.row = panel.bounds.position.row - this.bounds.size.maxY;
    this.shadowWidth = 5;
    this.anchor = 0;
  }

  /**
   * Existing children of the dialog and its panel are disposed before registering. Pausing the
   * flush makes registration and showing appear as one update.
   */
  public void attach() {
    //add and dock components
    this.disposeAll();
    this.panel.disposeAll();
    
    this.display.gameScreen.pauseFlush();
    try {
      UiManager.registerWindow(this);
      if (!embedded){
        this.display.showScreen(this.panel);
      }
    } catch (RuntimeException e) {
      // A dialog that could not be drawn is taken off again, so that it takes no input.
      dismiss();
      throw e;
    } finally {
      this.display.gameScreen.resumeFlush(true);
    }
  }

  public void dismiss(){
    //unload and un-dock components
    this.display.gameScreen.pauseFlush();
    // Removal mirrors attach: the panel only if it was added, inside one paused flush. A repaint
    // that throws still leaves the dialog off the stage and flushing resumed.
    try {
      if (!embedded)
        UiManager.popScreen(this.panel);
    } finally {
      try {
        UiManager.unregisterWindow(this);
      } finally {
        this.display.gameScreen.resumeFlush(true);
      }
    }

    // Children are finished only after the window is unregistered and flushing has resumed.
    this.panel.finishChildren();
    
    this.finishChildren();
  }

  /**
   * Fixed type code -1 for every dialog.
   */
  public final short getComponentType() {
    return -1;
  }
}
