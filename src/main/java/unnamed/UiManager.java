package unnamed;

import com.velteto.client.Client;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The screen manager. It builds and joins the parts of the user interface: the one full-screen
 * canvas (gameScreen), the frame loop (renderHost), the page transitions (transitionFactory), the
 * splash (progressPanel), the soft-key bar with the soft-key screens pushed above it, the options
 * menu and the windows (dialogs, tooltips) pushed on the shown stage. Input from the canvas comes
 * in through onKeyEvent and onPointerEvent. The static helpers also work before an instance
 * exists.
 */
public final class UiManager implements ByteMatcher, LoadListener, CaptureListener {

	private static UiManager instance;

	/** Whether showException shows a dialog; Client-ShowExceptions overrides it. */
	public static boolean showExceptions = false;

	/** The stages being shown; during a transition both the current and the target one. */
	public static Stage[] activeStages = new Stage[0];

	/** Last pointer position, in viewport coordinates. */
	public static int pointerX;
	public static int pointerY;

	private static boolean inputLocked;

	private static ImageSet imageSet;

	/** A 1x1 transparent PNG, cached in place of an image that could not be fetched. */
	private static final byte[] PLACEHOLDER_PNG = {
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0,
		0, 0, 31, 21, -60, -119, 0, 0, 0, 13, 73, 68, 65, 84, 120, -38, 99, 96, 0, 2, 0, 0, 5, 0, 1,
		-23, -6, -36, -40, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	public GameScreen gameScreen;

	public RenderHost renderHost;

	public ImageRenderer transitionFactory;

	public SplashScreen progressPanel;

	/** The page shown, null while the splash is up. */
	public Stage stage;

	/** The splash logo, loaded by the splash and kept until it releases it. */
	public Image logo;
	/** The theme whose background colours the pages are painted in. */
	private ThemeProperties pageTheme;

	/** Id of the request whose page is awaited, 0 when none. */
	public int pendingPageIndex;

	private PageClient pageClient;

	ContentScreen softKeyBar;

	/** Soft-key screens pushed above the bar (menu popups, dialog panels), last on top. */
	private Vector screens = new Vector();

	private Menu menu;

	private SmsComposer smsComposer;

	private SnapshotCamera camera;

	private int captureResourceId;

	private ActionListener urlListener;

	/** Shared (detached) elements by id. */
	private Hashtable elements = new Hashtable();

	/** Reference counts of retained images by resource id. */
	private Hashtable imageRefs = new Hashtable();

	/** 0 keys, 1 pointer: the input last used. */
	private int inputMode;

	private boolean hidden;

	private Tooltip loadingTip;

	/** While a modal loading text shows, keys are not passed on. */
	private boolean loadingModal;

	private boolean loadingSplash;

	private Stage transitionTarget;

	/** The transition style of the link followed, used when its page is shown. */
	private Style linkStyle;

	/** The pages links were followed from (major, minor, the link's style), last on top. */
	private Vector history = new Vector();

	/** Set while Back's page is awaited: showing it adds no history entry. */
	private boolean goingBack;

	public UiManager(PageClient pageClient) {
		instance = this;
		this.pageClient = pageClient;
		renderHost = new RenderHost();
		transitionFactory = new ImageRenderer(renderHost);
		gameScreen = new GameScreen(pageClient);
		gameScreen.game = this;
		new FontRegistry();
	}

	public static UiManager getInstance() {
		return instance;
	}

	// ---------------------------------------------------------------- start and stop

	/**
	 * Starts the frame loop and makes the canvas current. Its first paint calls onScreenReady.
	 */
	public final void start() {
		renderHost.start();
		setCurrent(gameScreen);
	}

	public final void stopTimers() {
		renderHost.stop();
	}

	/**
	 * The canvas has its size (called from its first paint): off the event thread, builds the
	 * splash and the soft-key bar, shows the splash and runs the client's start sequence.
	 */
	public final void onScreenReady() {
		new Thread(new Runnable() {
			public void run() {
				progressPanel = new SplashScreen();
				ContentScreen bar = new ContentScreen();
				bar.commandHandler = UiManager.this;
				bar.attached = true;
				// Its soft keys answer only while active, as a pushed screen's do.
				bar.selectAll();
				softKeyBar = bar;
				updateSoftKeys();
				showRoot(progressPanel);
				pageClient.load();
			}
		}).start();
	}

	public final void onShow() {
		hidden = false;
		refreshScreen();
	}

	public final void onHide() {
		hidden = true;
	}

	public final void setCurrent(Displayable displayable) {
		Display.getDisplay(Client.getInstance()).setCurrent(displayable);
	}

	// ---------------------------------------------------------------- input

	public final void onKeyEvent(byte type, byte key) {
		if (type == 0) {
			inputMode = 0;
		}
		if (loadingModal) {
			return;
		}
		ContentScreen bar = getTopScreen();
		if (bar != null) {
			bar.handleNavigation(type, key);
		}
	}

	/**
	 * A press goes to handlePointerPressed, drags and releases to handleTouch; points on the
	 * soft-key bar go to the bar.
	 */
	public final void onPointerEvent(byte type, int x, int y) {
		pointerX = x;
		pointerY = y;
		inputMode = 1;
		ContentScreen bar = getTopScreen();
		if (bar != null && bar.bounds.contains(x, y)) {
			bar.handleTouch(type, x - bar.bounds.position.col, y - bar.bounds.position.row);
			return;
		}
		Stage root = getShownStage();
		if (root != null) {
			if (type == 0) {
				root.handlePointerPressed(type, x - root.bounds.position.col, y - root.bounds.position.row);
			} else {
				root.handleTouch(type, x - root.bounds.position.col, y - root.bounds.position.row);
			}
		}
	}

	/**
	 * The base soft-key bar's command handler: a soft key with a label runs it, unless the shown
	 * stage's elements show their own soft key there (an open option list's Cancel); other keys
	 * go to the shown stage. The bar passes the left label with the select key too (key 5); that
	 * key belongs to the focused element of the page.
	 */
	public final boolean matches(byte type, byte key, int labelKey) {
		Stage root = getShownStage();
		if (labelKey != 0 && key != 5) {
			return root != null && root.inputHandler.isItemSelected(type, key) || handleSoftKey((byte) labelKey);
		}
		return root != null && root.dispatchKey(type, key);
	}

	/**
	 * Soft-key labels as Dialog.getButtonLabel numbers them: 6 exits, 11 opens the menu, 12 goes
	 * back on the shown stage.
	 */
	public final boolean handleSoftKey(byte labelKey) {
		boolean handled = false;
		switch (labelKey) {
			case 6:
				Client.Exit();
				handled = true;
				break;
			case 11:
				handled = openMenu();
				break;
			case 12:
				Stage root = getShownStage();
				handled = root != null && root.handleBack() || goBack();
				break;
		}
		return handled;
	}

	public final boolean hasRightSoftCommand() {
		ContentScreen bar = getTopScreen();
		return bar != null && bar.secondForm.labelKey != 0;
	}

	public static boolean isKeyRepeatBlocked() {
		return inputLocked;
	}

	public final void setInputLocked(boolean locked) {
		inputLocked = locked;
	}

	public final void setCurrentMode(int mode) {
		inputMode = mode;
	}

	public static boolean isTouchMode() {
		return instance != null && instance.inputMode == 1;
	}

	public static boolean isTouchDevice() {
		return instance != null && instance.gameScreen.hasPointerEvents();
	}

	// ---------------------------------------------------------------- menu

	/**
	 * Fills the menu with the shown page's menu items (its overlays, type 17), and Send log where
	 * a log is kept, and opens it. Returns false when the page has no menu items.
	 */
	private boolean openMenu() {
		if (stage == null || stage.overlays == null || stage.overlays.isEmpty()) {
			return false;
		}
		if (menu == null) {
			menu = new Menu(stage);
			menu.handler = this;
		}
		menu.removeAllItems();
		for (int i = 0; i < stage.overlays.size(); i++) {
			BoolSetting setting = (BoolSetting) stage.overlays.elementAt(i);
			MenuItem item = new MenuItem();
			item.text = setting.label;
			item.value = String.valueOf(i);
			menu.addItem(item);
		}
		if (pageClient.logMaxSize > 0) {
			// Where a log is kept, the menu sends it (an entry with its own action).
			MenuItem item = new MenuItem();
			item.text = Localizer.getString("SEND_LOG");
			item.value = item.text;
			item.hasAction = true;
			item.action = new Runnable() {
				public void run() {
					pageClient.sendLog();
				}
			};
			menu.addItem(item);
		}
		menu.open(stage);
		return true;
	}

	/**
	 * The value of a menu option is the index of its menu item on the page; the item runs its
	 * action.
	 */
	public final void onItemSelected(Menu source, String value) {
		if (stage == null || stage.overlays == null) {
			return;
		}
		try {
			int index = Integer.parseInt(value.trim());
			if (index >= 0 && index < stage.overlays.size()) {
				((Component) stage.overlays.elementAt(index)).performAction();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- pages

	/**
	 * Shows a page: the shown one loses focus and the new one gets it (Stage.setFocused calls
	 * addStage or showStage).
	 */
	public final void showPage(Stage target) {
		if (target == null) {
			return;
		}
		Style style = linkStyle;
		linkStyle = null;
		if (style != null && stage != null && stage != target) {
			// A link opens its page with the page's own transition; Back reverses the one it came by.
			TextStyle effect = toTextStyle(goingBack ? style : target.theme);
			if (!goingBack) {
				history.addElement(new TimeSpan(this, stage.mapX, stage.id, effect));
			}
			goingBack = false;
			showPageWithStyle((short) 0, target, effect);
			return;
		}
		hideLoading();
		gameScreen.resumeFlush(false);
		Stage old = stage;
		if (old != target) {
			if (old != null) {
				old.setFocused(false);
			}
			stage = target;
			target.setFocused(true);
			// A page of another app brings that app's locale and theme (or asks for them).
			if (old == null || old.mapX != target.mapX) {
				pageClient.selectLocale(target.mapX);
			}
		}
		showStage(target);
	}

	/**
	 * Shows a page through the transition the style names, when a page is shown already.
	 */
	public final void showPageWithStyle(short requestId, Stage target, Style style) {
		if (stage != null && stage != target && style instanceof TextStyle && transitionTarget == null) {
			Stage old = stage;
			transitionTarget = target;
			hideLoading();
			// The theme's colours, before the transition paints the page.
			if (pageTheme != null) {
				target.backgroundColor = pageTheme.bgUpperColor;
				target.lowerColor = pageTheme.bgLowerColor;
			}
			target.updateSize();
			CallbackTask task = transitionFactory.render(old, target, (TextStyle) style, this);
			if (task != null) {
				return;
			}
			transitionTarget = null;
		}
		showPage(target);
	}

	/** The end of a transition. */
	public final void onLoaded(CallbackTask task) {
		Stage target = transitionTarget;
		transitionTarget = null;
		if (target != null) {
			showPage(target);
		}
	}

	/**
	 * The shown page; with pending set, the page a running transition goes to counts too.
	 */
	public final Stage getCurrentPage(boolean pending) {
		if (pending && transitionTarget != null) {
			return transitionTarget;
		}
		return stage;
	}

	public final void focusPage(long major, long minor, boolean keepFocus) {
		if (stage != null && stage.mapX == major && stage.id == minor) {
			stage.restoreFocus(!keepFocus);
			refreshScreen();
		}
	}

	/** An interactive page that gets the focus is shown as it is. */
	public final void showStage(Stage page) {
		stage = page;
		showRoot(page);
	}

	/** A page that gets the focus is shown and counted as active. */
	public final void addStage(Stage page) {
		stage = page;
		showRoot(page);
	}

	public final void removeStage(Stage page) {
		page.attached = false;
		setActiveStages(null);
		if (stage == page) {
			stage = null;
		}
	}

	/** Pops every soft-key screen pushed above the bar. */
	public final void clearStages() {
		while (!screens.isEmpty()) {
			popScreen((ContentScreen) screens.lastElement());
		}
	}

	public final void setPageIndex(int requestId) {
		pendingPageIndex = requestId;
	}

	/**
	 * Back to the page shown when the given request was made (after an error): nothing is awaited
	 * any more and the shown page is drawn again.
	 */
	public final void selectPage(int requestId) {
		if (pendingPageIndex == requestId) {
			pendingPageIndex = 0;
		}
		hideLoading();
		refreshScreen();
	}

	/** Status 0: the request is done, its loading indicator goes. */
	public final void showPageStatus(int status, short requestId) {
		if (status == 0) {
			if (pendingPageIndex == requestId) {
				pendingPageIndex = 0;
			}
			hideLoading();
		}
	}

	public final void clearPending() {
		pendingPageIndex = 0;
	}

	/** The app properties arrived: the shown page's theme and locale are applied again. */
	public final void onPropsSaved(short requestId) {
		if (stage != null) {
			pageClient.selectLocale(stage.mapX);
		}
		refreshScreen();
	}

	/**
	 * A navigation link: the page is requested, or shown at once when it is cached, through the
	 * link's transition style.
	 */
	public final void navigate(long major, long minor, Style style, boolean keepFocused, String message) {
		linkStyle = style;
		goingBack = false;
		pageClient.requestPage(major, minor, message, keepFocused);
	}

	/**
	 * Back: the page the last link was followed from is shown again (from the cache, or
	 * requested), through that link's transition reversed. False when no link was followed.
	 */
	public final boolean goBack() {
		if (history.isEmpty()) {
			return false;
		}
		TimeSpan last = (TimeSpan) history.lastElement();
		history.removeElementAt(history.size() - 1);
		last.effect.selected = !last.effect.selected;
		linkStyle = last.effect;
		goingBack = true;
		pageClient.requestPage(last.major, last.minor, null, false);
		return true;
	}

	/** The transition a link's plain style names, as the renderer takes it. */
	private static TextStyle toTextStyle(Style style) {
		if (style instanceof TextStyle) {
			return (TextStyle) style;
		}
		TextStyle effect = new TextStyle();
		effect.kind = style.kind;
		effect.selected = style.selected;
		effect.enabled = style.enabled;
		// A plain style names no slide direction: the new page comes in from the right, as a
		// list's next page does.
		if (style.kind == 1 || style.kind == 4 || style.kind == 5) {
			effect.fontSize = TransitionEffect.SLIDE_LEFT;
		}
		return effect;
	}

	// ---------------------------------------------------------------- shown stage and screens

	Stage getShownStage() {
		return stage != null ? stage : progressPanel;
	}

	public ContentScreen getTopScreen() {
		return screens.isEmpty() ? softKeyBar : (ContentScreen) screens.lastElement();
	}

	private void setActiveStages(Stage shown) {
		activeStages = shown != null ? new Stage[] { shown } : new Stage[0];
	}

	/**
	 * Makes the stage the one drawn: the previous one is detached, the new one sized, laid out
	 * and drawn.
	 */
	private void showRoot(Stage root) {
		if (progressPanel != null && root != progressPanel) {
			progressPanel.attached = false;
		}
		// The shown splash runs, as a shown stage does (Stage.setFocused), so its texts repaint.
		if (progressPanel != null) {
			progressPanel.suspended = root == progressPanel;
		}
		for (int i = 0; i < activeStages.length; i++) {
			if (activeStages[i] != root) {
				activeStages[i].attached = false;
			}
		}
		root.attached = true;
		if (pageTheme != null && root != progressPanel) {
			root.backgroundColor = pageTheme.bgUpperColor;
			root.lowerColor = pageTheme.bgLowerColor;
			root.shadowColor = pageTheme.itemFocusColor;
		}
		root.updateSize();
		root.disposeAll();
		setActiveStages(root);
		updateSoftKeys();
		refreshScreen();
	}

	/**
	 * The base bar: Menu on the left when the page has menu items, else Back once a link was
	 * followed; Exit on the right.
	 */
	private void updateSoftKeys() {
		if (softKeyBar == null) {
			return;
		}
		byte left = (stage != null && stage.overlays != null && !stage.overlays.isEmpty()) ? (byte) 11 : (byte) (history.isEmpty() ? 0 : 12);
		softKeyBar.firstForm.labelKey = left;
		softKeyBar.firstForm.label = Dialog.getButtonLabel(left);
		softKeyBar.secondForm.labelKey = 6;
		softKeyBar.secondForm.label = Dialog.getButtonLabel((byte) 6);
		softKeyBar.disposeAll();
	}

	public final void showScreen(ContentScreen screen) {
		screens.addElement(screen);
		screen.attached = true;
		screen.selectAll();
		screen.disposeAll();
		screen.invalidate(true);
	}

	public static void popScreen(ContentScreen screen) {
		UiManager ui = instance;
		if (ui != null && ui.screens.removeElement(screen)) {
			screen.attached = false;
			ContentScreen top = ui.getTopScreen();
			if (top != null) {
				top.invalidate(true);
			}
		}
	}

	public final int getStackSize() {
		return screens.size();
	}

	/**
	 * Pushes a window (dialog, tooltip) on its own stage, or on the shown one; all but plain
	 * tooltips (type 11) dim what is under them.
	 */
	public static void registerWindow(Component window) {
		UiManager ui = instance;
		if (ui == null) {
			return;
		}
		Stage page = window.getStage();
		if (page == null) {
			page = ui.getShownStage();
		}
		if (page != null) {
			page.pushElement(window, window.getComponentType() != 11);
		}
	}

	public static void unregisterWindow(Component window) {
		if (window.parent instanceof Stage) {
			((Stage) window.parent).removeElement(window);
		}
	}

	/** Draws the shown stage and the soft-key bar on it. */
	public final void refreshScreen() {
		if (hidden || gameScreen.screenRect == null) {
			return;
		}
		Stage root = getShownStage();
		if (root != null) {
			root.invalidate(true);
		}
		ContentScreen bar = getTopScreen();
		if (bar != null) {
			bar.invalidate(true);
		}
	}

	/**
	 * Height of the soft-key bar, 0 before it exists (the bar then takes its preferred height).
	 */
	public final int getPanelHeight() {
		return softKeyBar != null ? softKeyBar.bounds.size.maxY : 0;
	}

	// ---------------------------------------------------------------- loading and errors

	public final void showLoading() {
		showLoading(Localizer.getString("APPLYING"), 0, true);
	}

	/**
	 * Shows the text on the splash while no page is shown, otherwise in a tooltip over the page;
	 * with modal set the page takes no input meanwhile.
	 */
	public final void showLoading(String title, int icon, boolean modal) {
		hideLoading();
		if (stage == null) {
			if (progressPanel != null) {
				progressPanel.pushText(title, true);
				loadingSplash = true;
			}
		} else {
			// Centred on the page (mode 2); mode 0 would place it under the page, off the screen.
			loadingTip = Tooltip.show(stage, (byte) 2, null, title, (byte) 0, null, null);
		}
		loadingModal = modal;
	}

	public final void hideLoading() {
		loadingModal = false;
		if (loadingSplash) {
			loadingSplash = false;
			progressPanel.popText(true);
		}
		Tooltip tip = loadingTip;
		if (tip != null) {
			loadingTip = null;
			tip.dismiss();
		}
	}

	/** Stops a page from being drawn until the next page comes (resetView or showPage). */
	public final void pauseUi() {
		gameScreen.pauseFlush();
	}

	public final void resetView() {
		hideLoading();
		gameScreen.resumeFlush(true);
	}

	/** The splash goes back to its first text. */
	public final void clearContent() {
		if (progressPanel != null) {
			while (progressPanel.textStack.size() > 1) {
				progressPanel.popText(false);
			}
		}
		loadingSplash = false;
	}

	/** Closes the menu, the soft-key screens and the windows on the shown page. */
	public final void dismissPopups() {
		if (menu != null) {
			menu.close();
		}
		clearStages();
		if (stage != null) {
			stage.clearAll(true);
		}
	}

	/**
	 * The shown page is dropped (its cache is being cleared, a new session comes); the splash
	 * shows, and Back has no earlier page to go to.
	 */
	public final void reset() {
		dismissPopups();
		Stage old = stage;
		if (old != null) {
			old.setFocused(false);
		}
		stage = null;
		history.removeAllElements();
		transitionTarget = null;
		pendingPageIndex = 0;
		if (progressPanel != null) {
			showRoot(progressPanel);
		}
	}

	public final void resetAll() {
		reset();
		hideLoading();
		clearContent();
		releaseResources(2);
	}

	/** The stored profile is gone: full canvas, unswapped soft keys. */
	public final void resetLayout() {
		reset();
		GameScreen.softKeysSwapped = false;
		gameScreen.setScreenRect(null);
		relayout();
	}

	/** The locale changed: the soft keys get their labels again. */
	public final void clearTitle() {
		updateSoftKeys();
		refreshScreen();
	}

	// ---------------------------------------------------------------- profile, theme, fonts

	/**
	 * The profile: the screen rectangle, and key codes mapped to key actions (properties hold
	 * key code -> action).
	 */
	public final void applyProfile(AdSection profile) {
		if (profile.bounds != null) {
			gameScreen.setScreenRect(profile.bounds);
		}
		if (profile.properties != null) {
			Enumeration keys = profile.properties.keys();
			while (keys.hasMoreElements()) {
				Integer code = (Integer) keys.nextElement();
				gameScreen.mapKey(code.intValue(), ((Integer) profile.properties.get(code)).byteValue());
			}
		}
		relayout();
	}

	/** The theme colours of the pages, soft-key bar, tooltips, menu and message boxes. */
	public final void applyTheme(ThemeProperties theme) {
		pageTheme = theme;
		if (theme.softkeysPanelPropExist) {
			ContentScreen.textColor = theme.softkeysPanelTextColor;
			ContentScreen.backgroundColor = theme.softkeysPanelTextShadowColor;
			ContentScreen.highlightColor = theme.softkeysPanelBgUpperColor;
		}
		if (theme.tooltipPropExist) {
			Tooltip.fontColor = theme.tooltipTextColor;
			Tooltip.itemColor = theme.tooltipRolloverTextColor;
			Tooltip.fillColor = theme.tooltipBgUpperColor;
			Tooltip.lowerFillColor = theme.tooltipBgLowerColor;
			Tooltip.borderColor = theme.tooltipBoarderColor;
			Tooltip.shadowEnabled = theme.tooltipHasShade;
		}
		if (theme.menuPropExist) {
			Menu.darkColor = theme.menuBoarderColor;
			Menu.shadowColor = theme.menuBgUpperColor;
			Menu.lightColor = theme.menuBgLowerColor;
			Menu.accentColor = theme.menuFocusItemColor;
		}
		if (theme.messageBoxPropExist) {
			ProgressPanel.colorShadow = theme.messageBoxBgUpperColor;
			ProgressPanel.transparent = theme.messageBoxBgLowerColor;
		}
		if (theme.progressBarPanelPropExist) {
			ProgressPanel.colorNormal = theme.progressBarPanelBarForeColor;
			ProgressPanel.colorDisabled = theme.progressBarPanelBarBackColor;
		}
		if (softKeyBar != null) {
			softKeyBar.foregroundColor = ContentScreen.textColor;
			((Component) softKeyBar).backgroundColor = ContentScreen.highlightColor;
			softKeyBar.disposeAll();
		}
		refreshScreen();
	}

	public final void loadFonts(CharRange[] fonts) {
		FontRegistry.getInstance().addFonts(fonts);
		relayout();
	}

	/** Sizes and texts follow the screen rectangle and fonts again. */
	private void relayout() {
		if (softKeyBar != null) {
			softKeyBar.bounds.size.maxY = 0;
			softKeyBar.disposeAll();
			// The keys are placed again in the bar's new height.
			updateSoftKeys();
		}
		if (progressPanel != null) {
			progressPanel.updateSize();
		}
		if (stage != null) {
			stage.updateSize();
			stage.disposeAll();
		}
		refreshScreen();
	}

	// ---------------------------------------------------------------- elements and images

	public final Component findById(long id) {
		return (Component) elements.get(new Long(id));
	}

	public final void register(Component element) {
		elements.put(new Long(element.id), element);
	}

	/** An element of the shown page by id. */
	public final Component findChildById(long id) {
		return stage != null ? stage.findChildById(id) : null;
	}

	public final ResourceCache getResourceCache() {
		return pageClient.pageCache;
	}

	/**
	 * The image of a cached resource. While retained it is kept decoded on its cache entry.
	 */
	public final Image loadImage(int id) {
		CacheEntry entry = pageClient.pageCache.getResource(id, true);
		if (entry == null) {
			return null;
		}
		if (entry.value instanceof Image) {
			return (Image) entry.value;
		}
		Image image = null;
		try {
			image = Image.createImage(entry.data, 0, entry.data.length);
		} catch (OutOfMemoryError e) {
			releaseResources(1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (image != null && imageRefs.containsKey(new Integer(id))) {
			entry.value = image;
		}
		return image;
	}

	public final void retainImage(Integer id) {
		int[] count = (int[]) imageRefs.get(id);
		if (count == null) {
			imageRefs.put(id, count = new int[1]);
		}
		count[0]++;
	}

	/** The last release drops the decoded image. */
	public final void releaseImage(Integer id) {
		int[] count = (int[]) imageRefs.get(id);
		if (count != null && --count[0] <= 0) {
			imageRefs.remove(id);
			CacheEntry entry = pageClient.pageCache.getResource(id.intValue(), true);
			if (entry != null) {
				entry.value = null;
			}
		}
	}

	/**
	 * Level 1 drops decoded resource images; level 2 also the transition and jar image caches.
	 */
	public final void releaseResources(int level) {
		if (level >= 1 && pageClient.pageCache != null) {
			pageClient.pageCache.resetResources();
		}
		if (level >= 2) {
			transitionFactory.clearCache();
			ImageCache.getInstance().clear();
		}
		System.gc();
	}

	/**
	 * After a failed allocation: frees more on each attempt and says whether to try again.
	 */
	public final boolean freeMemory(int attempt) {
		if (attempt > 2) {
			return false;
		}
		releaseResources(attempt);
		return true;
	}

	/**
	 * Fetches an image on its own thread and hands the bytes (or the error) to the sink with the
	 * given id.
	 */
	public final void requestImage(final String url, final LogSink sink, final Integer id) {
		new Thread(new Runnable() {
			public void run() {
				byte[] data = null;
				Throwable error = null;
				try {
					data = new HttpFetcher(url, null, sink).fetch();
				} catch (Throwable t) {
					error = t;
				}
				sink.log(url, data, error, id);
			}
		}).start();
	}

	public static byte[] getPlaceholderBytes() {
		return PLACEHOLDER_PNG;
	}

	/** Runs the filter on the frame thread until it returns false. */
	public static void addFilter(IndexFilter filter) {
		instance.renderHost.schedule(filter, 0L);
	}

	public static ImageSet getImageSet() {
		if (imageSet == null) {
			imageSet = new ImageSet();
		}
		return imageSet;
	}

	/**
	 * The stage painted on the stand-in canvas while the canvas width differs from the probed
	 * display.
	 */
	public static Stage createOverlay(int width, int height) {
		Stage overlay = new Stage();
		overlay.bounds.setBounds(0, 0, width, height);
		return overlay;
	}

	// ---------------------------------------------------------------- display facts

	/** True when the page takes the whole canvas (no profile screen rectangle). */
	public static boolean isFullscreen() {
		UiManager ui = instance;
		return ui != null && ui.gameScreen.screenRect != null
				&& ui.gameScreen.isWithinScreen(new Rect(0, 0, ui.gameScreen.getWidth(), ui.gameScreen.getHeight()));
	}

	/** 1 while the display is landscape, 0 in portrait. */
	public final int getDisplayMode() {
		return gameScreen.isLandscape() ? 1 : 0;
	}

	public static boolean isCompactDisplay() {
		UiManager ui = instance;
		return ui != null && Math.max(ui.gameScreen.getWidth(), ui.gameScreen.getHeight()) < 160;
	}

	public static boolean isLargeScreen() {
		UiManager ui = instance;
		return ui != null && Math.max(ui.gameScreen.getWidth(), ui.gameScreen.getHeight()) >= 400;
	}

	public static boolean isMirroredLayout() {
		return FontRegistry.getInstance().writingDirection == 1;
	}

	public static boolean isBidiEnabled() {
		return instance != null && instance.pageClient.bidiAtClient;
	}

	/** A form of an LCDUI kind is selectable and never mirrored. */
	public static boolean isSelectable(Object form) {
		return form instanceof javax.microedition.lcdui.Item || form instanceof Displayable;
	}

	/** A tag names a class the element needs; it is blocked when the device lacks that class. */
	public static boolean isBlocked(String tag) {
		return !Client.isClassExist(tag);
	}

	// ---------------------------------------------------------------- links, SMS, client update

	public static boolean isSpecialUrl(String url) {
		return url != null && (url.toLowerCase().startsWith("sms:") || url.startsWith("capture:"));
	}

	/**
	 * Opens a link. An sms: link opens the SMS composer, a capture:<resource id> link the camera,
	 * and returns true; any other URL goes to the platform (the browser), and false is returned
	 * when the platform answers that the MIDlet must exit first; the listener hears only of a URL
	 * opened while the client runs on.
	 */
	public final boolean openUrl(String url, ActionListener listener) throws ConnectionNotFoundException {
		urlListener = listener;
		if (isSpecialUrl(url)) {
			if (url.startsWith("capture:")) {
				captureResourceId = Integer.parseInt(url.substring(8));
				if (camera == null) {
					camera = new SnapshotCamera(this);
				}
				try {
					camera.startCapture();
				} catch (Throwable e) {
					onError(e);
				}
				return true;
			}
			String recipient = url.substring(4);
			String body = null;
			int query = recipient.indexOf('?');
			if (query != -1) {
				int start = recipient.indexOf("body=", query);
				if (start != -1) {
					body = decodeUrl(recipient.substring(start + 5));
				}
				recipient = recipient.substring(0, query);
			}
			if (smsComposer == null) {
				smsComposer = new SmsComposer(Display.getDisplay(Client.getInstance()), gameScreen);
			}
			try {
				smsComposer.open(recipient.length() > 0 ? recipient : null, body, this);
			} catch (IllegalArgumentException e) {
				// A bad number: the user is told, and the link's listener hears that it is over.
				showMessage(Localizer.getString("URL_ERROR"), errorText(e), 3);
				onSmsSent();
			}
			return true;
		}
		if (Client.getInstance().platformRequest(url)) {
			return false;
		}
		if (listener != null) {
			listener.handleAction((byte) 0);
		}
		return true;
	}

	/** The %XX escapes of a URL's part, decoded as UTF-8 bytes. */
	private static String decodeUrl(String text) {
		try {
			byte[] in = text.getBytes("UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < in.length; i++) {
				int high = i + 2 < in.length ? Character.digit((char) in[i + 1], 16) : -1;
				int low = high != -1 ? Character.digit((char) in[i + 2], 16) : -1;
				if (in[i] == '%' && low != -1) {
					out.write(high * 16 + low);
					i += 2;
				} else {
					out.write(in[i]);
				}
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	public final void onSmsResult(SmsComposer composer, Throwable error) {
		showMessage(Localizer.getString("URL_ERROR"), errorText(error), 3);
		if (urlListener != null) {
			urlListener.handleAction((byte) 0);
		}
	}

	public final void onSmsSent() {
		if (urlListener != null) {
			urlListener.handleAction((byte) 0);
		}
	}

	/** The photo of a capture: link goes up as the link's resource. */
	public final void onSnapshot(byte type, String encoding, byte[] data) {
		Stage page = getCurrentPage(true);
		pageClient.uploadResource(page != null ? page.mapX : 0L, type, captureResourceId, data, null);
		onCancel();
	}

	public final void onError(Throwable error) {
		showMessage(Localizer.getString("URL_ERROR"), errorText(error), 3);
		onCancel();
	}

	/** An error's message for its dialog; one with none reads as a link that cannot be opened. */
	private static String errorText(Throwable error) {
		String message = error != null ? error.getMessage() : null;
		return message != null ? message : Localizer.getString("UNABLE_TO_HANDLE_URL");
	}

	/** The link's listener hears that the capture is over. */
	public final void onCancel() {
		if (urlListener != null) {
			urlListener.handleAction((byte) 0);
		}
	}

	// ---------------------------------------------------------------- static helpers

	/**
	 * A message for the user: a dialog on the canvas once it is up, otherwise an LCDUI alert.
	 */
	public static void showMessage(String title, String message, int type) {
		UiManager ui = instance;
		if (ui != null && ui.softKeyBar != null) {
			Dialog.create(title, message, (byte) type);
		} else {
			showAlert(title, message, type);
		}
	}

	/**
	 * An LCDUI alert over the current screen: 1 info, 2 confirmation, 3 error, 4 warning.
	 */
	public static void showAlert(String title, String message, int type) {
		System.out.println(title + ": " + message);
		Client client = Client.getInstance();
		if (client == null) {
			return;
		}
		AlertType alertType = type == 3 ? AlertType.ERROR : type == 4 ? AlertType.WARNING : type == 2 ? AlertType.CONFIRMATION : AlertType.INFO;
		Alert alert = new Alert(title, message, null, alertType);
		alert.setTimeout(Alert.FOREVER);
		Display display = Display.getDisplay(client);
		Displayable current = display.getCurrent();
		if (current != null && !(current instanceof Alert)) {
			display.setCurrent(alert, current);
		} else {
			display.setCurrent(alert);
		}
	}

	/** Printed always, shown only with showExceptions. */
	public static void showException(String title, String message, Throwable error) {
		System.out.println(title + ": " + message + (error != null ? " " + error : ""));
		if (error != null) {
			error.printStackTrace();
		}
		if (showExceptions) {
			showMessage(title, error != null ? message + "\n" + error.toString() : message, 3);
		}
	}

	public static void logInfo(String text) {
		System.out.println("INFO: " + text);
	}

	/** Logs what the probe found and applies its soft-key order. */
	public static void showDeviceInfo(ItemRecord record) {
		GameScreen.softKeysSwapped = record.softkeysReversed;
		logInfo("Device info: memory " + record.availableMemory + ", reserve " + record.memoryReserve + ", loop " + record.loopMillis
				+ " ms, soft keys reversed " + record.softkeysReversed);
	}
}
