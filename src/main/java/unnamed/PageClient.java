/*
 * Runs a paged client application: properties from the application descriptor are read in the
 * constructor and in init(), which also opens the record store and builds the HTTP session,
 * resource cache, request builder, UI manager and connection host. load() restores device info,
 * profile, fonts, app properties and a saved main page from storage, then either shows that page
 * or calls reconnect(), which probes the device or replays bundled offline pages. login() sends
 * the login request and, in one-packet mode, queues profile, fonts, app-props and pages requests
 * behind it. The server's answers arrive in the handle*Response methods, which record the session
 * key, fill the cache and store, and show pages or error dialogs. Every request id comes from one
 * wrapping counter, and a timer thread watches for an idle session.
 */
package unnamed;

import com.velteto.client.Client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public final class PageClient {
	
	/**
	 * Cleared by each constructor and raised by load() once memory limits are set; isStarted()
	 * reports it.
	 */
	private static boolean initialized = false;
	
	public static boolean isStarted(){
		return initialized;
	}
	
	public static boolean logEnabled = true;
	public static boolean debugEnabled = true;
	public static short protocolVersion;
	public static boolean appStarted=false;
	public static boolean lowMemory = false;
	
	/**
	 * Raised in the constructor when the protocol is below 20. It makes app id 0's default props
	 * stand in for missing ones, skips app-props requests, picks built-in colour sets in
	 * buildDefaultAppProps, and sends every ordered pages answer into storage.
	 */
	public static boolean legacyProtocol = false;
	public static boolean offlineMode = false;

	public String appName;
	
	public String midletName;
	public String clientVersion;
	public String clientBuild;
	public String serverUrl;
	public String okServletUrl;
	public String downloadUrl;
	
	/**
	 * Built by loadHttpHeaders from the numbered Client-HttpHeader_ properties and handed to the
	 * session in init().
	 */
	public NameValuePair[] httpHeaders;
	
	/**
	 * Read from Client-DownloadID (default 0) and sent with every login request.
	 */
	public long downloadId;
	
	/**
	 * Lifetime handed to RmsStore in milliseconds; the default 24 * 60 gives 1440 minutes, so
	 * 86,400,000 ms.
	 */
	public int expiredMinutes;
	
	public int logMaxSize;
	
	public long memoryCapacity;
	
	/**
	 * Page limit used when building a pages request; 20 unless Client-GetPagesAmount says
	 * otherwise. The refresh methods hold it at 1 during their send and then restore it.
	 */
	public int getPagesAmount;
	
	/**
	 * When non-zero, isClientExpired compares the current time against it.
	 */
	public long expirationTime;
	
	/**
	 * Taken from QA-ClientServerProtocolVersion (default 21) and checked against the server's
	 * version in checkProtocol.
	 */
	public short clientProtocol; 
	
	private final Client client;
	
	private UiManager screenManager;
	private ConnectionHost actionHandler;
	private HttpSession sessionManager;
	public RmsStore storage;
	private Logger logger;
	public ResourceCache pageCache;
	private RequestBuilder requestBuilder;
	
	/**
	 * App id and page id of the page to open after login; set by the login answer, loadMainPage
	 * and markPageForSaving, and written to storage with saved pages.
	 */
	public LongPair currentPage = new LongPair();
	/**
	 * Last server update stamp accepted by checkProtocol; storeUpdatedTimestamp keeps this copy
	 * and the stored copy equal.
	 */
	private long updatedTimestamp;
	/**
	 * Idle limit in seconds for the session timer; zero or less means the timer is never started.
	 */
	public int sessionTimeout;
	public String lastErrorMessage;
	/**
	 * App props last applied by selectLocale; while null, a locale switch happens with no dialog.
	 * restart and rebuildStorage clear it.
	 */
	private ThemeProperties lastLanguage;
	
	public boolean pageSavingEnabled;
	public boolean pageSavingEnabled2;
	public boolean timeTableOption;
	public boolean wsEnabled;
	
	public boolean firstLaunch = true;
	
	/**
	 * Equals the server URL after setServerUrl and is the key under which the client key and
	 * session key are kept in storage and in the cache.
	 */
	private String appKey;
	/**
	 * Session key taken from each successful answer's metrics.timeStamp and sent with every
	 * request; zero means no session, which the session timer and sendRequestWithType test.
	 */
	private long clientKeyId;  
	
	/**
	 * Raised by timing event 2 and cleared by connection error code 1; while raised, cached
	 * interactive pages are focused when requested.
	 */
	public boolean connectionFailed;
	
	public ItemRecord deviceInfo;
	
	public boolean bidiAtClient = false;
	
	/**
	 * App whose props are written to storage; set by the first login answer or by a stored main
	 * page, and cleared by restart and rebuildStorage.
	 */
	private long applicationId;
	private short requestCounter;
	
	/**
	 * When not -1, Client-PredefineKey's value is used as the client key instead of the stored
	 * one.
	 */
	private long predefinedKey = -1;
	
	/**
	 * Download address from the last client-update answer, used by runClientUpdate.
	 */
	private String clientUpdateUrl;
	
	/**
	 * Id of the last page request sent with the loader; handlePagesResponse compares the session
	 * state with it to choose between showPage and showPageWithStyle.
	 */
	private short pageRequestId;
	// Set once a pages answer of 1004 or 1007 has cleared the cache and asked again: the cache
	// refills from storage as the shown page repaints, so a second such answer shows the dialog.
	private boolean pagesMemoryRetried;
	/**
	 * Raised when no setup is stored or the login answer says the profile is missing; lowered once
	 * a profile answer is applied.
	 */
	private boolean profileRequired;
	/**
	 * True only after fonts were loaded from storage or from a non-empty fonts answer; login asks
	 * for fonts while it is false.
	 */
	private boolean fontsLoaded;
	/**
	 * True when app props came from storage in load(); login asks for app props while it is false.
	 */
	private boolean profileLoaded;
	
	/**
	 * requestStartTime and requestInitTime feed timing event 3; pageRequestTime and networkEndTime
	 * bracket the network time reported in timingReport.
	 */
	public static long requestStartTime;
	private static long requestInitTime;
	public static long pageRequestTime;
	public static long lastInputTime;
	
	public static long networkEndTime;
	
	public static String timingReport;
	
	/**
	 * Timer created once by startSessionTimer; lastActivityTime is the stamp it measures from, and
	 * zero pauses the check.
	 */
	private Timer sessionTimer;
	private long lastActivityTime;
	
	/**
	 * When true, login() queues its follow-up requests behind the login request and ends with
	 * requestSessionStatus; when false they are sent by requestProfileAndFonts after the login
	 * answer.
	 */
	private boolean onePacketLogin = true;
	/**
	 * Title lent to maxVersion requests while sendRequestWithType runs returnToMenu; the empty
	 * string means no title is lent.
	 */
	private String pendingLoginKey = "";
	
	/**
	 * Id of the first pages request queued by login() when page saving is on.
	 */
	public short pageSavingFlag;
	/**
	 * Session state captured by timing event 6; a pages answer arriving in that same state is
	 * cached but not shown.
	 */
	private short lastOpenedPage;
	/**
	 * From Client-EditableUrl; when set, init() may take the stored URL and the first login()
	 * shows the URL prompt instead of logging in.
	 */
	private boolean customUrlEnabled;
	
	/**
	 * Only reads properties and sets up the logger; everything that needs storage, the session or
	 * the UI waits for init().
	 */
	public PageClient(Client client) {	
		initialized = false;
		this.client = client;
		logMaxSize = (int)MiscUtils.parseLongOrDefault(Client.getInstance().getAppProperty("Client-LogMaxSize"), 0);
		logger = new Logger(logMaxSize, MiscUtils.parseBooleanOrDefault(this.client.getAppProperty("Client-ShowLogErrors"), false));
		// Parsed as a long, then cast through int to short, with 21 when the property is missing
		// or unparsable.
		clientProtocol = (short)(int)MiscUtils.parseLongOrDefault(Client.getInstance().getAppProperty("QA-ClientServerProtocolVersion"), 21);
		protocolVersion = clientProtocol;
		
		if (protocolVersion < 20) {
			legacyProtocol = true;
		}
		
		offlineMode = false;
		
		lastErrorMessage = "";
		appKey = "";
		timingReport = "";
	}
	
	public final short getSessionStatus() {
		return sessionManager.nextId();
	}
	
	/**
	 * Compares currentPage's major with the page's mapX and its minor with the page's id.
	 */
	public final boolean isSamePosition(Stage page) {
		if (currentPage.major == page.mapX && currentPage.minor == page.id) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Re-reads the title string, so calling it after a locale switch picks up the new language.
	 */
	public final void refreshTitle() {
		screenManager.clearTitle();
		appName = Localizer.getString("APP_NAME");
	}
	
	/**
	 * Looks up cached props for the app; under the legacy protocol a miss falls back to app 0's
	 * defaults. Found props switch the locale when it differs from the current one, with a notice
	 * only if earlier, set props were applied, then theme the screen. A miss sends a props request
	 * with the loader and returns its id; a hit returns 0.
	 */
	public final short selectLocale(long appId) {	
		short requestId = 0;
		
		ThemeProperties appProps = pageCache.getAppInfo(appId);

		if (legacyProtocol) {
			if (appProps == null) {
				appId = 0;
				appProps = pageCache.getAppInfo(0L);
			}
			
		}

		if (appProps != null) {
			String targetLang = appProps.locale;
			String currentLang = Client.getAppLocale();
			
			if (!currentLang.equals(targetLang)) {
				if (lastLanguage != null) {
					if (!lastLanguage.isUnset()) {
						Dialog.showResult(Localizer.getString("CHANGE_LANGUAGE"),
								Localizer.getString("CHANGE_LANGUAGE_MSG"),
								(byte) 1
						);
					}
				}
				
				Client.chooseLocale(targetLang);
			}
			
			screenManager.applyTheme(appProps);
			lastLanguage = appProps;
		}
		else {
			requestId = getAppProps(appId, true);
		}
		
		return requestId;
	}
	
	/**
	 * Wipes stored pages, stored app props, cached props and screen state, records the new update
	 * stamp, then reconnects with a cleared cache so everything is fetched again.
	 */
	public final void restart(long timestamp) {
		storage.clearStoredPages();
		storage.clearDataItem();
		
		pageCache.clearAppInfos();
		screenManager.reset();
		
		lastLanguage = null;
		profileLoaded = false;
		
		applicationId = 0;
		
		storeUpdatedTimestamp(timestamp);
				
		reconnect(true);
	}

		
	/**
	 * Returns false when protocols differ (unless metrics.colorValue is 8) or when an app update
	 * forces a restart. metrics.duration is matched as an app id and metrics.deadline as an update
	 * stamp. For an app using static pages with stored data: stored stamp 0 and deadline 500 just
	 * records 500; stored 400 and deadline 500 shows the update notice and calls restart(500).
	 */
	public final boolean checkProtocol(Metrics metrics) {		
		boolean ok = true;
		ThemeProperties appProps = null;
		if( (metrics.colorValue!=8)&&(metrics.sizeY != clientProtocol)){
			screenManager.resetView();
			UiManager.showMessage("Protocol Mismatch",
					"The client protocol "+clientProtocol+"v doesn't match to the server protocol "+metrics.sizeY+"v.",
					3);
			ok = false;
		} 
		if (ok) {
			if ( (metrics.duration != 0) && (metrics.deadline != 0)) {
				if (metrics.duration == Long.MAX_VALUE || metrics.duration == applicationId) {
					if (updatedTimestamp != metrics.deadline) {
						if ((appProps = pageCache.getAppInfo(metrics.duration)) != null) {
							if (appProps.useStaticPages && storage.hasStoredData()) {
								if (updatedTimestamp != 0) {
									screenManager.resetView();
									Dialog.showResult(Localizer.getString("APPLICATION_UPDATED"),
													  Localizer.getString("APPLICATION_UPDATED_MSG"),
													  (byte) 1);
									MiscUtils.sleepMillis(100);
									
									restart(metrics.deadline);
									
									ok = false;
								}
								else {
									storeUpdatedTimestamp(metrics.deadline);
								}
							}
						}
					}
				}
			}
		}
		return ok;
	}
	
	/**
	 * Steps run in dependency order: descriptor values first, then storage (which needs
	 * clientVersion and expiredMinutes), the session, the cache with default app props, the
	 * builder and the UI, and only then the server URL, which reads the cache and writes into the
	 * session.
	 */
	public final void init() throws Throwable {				
		appName = Localizer.getString("APP_NAME");
		
		midletName = client.getAppProperty("MIDlet-Name");
		clientVersion = client.getAppProperty("MIDlet-Version");
		clientBuild = client.getAppProperty("Client-Build");
		
		// With no Client-URL the field keeps its current value.
		serverUrl = MiscUtils.firstNonNull(client.getAppProperty("Client-URL"), serverUrl);
		client.getAppProperty("Client-SecuredURL");
		okServletUrl = MiscUtils.firstNonNull(client.getAppProperty("Client-Okservlet"), "none");
		downloadUrl = client.getAppProperty("Client-DownloadURL");
		downloadId = MiscUtils.parseLongOrDefault(client.getAppProperty("Client-DownloadID"), 0);
		expiredMinutes = (int) MiscUtils.parseLongOrDefault(client.getAppProperty("Client-ExpiredValuesMinutes"), 24 * 60);
		getPagesAmount =  (int)MiscUtils.parseLongOrDefault(client.getAppProperty("Client-GetPagesAmount"), 20);
		
		httpHeaders = loadHttpHeaders();
		// A missing Client-SessionTimeout keeps the current value, so the timer stays off unless
		// the property is given.
		sessionTimeout = (int)MiscUtils.parseLongOrDefault(client.getAppProperty("Client-SessionTimeout"), sessionTimeout);
		pageSavingEnabled2 = MiscUtils.parseBooleanOrDefault(Client.getInstance().getAppProperty("Client-EnabelPageSaving"), true);
		timeTableOption = MiscUtils.parseBooleanOrDefault(Client.getInstance().getAppProperty("Client-TimeTableOption"), timeTableOption);
		onePacketLogin = MiscUtils.parseBooleanOrDefault(Client.getInstance().getAppProperty("Client-OnePacketLogin"), true);
		// The parsed long is cast to int before widening back to long, and -1 is kept when the
		// property is absent.
		predefinedKey = (int) MiscUtils.parseLongOrDefault(client.getAppProperty("Client-PredefineKey"), -1);
		
		customUrlEnabled = MiscUtils.parseBooleanOrDefault(Client.getInstance().getAppProperty("Client-EditableUrl"), false);
		UiManager.showExceptions = MiscUtils.parseBooleanOrDefault(Client.getInstance().getAppProperty("Client-ShowExceptions"), UiManager.showExceptions);
		
		appStarted=true;
		
		System.out.println("Client Version: " + clientVersion);
		System.out.println("Protocol Version: " + protocolVersion);
		System.out.println("Enable Page-Saving: " + pageSavingEnabled2);
		System.out.println("One Packet-Login: " + onePacketLogin);
		
		storage = openStorage();
		// The logger can only persist entries once the store exists.
		logger.store = storage;
		sessionManager = new HttpSession(this);
		sessionManager.setHeaders(httpHeaders);
		
		NameValuePair platformHeader = new NameValuePair("dccp-client-platform", SystemUtil.getPlatform().id);
		System.out.println(platformHeader);
		
		sessionManager.setHeaders(new NameValuePair[] { platformHeader });
		
		pageCache = new ResourceCache(this);
		pageCache.addAppInfo(buildDefaultAppProps());
		
		requestBuilder = new RequestBuilder(clientProtocol);
		
		screenManager = new UiManager(this);
		actionHandler = new ConnectionHost(this, screenManager);
		
		// With editable URLs, a URL saved earlier by the URL prompt replaces the descriptor's
		// address; a read failure or empty value keeps the descriptor's one.
		if (customUrlEnabled) {
			String customUrl = null; 
			try {
				customUrl = storage.getClientToken();
			}
			catch (Exception error) {
				error.printStackTrace();
			}
			
			if (!MiscUtils.isEmpty(customUrl)) {
				System.out.println("Setting updated url: " + customUrl);
				
				serverUrl = customUrl;
			}
		}
		
		// Sets serverUrl, appKey and the session URL together and loads the session key cached for
		// that URL.
		setServerUrl(serverUrl);
		
		SystemUtil.getPlatform();
		if (okServletUrl.equalsIgnoreCase("none")) {
				
			int gwServletIndex;
			if ((gwServletIndex = serverUrl.toLowerCase().indexOf("gwservlet")) != -1) { // if "gwservlet" in the string
				// then generate a OkServlet url
					StringBuffer okUrl = new StringBuffer(serverUrl);
					okUrl.setCharAt(gwServletIndex, 'o');
					okUrl.setCharAt(gwServletIndex + 1, 'k');
					okServletUrl = okUrl.toString();
				} 
				// if not then set default okServlet to google 
				else {
					System.out.println("Generating Okservlet Url failed. \"gwservlet\" was not found at the url: " + serverUrl);
					okServletUrl = "http://www.google.com";
					System.out.println("Using " + okServletUrl + " instead");
				}
			} 
		
		if (MiscUtils.parseBooleanOrDefault(client.getAppProperty("Client-WSEnabled"), wsEnabled)) {
			System.out.println("Err: Pay attantion. This client does not contain WebSeal modal!");
		
		}
		
		// Started last, after every collaborator it may call back into exists.
		screenManager.start();
	}
	
	/**
	 * Steps stop at the first failure, which is only printed, so later steps such as saving
	 * storage entries are skipped in that case.
	 */
	public final void shutdown() {
		try {
			logger.log((byte) 3, (short) 2);

			if(sessionTimer != null){
				sessionTimer.cancel();
				sessionTimer = null;
				lastActivityTime = 0;
			}
			
			screenManager.stopTimers();
			actionHandler.stopConnection();
			
			pageCache.resetCache();
			storage.saveEntries();
			logger.close();
		}
		catch (Throwable error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Restores state in order: device info first because configureMemory reads its memory figure,
	 * then the update stamp, setup, fonts (only with page saving) and app props. It stops on an
	 * expiry-flag read error or an expired client; otherwise it stamps the launch time and shows
	 * the saved main page, or reconnects when page, profile or fonts are missing.
	 */
	public final void load() {
		screenManager.progressPanel.pushText(Localizer.getString("LOADING"), true);
		
		try {
			deviceInfo = storage.loadDataEntry();
		}
		catch (Throwable error) {
			error.printStackTrace();
		}
		configureMemory();
		
		initialized = true;

		logger.log((byte) 3, (short) 1);

		try {
			updatedTimestamp = storage.getUpdatedTimestamp();
			System.out.println("Loaded UpdatedTimestamp: " + updatedTimestamp);
		}
		catch (Throwable error) {
			error.printStackTrace();
		}
		
		AdSection setup = null; 
		try {
			setup = storage.loadSetup();
		}
		catch (Throwable error) {
			error.printStackTrace();
		}

		CharRange[] languages;
		fontsLoaded = false;
		if (pageSavingEnabled2) {
			try {
				if ((languages = storage.loadFonts()) != null) {
					System.out.println("Languages been loaded.");
					screenManager.loadFonts(languages);
					fontsLoaded = true;
				}
			}
			catch (Throwable error) {
				error.printStackTrace();
			}
		}

		if (deviceInfo != null) {
			UiManager.showDeviceInfo(deviceInfo);
		}
		
		if (setup != null) {
			screenManager.applyProfile(setup);
			profileRequired = false;
		}
		else {
			profileRequired = true;
		}
		UiManager.logInfo("Profile been loded: " + !profileRequired);
		
		ThemeProperties appProps; 
		// With no stored props the locale is chosen for app 0, whose defaults init() added to the
		// cache.
		if ((appProps = storage.loadDataItem()) != null) {
			pageCache.addAppInfo(appProps);
				
			selectLocale(appProps.appId);
			profileLoaded = true;
		}
		else {
			selectLocale(0L);
			profileLoaded = false;
		}
		
		Stage mainPage = null;
		boolean expired = false;
		try {
			expired = isClientExpired();
		}
		catch (Throwable error) {
			UiManager.showException("Storage error", "Exception while trying to read the client expiration flag.", error);
			UiManager.showMessage(Localizer.getString("STORAGE_ERROR"),
						Localizer.getString("STORAGE_ERROR_CLIENT_EXPIRED"),
					 	(byte) 3
					);
			
			return;
		}
		
		if (expired) {
			UiManager.showMessage(Localizer.getString("CLIENT_EXPIRED"),
					 Localizer.getString("EXPIRED_CLIENT_MSG"),
					 (byte) 1
					 );
			return;
		}
		else {
			// Records this launch time; isClientExpired treats a stored time later than the clock
			// as expired.
			storage.setClientCount(System.currentTimeMillis());

			if ((mainPage = loadMainPage(true)) == null || profileRequired || !fontsLoaded) {
				UiManager.logInfo("Things that may missing:" + '\n'
						+ 'M' + "ainPage: " + mainPage + '\n'
						+ 'i' + "IsProfileRequired: " + (profileRequired) + '\n'
						+ 'i' + "FontsBeenInit: " + (fontsLoaded));

				reconnect(false);
				
				return;
			}
			else {
				long clientKey;
				// A stored page without a client key cannot resume a session, so everything is
				// restarted with stamp 0.
				if ((clientKey = getClientKey()) != 0) {
					screenManager.showPage(mainPage);
				}
				else {
					System.out.println("Client key does not exists, restarting app");
					restart(0L);
				}
			}
		}
	}
	
	/**
	 * Checks only when expirationTime is non-zero. An already raised stored flag returns true at
	 * once. Otherwise a stored launch time later than now (clock set back) or a clock past
	 * expirationTime expires the client, and the flag is stored so later launches stay expired.
	 */
	private boolean isClientExpired() throws Throwable {

		boolean expired = false; 

		if (expirationTime != 0 && !(expired = storage.getClientFlag())) {
			long clientTime = System.currentTimeMillis();
			
			if (storage.getClientCount() > System.currentTimeMillis()) {
				expired = true;
			}
			else if (clientTime > expirationTime) {
				expired = true;
			}
			
			if (expired) {
				storage.markClientFlag();
			}
		}
		
		return expired;
	}
	
	/**
	 * With clearCache, pending actions are requested again, cache and cached keys are emptied, the
	 * session key is zeroed so a new session is made, and the saved main page is reloaded. Without
	 * it mainPage stays null, so the code can only show offline pages or call returnToMenu. With
	 * no device info a probe is started; setDeviceInfo later calls reconnect(false).
	 */
	public final void reconnect(boolean clearCache) {
		Logger.getInstance().log((byte) 3, (short) 4, null, 0);
		
		Stage mainPage = null;
		if (clearCache) {
			actionHandler.requestActions(null, false);
			
			pageCache.clearAll();
			pageCache.clearLongs();
			clientKeyId = 0;
			
			mainPage = loadMainPage(true);
			screenManager.resetAll();
		}
		
		if (deviceInfo != null) {
			// Bundled offline pages, when present, are fed to the session as a response and
			// replace the normal start-up path.
			if (!loadOfflinePages()) {
				screenManager.progressPanel.popText(true);
				
				if (mainPage != null && !profileRequired && fontsLoaded) {
					screenManager.showPage(mainPage);
				}
				else {
					returnToMenu();
				}
			}
		}
		else {
			screenManager.progressPanel.pushText(Localizer.getString("DETECTING_DEVICE"), true);
			
			new DeviceProbe.ProbeTask().begin(this);
		}
	}
	
	private void returnToMenu() {
		SystemUtil.getPlatform();
		SystemUtil.stopEngine(this);
	}
	
	/**
	 * The first call with editable URLs only shows the URL prompt and lowers the flag, so the
	 * prompt's later login() call goes ahead. A client-key read failure shows an error and sends
	 * nothing. A client-updates request goes out first, then the login request, which is flushed
	 * at once only when one-packet login is off.
	 */
	public final void login() {
		if (customUrlEnabled) {
			customUrlEnabled = false;
			
			showServerUrlPrompt();
		}
		else {
			long clientKey = 0;
			try {
				clientKey = getClientKey();
			}
			catch (Throwable error) {
				UiManager.showException("Storage error", "Failed to read client key.", error);
				UiManager.showMessage(Localizer.getString("STORAGE_ERROR"),
							Localizer.getString("FAILED_TO_READ_CLIENT_KEY"),
							(byte) 3
						);
				return;
			}
			
			sendClientUpdates(false);		
			
			String message = Localizer.getString("LOGGING_IN");
			sendRequestWithType(message, "Login", requestBuilder.buildLoginRequest(nextRequestId(), (short) 0, clientKey, downloadId, clientVersion), HttpSession.maxVersion, !onePacketLogin);
			
			if (onePacketLogin) {
				// The profile payload is built from deviceInfo, which reconnect guarantees before
				// login is reached through the probe path.
				sendRequestWithType(message, "Get profile", buildDeviceInfoPayload(), HttpSession.maxVersion, false);
				if (!fontsLoaded) {
					System.out.println("Queue *** GetFonts ***");
					sendRequestWithType(message, "Get fonts", requestBuilder.buildGetFontsRequest(nextRequestId(), false, (short) 0), HttpSession.maxVersion, false);
				}
				
				if (!profileLoaded) {
					if (!legacyProtocol) {
						System.out.println("Queue *** GetAppProps ***");
						sendRequestWithType(message, "Get app props", requestBuilder.buildGetAppPropsRequest(nextRequestId(), clientKeyId, (short) 0, 0L), HttpSession.maxVersion, false);
					}
				}
				
				Stage current = null;
				// Pages (0,0) are asked for only when no page is on screen yet.
				if ((current = screenManager.getCurrentPage(false)) == null) {
					byte[] request = buildPagePayload(0L, 0L, getPagesAmount);
					sendRequestWithType(Localizer.getString("DOWNLOADING_APPLICATION_PAGES"), "Get pages", request, HttpSession.maxVersion, false);
					
					if (pageSavingEnabled2) {
						// buildPagePayload took exactly one id, so the counter now holds that
						// pages request's id.
						pageSavingFlag = requestCounter;
					}
				}

				// Ends the batch so everything queued behind the login request is sent.
				requestSessionStatus();
			}

			Logger.getInstance().log((byte) 3, (short) 11, null, 0);
		}
	}
	
	public final void requestPage(long major, long minor) {
		requestPage(major, minor, null);
	}

	private void requestPage(long major, long minor, String message) {
		requestPage(major, minor, message, false);
	}
	
	/**
	 * Page id 0 is never requested. A cached page is shown with no network use, focused first
	 * while the connection is marked failed. Otherwise missing app props are asked for (not under
	 * the legacy protocol) and a pages request is sent with the given message, or "APPLYING" when
	 * it is null, empty or the text "null"; its id goes to pageRequestId.
	 */
	public final void requestPage(long major, long minor, String message, boolean keepFocused) {
		if (minor == 0L) {
			System.out.println("avoiding request page id 0");
			
			return;
		}
		
		System.out.println("requesting page: (" + major + "," + minor + ")");
		
		Logger.getInstance().log((byte) 3, (short) 5,
									  "page id " + minor + " of app id " + major,
									  0
									 );

		Stage target = getPage(major, minor, true);
		
		Stage current;
		// When no request is pending for the session's next id and a page is on screen, pending
		// actions are requested again before the new page.
		if (!actionHandler.isPendingRequest(sessionManager.nextId())) {
			if ((current = screenManager.getCurrentPage(false)) != null) {
				actionHandler.requestActions(null, true);
			}
		}
		
		if (target != null) {
			if (connectionFailed) {
				if (target.isInteractive()) {
					screenManager.focusPage(target.mapX, target.id, false);
				}
			}
			
			screenManager.showPage(target);
			
			return;
		}
		else {
			ThemeProperties appProps; 
			if ((appProps = pageCache.getAppInfo(major)) == null) {
				if (!legacyProtocol) {
					getAppProps(major, false);
				}
				else {
					System.out.println("Patch - Prevent rquesting missing app " + major + " proprties. Using default props instead. (1)");						
				}
			}
			
			byte[] request = buildPagePayload(major, minor, getPagesAmount);
			
			if (keepFocused) {
				screenManager.showLoading();
			}
			
			pageRequestId = sendRequest(message == null? Localizer.getString("APPLYING"): (message.length() == 0 || message.equals("null")? Localizer.getString("APPLYING"): message),
										"Get pages",
										request,
										true
										);
		}
	}
	
	public final Stage findPage(long major, long minor, boolean includeFrames) {
		return pageCache.getEntry(major, minor, includeFrames);
	}
	
	/**
	 * A cached page that is disabled but already marked pressed by a pages answer is evicted, and
	 * the lookup is repeated, which may now return null and lead the caller to request it.
	 */
	public final Stage getPage(long major, long minor, boolean includeFrames) {
		Stage page;
		if ((page = pageCache.getEntry(major, minor, includeFrames)) != null) {
			if (!page.enabled) {
				if (page.pressed) {
					pageCache.removeEntry(page.mapX, page.id);
					page = pageCache.getEntry(major, minor, includeFrames);
				}
			}
		}
		
		return page;
	}
	
	/**
	 * Both arrays must hold at least count items; each removal also drops the frames stored for
	 * that page id.
	 */
	public final void removeEntries(long count, long[] majors, long[] minors) {
		for (int i = 0; i < count; ++i) {
			pageCache.removeEntry(majors[i], minors[i]);
			pageCache.removeFramesFor(minors[i]);
		}
	}
	
	public final void clearCache() {
		pageCache.clearAll();
	}
	
	public final void refreshView() {
		screenManager.refreshScreen();
	}
	
	/**
	 * Asks for just this page (limit 1) with the loader, keeping getPagesAmount at 1 only while
	 * the request is sent; the id is also kept in pageRequestId.
	 */
	public final short refreshPage(long major, long minor) {
		System.out.println("***********Refreshing page: (" + major + "," + minor + ")");

		byte[] request = buildPagePayload(major, minor, 1);
		int limit = getPagesAmount;
		getPagesAmount = 1;
		pageRequestId = sendRequest(Localizer.getString("APPLYING"),
				                    "refresh",
				                    request,
				                    true
		                           );
		getPagesAmount = limit;
		
		return pageRequestId;
	}

	/**
	 * Sends a one-page request with no loader text; stall pauses the UI first. The id is returned
	 * without touching pageRequestId.
	 */
	public final short refreshDynamicPage(long major, long minor, boolean stall) {
		System.out.println("***********Refreshing dynamic page: (" + major + "," + minor + ")");

		byte[] request = buildPagePayload(major, minor, 1);
		
		if (stall) {
			screenManager.pauseUi();		
		}
		
		int limit = getPagesAmount;
		getPagesAmount = 1;
		short requestId = sendRequest(null, "refresh", request, true);
		getPagesAmount = limit;
		
		return requestId;
	}
	
	/**
	 * internal chooses between a silent request queued for the next flush and one shown with
	 * "UPDATING" and flushed at once.
	 */
	private void sendClientUpdates(boolean internal) {
		byte[] request = requestBuilder.buildClientUpdateRequest(nextRequestId(), clientKeyId, (short) 0, clientVersion, null);
		String message = null;
		if (internal) {
			message = Localizer.getString("UPDATING");
		}
		sendRequestWithType(message, "Client updates", request, HttpSession.maxVersion, internal);
	}
	
	/**
	 * Returns the id stamped into the payload by nextRequestId, which is what answers are matched
	 * against, not the session's id.
	 */
	private short getAppProps(long major, boolean showLoading) {
		short requestId = nextRequestId();
		
		byte[] request = requestBuilder.buildGetAppPropsRequest(requestId, clientKeyId, (short) 0, major);
		sendRequest(Localizer.getString("APPLYING"), "Get app props", request, showLoading);
		
		return requestId;
	}
	
	/**
	 * Returns true when the send produced a non-zero id; the listener is registered under that id
	 * before the flush so the answer can reach it.
	 */
	public final boolean uploadResource(long appId, byte mode, int resourceId, byte[] data, ResponseListener listener) {
		boolean result = false;
		
		byte[] request = requestBuilder.buildUploadResourceRequest(nextRequestId(), clientKeyId, (short) 0, appId, mode, resourceId, data);
		short requestId = sendRequest(Localizer.getString("UPLOADING_FILE"), "Upload Resource", request, false);

		if (requestId != 0){
			result = true;
			
			if (listener != null) {
				sessionManager.addListener(requestId, listener);
			}
			
			requestSessionStatus();
		}
		
		return result;
	}
	
	/**
	 * On success the session key is recorded, then the client key is stored; only if that write
	 * works are the current page set, applicationId taken if not yet known, profileRequired
	 * widened, and in two-step mode the follow-up requests sent. Failures go first to the shared
	 * code handler and then to the generic error dialog.
	 */
	public final void handleLoginResponse(Metrics metrics, long clientKey, long appId, long pageId, boolean profileMissing, ResponseStatus status) {
		if (status.isSuccess()) {
			storeClientKey(metrics.timeStamp);
			
			Throwable error;
			if ((error = saveClientKey(clientKey)) == null) {
				currentPage.set(appId, pageId);
				
				if (applicationId == 0) {
					applicationId = appId;
				}
				
				profileRequired |= profileMissing;
				Logger.getInstance().log((byte) 3, (short) 10, null, 0);
				
				if (!onePacketLogin) {
					requestProfileAndFonts();
				}
			}
			else {
				UiManager.showException("Storage error", "Failed to save client key.", error);
				UiManager.showMessage(Localizer.getString("STORAGE_ERROR"),
						Localizer.getString("FAILED_TO_SAVE_CLIENT_KEY"),
						(byte) 3);
			}
		}
		else if (!handleResponseCode(metrics.sizeX, status, true)) {
			handleResponseError(metrics.sizeX, "Login", status, true);
		}
	}
	
	/**
	 * Bounds height grows by the soft-key panel height before applying and saving, undoing the
	 * panel height taken off the full screen height in the device-info payload.
	 */
	public final void handleProfileResponse(Metrics metrics, AdSection section, ResponseStatus status) {
		if (status.isSuccess()) {
			storeClientKey(metrics.timeStamp);
			
			if (section.bounds != null) {
				section.bounds.size.maxY += screenManager.getPanelHeight();
			}
			
			screenManager.applyProfile(section);
							
			storage.saveSetup(section);
			profileRequired = false;
		}
		else if (!handleResponseCode(metrics.sizeX, status, true)) {
			handleResponseError(metrics.sizeX, "Get Profile", status, true);
		}
	}
	
	/**
	 * An empty language list leaves fontsLoaded false, so the next login asks again. Thread
	 * priority is raised only for the load and restored after it; the raw data is saved on a new
	 * thread when page saving is on.
	 */
	public final void handleFontsResponse(Metrics metrics, CharRange[] languages, byte[] data, ResponseStatus status) {
		if (status.isSuccess()) {
			storeClientKey(metrics.timeStamp);
			
			System.out.println("Incoming languages count: " + languages.length);
			if (languages.length > 0) {
				int realPriority = Thread.currentThread().getPriority();
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				screenManager.loadFonts(languages);						
				Thread.currentThread().setPriority(realPriority);
				
				saveFontsAsync(data);
				
				fontsLoaded = true;
			}
		}
		else if (!handleResponseCode(metrics.sizeX, status, true)) {
			handleResponseError(metrics.sizeX, "Get Fonts", status, true);
		}
	}
	
	/**
	 * The server holds the log now, so the local log is emptied.
	 */
	public final void handleSendLogResponse(Metrics metrics, ResponseStatus status) {
		if (status.isSuccess()) {
			storeClientKey(metrics.timeStamp);
			
			logger.reset();
		}
		else if (!handleResponseCode(metrics.sizeX, status, true)) {
			handleResponseError(metrics.sizeX, "Send Log", status, true);
		}
	}
	
	/**
	 * A mandatory update always prompts. An optional one prompts only when the version is not
	 * among the stored declined versions; a read failure there leaves it unprompted. The address
	 * is kept even when no prompt follows.
	 */
	public final void handleClientUpdateResponse(Metrics metrics, boolean isNewVersionAvailble, String newVersion, String downloadUrl, boolean isMandatory, ResponseStatus status) {
		screenManager.hideLoading();
		
		if (status.isSuccess()) {
			storeClientKey(metrics.timeStamp);
			
			if (isNewVersionAvailble) {
				System.out.println("ClientUpdateResponse - New client is available: Version is: " + newVersion + ", Url:" + downloadUrl + '\n'
								+ "IsVersionMandatory: " + isMandatory);
			}
			
			if (isNewVersionAvailble) {
				clientUpdateUrl = downloadUrl;

				boolean needUpdate = isMandatory;
				if (!isMandatory) {
					try {
						needUpdate = !storage.containsDataString(newVersion);
					}
					catch (Throwable error) {
						error.printStackTrace();
					}
				}
				
				if (needUpdate) {
					showClientUpdateDialog(isMandatory, newVersion);
				}
			}
		}
		else if (!handleResponseCode(metrics.sizeX, status, true)) {
			handleResponseError(metrics.sizeX, "Client update", status, true);
		}
	}
	
	/**
	 * Network time is the gap since pageRequestTime, printed as seconds and tenths: 2345 ms gives
	 * 2.3. requestInitTime is reported once and then zeroed. On success the retry flag is lowered
	 * and the pages are cached or stored; the requested page is marked pressed and shown unless
	 * the session state is 0 or the state captured at the last page opening.
	 */
	public final void handlePagesResponse(Metrics metrics, long appId, long pageId, Style style, Stage[] pages, CacheEntry[] resources, Vector orderedKeys, ResponseStatus status) {
		long currentTime;
		if (pageRequestTime != 0) {
			currentTime = System.currentTimeMillis();
			long networkTime = currentTime - pageRequestTime;
			
			timingReport = "Page (" + appId + "," + pageId + "):\r\n";
			
			if (requestInitTime != 0) {
				timingReport += "  request init time: " + 
								requestInitTime / 1000 + "." + ((requestInitTime % 1000) / 100) + "\r\n";
				requestInitTime = 0;
			}
			else {
				timingReport += "  request init time: N/A\r\n";
			}
			
			timingReport += "  network time:" + 
							networkTime / 1000 + "." + ((networkTime % 1000) / 100) + "\r\n";
			
			networkEndTime = currentTime; 
		}
		
		if (status.isSuccess()) {
			pagesMemoryRetried = false;
			storeClientKey(metrics.timeStamp);
			
			Logger.getInstance().log((byte) 3, (short) 8, "pages count " + pages.length + "resources count " + resources.length);
			System.out.println("incoming pages count: " + pages.length);
			System.out.println("incoming resources count: " + resources.length);

			try {
				ThemeProperties appProps = pageCache.getAppInfo(applicationId);
				if (legacyProtocol) {
					appProps = null;
				}

				// An ordered answer for an app using static pages (or with no props known) caches
				// only the currentPage entry with the resources and writes all pages to storage;
				// any other answer caches all pages and resources.
				if (orderedKeys != null && (appProps == null || appProps.useStaticPages)) {
					screenManager.progressPanel.pushText(Localizer.getString("INIT_APP"), true);
					
					for (int i = 0; i < pages.length; ++i) {
						Stage page = pages[i];
						if (page.mapX == currentPage.major && page.id == currentPage.minor) {
							pageCache.addEntryWithResources(pages[i], resources);

							break;
						}
					}
					
					storage.saveCurrentPageKey(currentPage);
					
					storage.savePagesWithResources(pages, orderedKeys, resources);
					
					screenManager.progressPanel.popText(true);
				}
				else {
					pageCache.addEntries(pages);
					pageCache.addResources(resources);
				}
			}
			catch (OutOfMemoryError error) {
				Logger.getInstance().log((byte) 1, (short) 1000, null, 1);
			}
			catch (Throwable error) {
				error.printStackTrace();
			}
			
			Stage stage;
			if ((stage = pageCache.getEntry(appId, pageId, true)) != null) {
				stage.pressed = true;
				// The response's style is the requested page's own transition.
				if (style != null) {
					stage.theme = style;
				}
				
				short pageIndex;
				if ((pageIndex = sessionManager.getState()) == 0 || pageIndex == lastOpenedPage) {
					return;

				}
				else {
					// A state other than the id of the last loader page request shows the page
					// with the answer's style; the matching state shows it plainly.
					if (pageIndex != pageRequestId) {
						screenManager.showPageWithStyle(pageIndex, stage, style);
					}
					else {
						screenManager.showPage(stage);
					}
				}

				return;
			}
			else {
				UiManager.showMessage("Server Error",
						"The requested page " + appId + "." + pageId + "was not returned from the server!",
						3);
				
				System.out.println("The requested page was not returned!");
				
				return;
			}
		}
		else if (status.code == 1004 || status.code == 1007) {
			if (!pageCache.isEmpty() && !pagesMemoryRetried) {
				System.out.println("Clearing the cache to give space to the required page");
				
				pagesMemoryRetried = true;
				pageCache.clearAll();
				loadMainPage(true);
				
				requestPage(appId, pageId);
			}
			else {
				pagesMemoryRetried = false;
				Dialog.create(Localizer.getString("OUT_OF_MEMORY"),
					Localizer.getString("LOW_MEMORY_TO_DISPLAY_REQUIRED_PAGE"),
					(byte) 3);
			}
		}
		else if (!handleResponseCode(metrics.sizeX, status, true)) {
			handleResponseError(metrics.sizeX, "Get Pages", status, true);
		}
	}
	
	/**
	 * The session state is read first because the handlers and retries are keyed on it. Dialogs
	 * are hidden or shown according to whether actionsId is still pending. On code 1004 with more
	 * than one cached page, the cache is cut down to the shown page (or emptied) and the action
	 * retried; with at most one cached page the action ends and an out-of-memory dialog appears if
	 * finishAction returns true.
	 */
	public final void handleActionsResponse(Metrics metrics, long actionsId, TimedSample[] samples, Chunk[] chunks, CacheEntry[] resources, boolean background, ResponseStatus status) {
		short pageIndex = sessionManager.getState();

		boolean shown = actionHandler.isPendingFor(actionsId);
		if (status.isSuccess()) {
			storeClientKey(metrics.timeStamp);
			
			pageCache.addResources(resources);
			
			actionHandler.handleActions(pageIndex, samples, chunks);
		}
		else if (status.code == 1004) {
			if (pageCache.getEntries().length > 1) {
				Stage current;
				if ((current = screenManager.getCurrentPage(false)) != null) {
					Stage[] subsets = new Stage[] { current };
					pageCache.retainEntries(subsets);
				}
				else {
					pageCache.clearAll();
				}
				
				screenManager.pendingPageIndex = 0;
				actionHandler.retryAction(pageIndex);
			}
			else {
				if (actionHandler.finishAction(pageIndex)) {
					Dialog.create(Localizer.getString("OUT_OF_MEMORY"),
							Localizer.getString("LOW_MEOMRY_TO_DISPLAY_COMPONENT_CONTENT"),
							(byte) 3);
				}
			}
		}
		else {
			// Background requests show no error dialog, but every failed action is still finished.
			if (!background && !handleResponseCode(metrics.sizeX, status, shown)) {
				handleResponseError(metrics.sizeX, "Do Actions", status, shown);
			}
			actionHandler.finishAction(pageIndex);
		}
	}
	
	/**
	 * Every props answer is cached, but only the main application's props are written to storage;
	 * a write failure is only printed. The UI is then told with metrics.sizeX.
	 */
	public final void handleAppPropsResponse(Metrics metrics, ThemeProperties appProps, ResponseStatus status) {
		if (status.isSuccess()) {
			storeClientKey(metrics.timeStamp);
			
			pageCache.addAppInfo(appProps);
			
			if (appProps.appId == applicationId) {
				Throwable error;	
				if ((error = storage.saveDataItem(appProps)) != null) {
					System.out.println("Warnning: Failed to save application proprties!");
					error.printStackTrace();
				}
			}
			
			screenManager.onPropsSaved(metrics.sizeX);
		}
		else if (!handleResponseCode(metrics.sizeX, status, true)) {
			handleResponseError(metrics.sizeX, "Get Fonts", status, true);
		}
	}
	
	public final void handleUploadResponse(Metrics metrics, int resourceId, String url, ResponseStatus status) {
		if (status.isSuccess()) {
			System.out.println("UploadResourceResponse()");
			System.out.println("GeneratedUrl: " + url);
			
			storeClientKey(metrics.timeStamp);
			// The generated URL is cached under the resource id it was uploaded for.
			pageCache.putString(resourceId, url);
		}
		else if (!handleResponseCode(metrics.sizeX, status, true)) {
			handleResponseError(metrics.sizeX, "Get Fonts", status, true);
		}
	}
	
	public final void setActivePage(int pageIndex) {
		screenManager.setPageIndex(pageIndex);
	}
	
	/**
	 * Returns true only for code 2 on a first failure while memory is low, showing nothing. Other
	 * codes pick a message (unknown codes keep GENERAL_FAILURE); code 5 needs error to be an
	 * ErrorCodeException, and code 1 uses dialog type 4 and lowers connectionFailed. A non-null
	 * error also clears the screen and shows the exception.
	 */
	public final boolean handleConnectionError(byte code, Throwable error) {
		byte dialogType = 3;
		
		String title = Localizer.getString("CONNECTION_ERROR");
		String message = Localizer.getString("GENERAL_FAILURE");
		
		switch (code) {
			case 2: {
				if (!connectionFailed) {
					SystemUtil.getPlatform();
					if (SystemUtil.isLowMemory()) {
						return true;
					}
				}

				message = Localizer.getString("OPEN_CONNECTION_FAILED");
				break;
			}
			case 3: { 
				message = Localizer.getString("SENDING_DATA_FALIED");
				break;
			}
			case 4: { 
				message = Localizer.getString("RECEVING_DATA_FALIED");
				break;
			}
			case 5: {
				message = ((ErrorCodeException)error).describeError();
				break;
			}
			case 6: { 
				message = Localizer.getString("PARSING_DATA_FALIED");
				break;
			}
			case 1: {
				dialogType = 4;
				title = Localizer.getString("CONNECTION_REFUSED");				
				message = Localizer.getString("INTERNET_DISABLED");
				
				connectionFailed = false;
				break;
			}
		} 
		
		if (error != null) {
			screenManager.resetView();
			screenManager.clearContent();
			screenManager.dismissPopups();
			
			error.printStackTrace();

			UiManager.showException("Connection Error", "The exception is:", error);
		}
			
		showError(0, title, message, dialogType);
		
		Logger.getInstance().log((byte) 2, (short) 9, message, code);

		return false;
	}
	
	/**
	 * finishAction's result decides whether a button dialog appears or the page for the current
	 * session state is simply selected.
	 */
	private void showError(int id, String title, String message, byte type) {
		short pageIndex; 
		boolean hidden = actionHandler.finishAction(pageIndex = sessionManager.getState());
		
		showErrorDialog(hidden, id, title, message, type);
	}
	
	/**
	 * Zeroes the activity stamp so the idle timer cannot fire while the dialog is up. With a page
	 * on screen the buttons are 1 and 16, with none 15 and 6. Choosing 15 or 16 reconnects with a
	 * cleared cache, 6 exits, and any other button selects the page index captured when the dialog
	 * was built.
	 */
	private void showErrorDialog(boolean hidden, int id, String title, String message, byte type) {
		screenManager.resetView();
		screenManager.clearContent();
		screenManager.dismissPopups();
		resetSessionTimer();
		
		final short pageIndex = sessionManager.getState();
		final int code = id;
		
		if (hidden) {
			boolean noPages = (screenManager.getCurrentPage(false) == null);
			
			byte firstButton = 1;
			byte secondButton = 16;
			
			if (noPages) {
				firstButton = 15;
				secondButton = 6;
			}
			
			Dialog.createWithLayout(title, message, type, firstButton, secondButton, new EventListener() {
				private final int index = code;
				private final short state = pageIndex;
				private final PageClient owner = PageClient.this;
				
				public final boolean handleEvent(Dialog dialog, byte value) {
					if (value != 15 && value != 16) {
						if (value == 6) {
							Client.Exit();
						}
						else {
							PageClient.getScreenManager(owner).selectPage((int) state);
						}
					}
					else {
						owner.reconnect(true);
					} 
					
					return true;
				}
			});
		}
		else {
			screenManager.selectPage((int) pageIndex);
		}
	}
	
	/**
	 * metrics.sizeX is passed on as the dialog id.
	 */
	public final void handleRequestFailure(Metrics metrics, ResponseStatus status) {
		int level = metrics.sizeX;
		
		showError(level, Localizer.getString("REQUEST_FATAL_ERROR"), status.message, (byte) 3);
	}	
	
	public final void hideScreen() {
		screenManager.resetView();
		screenManager.clearContent();
	}
	
	/**
	 * Event 1 does nothing more either way; event 2 raises connectionFailed the first time. Event
	 * 3 turns requestStartTime into requestInitTime once, and stamps pageRequestTime unless one is
	 * already set and input came within 2000 ms: with input at 10000, a call at 11500 keeps the
	 * old stamp and one at 12500 restamps. Events 5 and 6 stamp input; 6 also records and shows
	 * the current page state.
	 */
	public final void onTimingEvent(byte event) {
		long current = 0;
		switch (event) {
			case 1: {
				if (!connectionFailed) {
					return;
				}
				
				break;
			}
			case 2: {
				if (!connectionFailed) {
					connectionFailed = true;
					
					SystemUtil.getPlatform();
					
					return;
				}
				
				break;
			}
			case 3: {
				current = System.currentTimeMillis();
				if (requestStartTime != 0 && requestInitTime == 0) {
					requestInitTime = current - requestStartTime;
					requestStartTime = 0;
				}
	
				if (!(pageRequestTime != 0 && lastInputTime + 2000 >= current)) {
					pageRequestTime = current;
				}
				else {
					return;
				}

				break;
			}
			case 5: {
				lastInputTime = System.currentTimeMillis();
				
				break;
			}
			case 6: {
				lastInputTime = System.currentTimeMillis();
				
				lastOpenedPage = sessionManager.getState();
				screenManager.showPageStatus(0, lastOpenedPage);
				
				break;
			}
		}
	}
	
	/**
	 * Reads Client-HttpHeader_1, _2 and so on until a property is missing. Empty entries, ones
	 * without a colon and ones ending in the colon are skipped but do not stop the scan. "X-Foo:
	 * bar" gives name "X-Foo" and value "bar"; only the value is trimmed.
	 */
	private NameValuePair[] loadHttpHeaders() {
		Vector headers = new Vector();
		String propName = "";
		String headerValue;
		int idSuffix = 1;
		
		while(propName != null) {
			int separatorIndex = 0;
			
			propName = client.getAppProperty(new StringBuffer("Client-HttpHeader_").append(idSuffix).toString()) ;
			
			if (!MiscUtils.isEmpty(propName) && (separatorIndex = propName.indexOf(':')) != -1) {
				if (separatorIndex + 1 < propName.length()) {
					String headerName = propName.substring(0, separatorIndex);
					headerValue = propName.substring(separatorIndex + 1).trim();
					
					headers.addElement(new NameValuePair(headerName, headerValue));
				}
			}
			
			++idSuffix; 
		}
		
		NameValuePair[] values = new NameValuePair[headers.size()];
		
		headers.copyInto(values);
		
		return values;
	}
	
	/**
	 * Called on every successful answer: the stamp is zeroed, then set to now only while a session
	 * key exists. The task, created once, checks every 10 s after a 10 s delay. When the idle time
	 * exceeds sessionTimeout seconds, a key exists and the session is not open, it zeroes the
	 * stamp (so it fires once) and shows the expiry dialog. A 300 s timeout fires between 300 and
	 * 310 s of idleness.
	 */
	private void startSessionTimer() {
		resetSessionTimer();
		
		if(sessionTimeout > 0) {
			if (clientKeyId != 0) {
				lastActivityTime = System.currentTimeMillis();
				
				if (sessionTimer == null) {
					sessionTimer = new Timer();
					TimerTask task = new TimerTask() {
						private final PageClient owner = PageClient.this;
								
						public final void run() {
							long pastTime;
							long lastTime;
							if (PageClient.getSessionTimer(owner) != null) {
								// Read once: another thread may zero the stamp meanwhile.
								if ((lastTime = PageClient.getLastActivityTime(owner)) != 0) {
									pastTime = System.currentTimeMillis() - lastTime; 
									
									if (pastTime > owner.sessionTimeout * 1000) {
										if (PageClient.getClientKeyId(owner) != 0) {
											if (!PageClient.getSessionManager(owner).isOpen()) { 
												PageClient.setLastActivityTime(owner, 0L);
												PageClient.showSessionExpiredFor(owner);
											}
										}
									}
								}
							}
						}
					};
					
					sessionTimer.scheduleAtFixedRate(task, 10 * 1000, 10 * 1000);
				}
			}
		}
	}
	
	private void storeUpdatedTimestamp(long timestamp) {
		updatedTimestamp = timestamp;
		storage.setUpdatedTimestamp(timestamp);
	}
	
	private void showServerUrlPrompt() {
		Dialog.createWithPanel("Server Url",
							   "Would you like to connect with the following url:\n" + serverUrl,
							   (byte) 3,
							   (byte) 10,
							   new ServerUrlListener(this)
		);
	}
	
	private void resetSessionTimer() {
		lastActivityTime = 0;
	}
	/**
	 * The session is reconnected first; whichever button closes the dialog, the client reconnects
	 * with a cleared cache.
	 */
	private void showSessionExpired() {
		sessionManager.reconnect(true);
		
		EventListener handler= new EventListener() {
			private final PageClient owner = PageClient.this; 
			
			public final boolean handleEvent(Dialog dialog, byte buttonId) {
				owner.reconnect(true);
				return true;
			}
		};
		
		Dialog.create(Localizer.getString("INVALID_SESSION"), 
					  Localizer.getString("SESSION_EXPIRED_MSG"), 
					  (byte) 4, 
					  handler
					  );
	}
	
	/**
	 * Sends with the session's minVersion; startTimer both flushes the queue and returns the flush
	 * id.
	 */
	private short sendRequest(String title, String type, byte[] payload, boolean startTimer) {
		return sendRequestWithType(title, type, payload, HttpSession.minVersion, startTimer);
	}
	
	/**
	 * Null or empty payloads send nothing and return 0. A minVersion request that would flush with
	 * no session key is sent unflushed, then returnToMenu runs while pendingLoginKey lends this
	 * title to maxVersion requests. A title shows the loader. After a send, startTimer clears
	 * lastErrorMessage and flushes; a failed send, or a zero flush id, hides the loader and
	 * reports the type.
	 */
	private short sendRequestWithType(String title, String type, byte[] payload, short protocol, boolean startTimer) {
		boolean sent = false;
		short requestId = 0;
		
		if (payload != null && payload.length > 0) {
			if (protocol == HttpSession.minVersion) {
				if (startTimer && clientKeyId == 0) {
					requestId = sendRequestWithType(title, type, payload, protocol, false);
					pendingLoginKey = title;
					
					returnToMenu();
					
					pendingLoginKey = "";

					return requestId;
				}
			}
			else if (protocol == HttpSession.maxVersion) {
				if (pendingLoginKey == null || pendingLoginKey.length() > 0) {
					title = pendingLoginKey;
				}
			}
			
			if (title != null) {
				screenManager.showLoading(title, 30, true);
			}
			if (sessionManager.send(payload, false, protocol)) {
				sent = true;
				
				if (startTimer) {
					lastErrorMessage = "";
					requestId = requestSessionStatus();
				}
				else {
					requestId = sessionManager.nextId();
				}
			}
			if (!sent || (startTimer && requestId == 0)) {
				if (title != null) {
					screenManager.hideLoading();
				}
				
				if (type != null) {
					UiManager.showException("Error", type + " request execute error.", null);
				}
			}
		}
		return requestId;
	}
	
	/**
	 * Its result is the id that flushing requests return to their callers.
	 */
	private short requestSessionStatus() {
		return sessionManager.sendChunks();
	}
	
	/**
	 * Describes the page on screen (zeros when none), the page limit, the cache's free space and
	 * the keys of every cached entry and resource. Each call takes one request id.
	 */
	private byte[] buildPagePayload(long major, long minor, int limit) {
		long currentMajor = 0;
		long currentMinor = 0;
		long pendingTime = 0;
		long lastUpdate = 0;

		Stage current;
		if ((current = screenManager.getCurrentPage(false)) != null) {
			currentMajor = current.mapX;
			currentMinor = current.id;
			pendingTime = current.pendingTime;
			lastUpdate = current.lastUpdate;
		}
		
		byte[] request = requestBuilder.buildGetPagesRequest(nextRequestId(),
															 clientKeyId,
															 (short) 0,
															 major,
															 minor,
															 currentMajor,
															 currentMinor,
															 pendingTime,
															 lastUpdate,
															 (short)limit,
															 (int)pageCache.freeSpace(),
															 pageCache.getEntryKeys(true),
															 pageCache.getResourceIds(true)
														);
		
		return request;
	}

	/**
	 * Skips 0 on wrap-around: after 32767 the counter goes to -32768, counts up to -1, and then
	 * jumps from 0 to 1, so 0 can stand for "not sent".
	 */
	private short nextRequestId() {
		if (++requestCounter == 0)
		{
			++requestCounter;
		}

		return requestCounter;
	}
	
	
	/**
	 * Memory comes from device info, or from the runtime when that is zero. The cache gets 30%,
	 * lowered so at least 600 KiB stays free, but never under 100 KiB: 2 MiB gives 629,145 bytes;
	 * 800 KiB gives 819,200 - 614,400 = 204,800; 600 KiB falls to the 102,400 floor. Widget
	 * content gets a quarter of the cache limit.
	 */
	private void configureMemory() {
		System.gc();
		
		long maxMemory = 0; 

		if (deviceInfo != null) {
			maxMemory = deviceInfo.availableMemory;
		}	
		
		if (maxMemory == 0) {
			maxMemory = MiscUtils.getAvailableMemory();
		}
		
		memoryCapacity = maxMemory;
		
		if (maxMemory > 1024 * 1024 * 4) {
			ImageRenderer.cacheEnabled = true;
		}
		
		long moduleMemory = 600 * 1024;
		
		long softLimit = 1024 * 100;
		
		long resultingLimit = (long)((double)maxMemory * 0.3);

		if (maxMemory - resultingLimit < moduleMemory) {
			resultingLimit = maxMemory - moduleMemory;

			if (resultingLimit < softLimit) {
				resultingLimit = softLimit;
			}
		}
		
		System.out.println("Cache memory capacity: " + (resultingLimit / 1024) + "Kb");
		pageCache.maxSize = resultingLimit;
		
		System.out.println("ItemList memory capacity: " + ((resultingLimit / 4) / 1024) + "Kb");
		Widget.MAX_CONTENT_SIZE = (int)(resultingLimit / 4);
	
		int maxScreensAllocation = screenManager.gameScreen.getWidth() * screenManager.gameScreen.getHeight() * 4;
		// lowMemory is set when memory exceeds ten 4-byte-per-pixel screen buffers: a 240x320
		// screen needs 307,200 bytes, so more than 3,072,000 bytes.
		lowMemory = maxMemory > maxScreensAllocation * 10;
	}
	
	private void handleResponseError(int requestId, String type, ResponseStatus status, boolean hidden) {
		Logger.getInstance().log((byte) 2, (short) 6, "ResponseType: " + type, status.code);
		showErrorDialog(hidden, requestId, Localizer.getString("RESPONSE_ERROR"), status.message, (byte) 3);
	}
	
	/**
	 * Null is ignored. The URL doubles as appKey, so a switch of servers also switches to the
	 * session key cached for the new URL.
	 */
	public final void setServerUrl(String url) {
		if (url != null) {
			serverUrl = url;
			appKey = url;

			clientKeyId= pageCache.getLong(appKey);
			System.out.println(""+clientKeyId);
			sessionManager.url = url;
		}
	}
	
	/**
	 * Restamps the idle timer on every successful answer; the cache is written only when the key
	 * changed.
	 */
	private void storeClientKey(long key) {
		startSessionTimer();
		
		if (clientKeyId != key) {
			clientKeyId = key;
			pageCache.putLong(appKey, key);
		}
	}
	
	/**
	 * A predefined key other than -1 wins; a storage read failure yields 0, which load() answers
	 * with restart.
	 */
	public final long getClientKey() {
		long clientKey = predefinedKey;
		
		try {
			if (clientKey == -1) {
				clientKey = storage.getLong(appKey);
			}
		}
		catch (Throwable error) {
			error.printStackTrace();
			clientKey = 0;
		}
		return clientKey;
	}
	
	private Throwable saveClientKey(long clientKey) {
		return storage.setLong(appKey, clientKey);
	}
	
	/**
	 * Codes 1001, 1002 and 1003 get their own dialogs and return true; 1002 reconnects with a
	 * cleared cache on any button and 1003 exits. Any other code returns false so the caller shows
	 * the generic dialog. The message is kept in lastErrorMessage in every case.
	 */
	private boolean handleResponseCode(short code, ResponseStatus status, boolean hidden) {
		
		boolean handled = false;
		
		Logger.getInstance().log((byte) 2, (short) 7, null, status.code);
		lastErrorMessage = status.message;
		
		switch (status.code) {
			case 1001: {
				showErrorDialog(hidden, code, Localizer.getString("REQUEST_INVOCATION_ERROR"), status.message, (byte) 3);
				handled = true;
				
				break;
			}
			case 1002: {
				EventListener handler = new EventListener() {
					private final PageClient owner = PageClient.this;
					
					public final boolean handleEvent(Dialog dialog, byte value) {
						owner.reconnect(true);
						return true;
					}
				};
				
				Dialog.create(Localizer.getString("INVALID_SESSION"), status.message, (byte) 4, handler);
				handled = true;
				
				break;
			}
			case 1003: {
				EventListener handler = new EventListener() {
					public final boolean handleEvent(Dialog dialog, byte value) {
						Client.Exit();
						return true;
					}
				};
				
				Dialog.create(Localizer.getString("INVALID_LOGIN_KEY"), status.message, (byte) 3, handler);
				handled = true;
				
				break;
			}
		}
		
		return handled;
	}

	/**
	 * Returns true whenever the bundled resource had bytes, even if feeding it to the session
	 * threw an IOException.
	 */
	private boolean loadOfflinePages() {
		int size; 
		
		InputStream stream = getClass().getResourceAsStream("/offline_pages.res");
		
		size = stream != null? MiscUtils.availableBytes(stream): 0;

		if (size > 0) {
			try {
				sessionManager.onResponse(new CountingInputStream(stream, size));
			}
			catch (IOException error) {
				UiManager.showMessage("Error", "Unable to read offline pages!Ex msg: " + error.getMessage(), 3);
				error.printStackTrace();
			}
		}
		
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException error) {
				error.printStackTrace();
			}
		}
		
		return size > 0;
	}
	
	/**
	 * Each listed prefix writes one block, in list order, through the shared stream; the block is
	 * copied out and the stream reset, so blocks never run together. A block that throws before
	 * the copy becomes an empty array. Blocks and prefixes go into one profile request.
	 */
	private byte[] buildDeviceInfoPayload() {
		short[] prefixes = { 1, 2, 4, 5, 9, 12 };

		byte[][] data = new byte[prefixes.length][];
		
		ByteArrayOutputStream byteStream;
		PrefixedDataWriter dataStream = new PrefixedDataWriter((byteStream = new ByteArrayOutputStream()));
		
		for (int index = 0; index < prefixes.length; ++index) {
			try {
				switch (prefixes[index]) {
					case 1: {
						dataStream.writeShortString(Client.getDeviceName());
						
						break;
					}
					case 4: {
						dataStream.writeShort(deviceInfo.deviceInfo.normalSize.maxX);
						dataStream.writeShort(deviceInfo.deviceInfo.normalSize.maxY);
						
						break;
					}
					case 2: {
						// Reports the full width and the full height minus the soft-key panel:
						// 240x320 with a 40-pixel panel is sent as 240 and 280.
						int softKeysHeight = screenManager.getPanelHeight();
						
						dataStream.writeShort(deviceInfo.deviceInfo.fullSize.maxX);
						dataStream.writeShort(deviceInfo.deviceInfo.fullSize.maxY - softKeysHeight);
						
						System.out.println("Canvs size: " + deviceInfo.deviceInfo.fullSize);
						System.out.println("Panel height: " + softKeysHeight);
						
						break;
					}
					case 5: {
						dataStream.writeString(deviceInfo.deviceInfo.name);
						// The model string is written only for protocol version 11 and above.
						if (protocolVersion >= 11) {
							dataStream.writeString(deviceInfo.deviceInfo.model);
						}
						
						dataStream.writeInt(deviceInfo.deviceInfo.flushTime);
						dataStream.writeInt(deviceInfo.deviceInfo.decodeTime);
						dataStream.writeInt(deviceInfo.deviceInfo.lineTime);
						dataStream.writeInt(deviceInfo.deviceInfo.fillTime);
						dataStream.writeInt(deviceInfo.deviceInfo.allocTime);
						dataStream.writeInt(deviceInfo.deviceInfo.imageDrawTime);
						
						dataStream.writeLong(deviceInfo.availableMemory);
						dataStream.writeLong(deviceInfo.memoryReserve);
						
						dataStream.writeInt(deviceInfo.loopMillis);
						
						break;
					}
					case 6: {
						NameValuePair[] properties = SystemInfo.getSystemProperties();
						dataStream.writeShort(properties.length);
						
						for (int j = 0; j < properties.length; ++j) {
							dataStream.writeShortString(properties[j].name);
							dataStream.writeShortString(properties[j].value);
						}
						
						break;
					}
					case 7: {
						NameValuePair[] properties = SystemInfo.getMediaProperties();
						dataStream.writeShort(properties.length);
						
						for (int j = 0; j < properties.length; ++j) {
							dataStream.writeShortString(properties[j].name);
							dataStream.writeShortString(properties[j].value);
						}
						
						break;
					}
					case 8: {
						NameValuePair[] properties = SystemInfo.getContentTypes();
						dataStream.writeShort(properties.length);
						
						for (int j = 0; j < properties.length; ++j) {
							dataStream.writeShortString(properties[j].name);
							dataStream.writeShortString(properties[j].value);
						}
						
						break;
					}
					case 9: {
						ImageFormat[] formats = DeviceProbe.detectFormats();
						dataStream.writeShort(formats.length);
						
						for (int j = 0; j < formats.length; ++j) {
							dataStream.writeShortString(formats[j].extension);
							dataStream.writeFlag(formats[j].supported);
						}
						
						break;
					}
					case 12: {
						System.out.println("Sending mBidiAtClient: " + bidiAtClient);
						dataStream.writeFlag(bidiAtClient);

						break;
					}
				}
				
				data[index] = byteStream.toByteArray();
			}
			catch (Throwable error) {
			}
			
			if (data[index] == null) {
				data[index] = new byte[0];
			}
			
			byteStream.reset();
		}
		
		try {
			dataStream.close();
		}
		catch (IOException error) {
			error.printStackTrace();
		}
		try {
			byteStream.close();
		}
		catch (IOException error) {
			error.printStackTrace();
		}
		
		return requestBuilder.buildGetProfileRequest(nextRequestId(), clientKeyId, (short) 0, (short)prefixes.length, prefixes, data);
	}
	
	/**
	 * Besides deleting the stores, drops cached pages and props, device info and the font, profile
	 * and update-stamp state, so the next reconnect probes the device and fetches everything
	 * again.
	 */
	public final void rebuildStorage() {
		try {
			storage.deleteAllStores();
	
			pageCache.clearAll();
			pageCache.clearAppInfos();
			
			screenManager.resetLayout();
			
			lastLanguage = null;
			
			deviceInfo = null;
			fontsLoaded = false;
			profileLoaded = false;
			
			applicationId = 0;
			updatedTimestamp = 0;
		}
		catch (Throwable error) {
			UiManager.showException("Storage error", "Unable to rebuild the RMS.", error);
			UiManager.showMessage(Localizer.getString("STORAGE_ERROR"),
					Localizer.getString("UNABLE_REBUILD_RMS"),
						(byte) 3
					);
		}
	}
	
	public final short sendActions(long major, long minor, Vector actions, boolean startTimer, boolean focused, String message, boolean background) {
		return sendActionsRequest(major, minor, actions, startTimer, focused, message, background);
	}
 
	/**
	 * Sends the cache's free space and all cached entries and resources with the actions. With
	 * startTimer there is no loader; otherwise the loader shows only when focused, with "APPLYING"
	 * for a null, empty or "null" message. The error label is given only when focused, and
	 * background goes into sendRequest's startTimer slot.
	 */
	private short sendActionsRequest(long major, long minor, Vector actions, boolean startTimer, boolean focused, String message, boolean background) {
		int spaceLeft = (int)pageCache.freeSpace();
		byte[] payload = requestBuilder.buildDoActionsRequest(nextRequestId(), 
														  clientKeyId, 
														  (short) 0, 
														  spaceLeft, 
														  major,
														  minor,
														  actions,
														  pageCache.getEntries(),
														  pageCache.getResources()
														 );

		if (!startTimer && !focused) {
			screenManager.clearPending();
		}
		
		short requestId;
		
		if (startTimer) {
			requestId = sendRequest(null, (focused? "Send actions": null), payload, background);
		}
		else {
			requestId = sendRequest(((focused)? 
				    				 ((message == null || message.length() <= 0 || message.equals("null")) ? Localizer.getString("APPLYING") : message)
				    				 : null
					   				),
								    (focused? "Send actions": null), 
								    payload,
								    background
									);
		}
		
		return requestId;
	}
	
	/**
	 * An open session clears the screen, otherwise the page status is shown; on retry any pending
	 * actions are requested again before the session reconnects.
	 */
	public final void onRequestFinished(final boolean retry) {
		if (sessionManager.isOpen()) { 
			screenManager.resetView();
			screenManager.clearContent();
		}
		else {
			screenManager.showPageStatus(0, sessionManager.getState());
		}
		
		if (retry) {
			if (actionHandler.hasPending()) {
				actionHandler.requestActions(null, false);
			}
		}
		
		sessionManager.reconnect(true);
	}
 
	public final void sendLog(){
		byte[] logData = logger.getData();
		byte[] requestData = requestBuilder.buildSendLogRequest(nextRequestId(), clientKeyId, (short) 0, logData);
		
		sendRequest(Localizer.getString("SENDING_LOG"), "Send Log", requestData, true);
	}
         
	public final void flushLog() {
		logger.reset();
	}
	
	/**
	 * Children are reset for every page, but only a dirty page becomes currentPage.
	 */
	public final void markPageForSaving(Stage page) {
		page.resetChildren();
		
		if (page.dirty) {
			currentPage.set(page.mapX, page.id);
		}
	}
	
	public static void removePage(Stage page) {
		System.out.println("page (" + page.mapX + ", " + page.id +  ") removed.");
		page.finishChildren();
	}
	
	/**
	 * Button 3 starts the update, and a mandatory update exits when the opener reports action 0.
	 * Button 4 stores the version as declined so an optional update is not offered again. Any
	 * other answer exits.
	 */
	private synchronized void showClientUpdateDialog(final boolean isVersionMandatory, String newVersion) {
		String message;
		if (isVersionMandatory) {
			message = Localizer.formatString("CLIENT_UPDATE_MANDATORY_MSG", new Object[] {appName});
		}
		else {
			message = Localizer.formatString("CLIENT_UPDATE_OPTIONAL_MSG", new Object[] {appName});
		}
		
		byte button = Dialog.ask(Localizer.getString("CLIENT_UPDATE"),
					message,
					(byte) 3,
					isVersionMandatory? (byte) 6: (byte) 4
					);
		
		if (button == 3) {
			runClientUpdate(new ActionListener() {
				private final boolean forced = isVersionMandatory;
				
				public final void handleAction(byte action) {
					if (forced && action == 0) {
						Client.Exit();
					}
				}
			});
		}
		else if (button == 4) {
			storage.addDataString(newVersion);
		}
		else {
			Client.Exit();
		}
	}
	
	/**
	 * Two-step login path: profile and fonts requests are queued without flushing, then the page
	 * request for currentPage sends them with its flush.
	 */
	private void requestProfileAndFonts() {
		if (profileRequired) {
			sendRequest(Localizer.getString("GET_PROFILE"), "Get profile", buildDeviceInfoPayload(), false);
		}

		if (!fontsLoaded) {
			byte[] request = requestBuilder.buildGetFontsRequest(nextRequestId(), false, (short) 0);							
			sendRequest(Localizer.getString("GET_PROFILE"), "Get fonts", request, false);
		}
		
		requestPage(currentPage.major, currentPage.minor);
	}
	
	/**
	 * A stored version that differs from the running one wipes the data stores, stored pages and
	 * stored props before the new version is written; a first run just writes the version.
	 */
	private RmsStore openStorage() throws Throwable {
		RmsStore store = new RmsStore(pageSavingEnabled2, expiredMinutes * 60 * 1000);
		
		String storedVersion = null;
		if ((storedVersion = store.getClientName()) != null) {
			if (!storedVersion.equals(clientVersion)) {
				String text = "The client has been updated from " + storedVersion + " to " + clientVersion 
							+ '\n' + "Deleting old RMS content tables";
				
				System.out.println(text);
				UiManager.logInfo(text);
				
				RmsStore.deleteDataStores();
				store.clearStoredPages();
				store.clearDataItem();
								
				logger.log((byte) 3, (short) 3, "from " + storedVersion + " to " + clientVersion);
				
				storedVersion = null;
			}
		}

		if (storedVersion == null) {
			store.setClientName(clientVersion);
		}
		
		return store;
	}
	
	/**
	 * Returns the same stored flag that isClientExpired raises.
	 */
	public final boolean hasSavedPages() throws Throwable {
		return storage.getClientFlag();
	}
	
	/**
	 * A probe result is shown, stored and followed by reconnect(false); a null result only shows
	 * an error dialog.
	 */
	public final void setDeviceInfo(ItemRecord item) {
		deviceInfo = item;
		
		screenManager.progressPanel.popText(true);
		if (deviceInfo != null) {
			UiManager.showDeviceInfo(deviceInfo);
			
			storage.saveDataEntry(item);
			
			reconnect(false);
		}
		else {
			Dialog.create(Localizer.getString("CLIENT_TESTING_ERROR"),
						  Localizer.getString("UNABLE_TO_QUERY_DEVICE"),
						  (byte) 3);
		}
	}
	
	/**
	 * An opener that returns false exits. A missing update URL only shows a notice.
	 */
	public final void runClientUpdate(ActionListener clientSpecificListener) {
		if (clientUpdateUrl != null && clientUpdateUrl.length() > 0) {
			try {
				if (!screenManager.openUrl(clientUpdateUrl, clientSpecificListener)) {
					Client.Exit();
				}
			}
			catch (ConnectionNotFoundException error) {
				// The update cannot start: the user is told, and a mandatory one ends the client.
				Dialog.showResult(Localizer.getString("URL_ERROR"), Localizer.getString("UNABLE_TO_HANDLE_URL"), (byte) 3);
				clientSpecificListener.handleAction((byte) 0);
			}
		}
		else {
			Dialog.showResult(Localizer.getString("CLIENT_UPDATE"),
					Localizer.getString("NO_CLIENT_UPADTE_MSG"),
					(byte) 1);
		}
	}
	
	/**
	 * Builds the fallback props under app id 0. Under the legacy protocol a colour set is picked
	 * by substrings of the lower-cased MIDlet name; otherwise each colour comes from a
	 * Client-Default* hex property, defaulting to the base palette. fillDefaults runs last in both
	 * cases.
	 */
	private ThemeProperties buildDefaultAppProps() {
		ThemeProperties appProps = new ThemeProperties(0L);
		
		appProps.name = midletName;
		appProps.locale = Client.getAppLocale();
		
		String clientName = midletName.toLowerCase();
		
		appProps.textColor = -1;
		appProps.textShadowColor = -16777216;
		appProps.rolloverTextColor = -5636096;
		appProps.bgUpperColor = -10655569;
		appProps.bgLowerColor = -15066526;
		appProps.boarderColor = -16777216;
		appProps.itemFocusColor = -13004289;
		appProps.foreColor = -16748544;
		appProps.backColor = -3342388;
		
		if (legacyProtocol) {
			if (clientName.indexOf("zap") != -1) {
				appProps.textColor = -1;
				appProps.textShadowColor = -12303292;
				appProps.rolloverTextColor = -5636096;
				appProps.bgUpperColor = -11753488;
				appProps.bgLowerColor = -15977547;
				appProps.boarderColor = -15117950;
				appProps.itemFocusColor = -16777046;
				appProps.foreColor = -16748544;
				appProps.backColor = -3342388;
				
				appProps.tooltipPropExist = true;
				appProps.tooltipHasShade = true;
				appProps.tooltipBgUpperColor = -1530007;
				appProps.tooltipBgLowerColor = -2921976;
				appProps.tooltipBoarderColor = -15117950;
				appProps.tooltipTextColor = -1;
				appProps.tooltipRolloverTextColor = -13400626;
				
				Tooltip.textShadowColor = -16777216;
				
				appProps.menuPropExist = true;
				appProps.menuBgUpperColor = -11753488;
				appProps.menuBgLowerColor = -13283841;
				appProps.menuBoarderColor = -16777216;
				appProps.menuFocusItemColor = -12565761;
				appProps.menuTextColor = -1;
				
				Tooltip.fontColor = -1;
				Tooltip.itemColor = -12303292;
			}
			else if (clientName.indexOf("cupid") != -1) {
				appProps.textColor = -1;
				appProps.textShadowColor = -16777216;
				appProps.rolloverTextColor = -5636096;
				appProps.bgUpperColor = -3528919;
				appProps.bgLowerColor = -12648447;
				appProps.boarderColor = -1160371;
				appProps.itemFocusColor = -1426128896;
				appProps.foreColor = -2286546;
				appProps.backColor = -11055;
			}
			else if (clientName.indexOf("discount") != -1) {
				appProps.textColor = -1;
				appProps.textShadowColor = -16777216;
				appProps.rolloverTextColor = -16733696;
				appProps.bgUpperColor = -12744686;
				appProps.bgLowerColor = -14662647;
				appProps.boarderColor = -12744686;
				appProps.itemFocusColor = 1996553984;
				appProps.foreColor = -16748544;
				appProps.backColor = -3342388;
			}
			else if (clientName.indexOf("directv") != -1) {
				appProps.textColor = -1;
				appProps.textShadowColor = -16777216;
				appProps.rolloverTextColor = -5636096;
				appProps.bgUpperColor = -13405503;
				appProps.bgLowerColor = -16767395;
				appProps.boarderColor = -13405503;
				appProps.itemFocusColor = -13004289;
				appProps.foreColor = -16748544;
				appProps.backColor = -3342388;
			}
			else {
				appProps.textColor = -1;
				appProps.textShadowColor = -16777216;
				appProps.rolloverTextColor = -5636096;
				appProps.bgUpperColor = -10655569;
				appProps.bgLowerColor = -15066526;
				appProps.boarderColor = -16777216;
				appProps.itemFocusColor = -13004289;
				appProps.foreColor = -16748544;
				appProps.backColor = -3342388;
			}
		}
		else {
			appProps.textColor = (int)MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-DefaultTextColor"), -1);
			appProps.textShadowColor = (int)MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-DefaultTextShadowColor"), -16777216);
			appProps.rolloverTextColor = (int)MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-DefaultRolloverTextColor"), -5636096);
			appProps.bgUpperColor = (int)MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-DefaultBGUpperColor"), -10655569);
			appProps.bgLowerColor = (int)MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-DefaultBGLowerColor"), -15066526);
			appProps.boarderColor = (int)MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-DefaultBoarderColor"), -16777216);
			appProps.itemFocusColor = (int)MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-DefaultItemFocusColor"), -13004289);
			
			appProps.foreColor = (int)MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-DefaultForeColor"), -16748544);
			appProps.backColor = (int)MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-DefaultBackColor"), -3342388);
		}
		
		appProps.fillDefaults();
		
		return appProps;
	}
	/**
	 * Does nothing without page saving. A stored page is cached and sets applicationId;
	 * preferSaved also makes it currentPage.
	 */
	private Stage loadMainPage(boolean preferSaved) {
		Stage page = null;
		if (pageSavingEnabled2)
		{
			if ((page = storage.getKey()) != null) {
				if (preferSaved) {
					currentPage.set(page.mapX, page.id);
				}

				applicationId = page.mapX;
				
				pageCache.addEntry(page);
			}
		}
		
		return page;
	}
	
	/**
	 * Writes on a new thread, so the fonts handler returns without waiting for the store; with
	 * page saving off nothing is written.
	 */
	private void saveFontsAsync(final byte[] data) {
		if (pageSavingEnabled2) {
			new Thread(new Runnable() {
				private final byte[] payload = data;
				private final PageClient owner = PageClient.this;
				
				public final void run() {
					PageClient.getStorage(owner).saveFonts(payload);
				}
			}).start();
		}
	}

	/**
	 * These static accessors give the anonymous listener and timer classes access to private
	 * state.
	 */
	public static UiManager getScreenManager(PageClient client) {
		return client.screenManager;
	}
	public static Timer getSessionTimer(PageClient client) {
		return client.sessionTimer;
	} 
	public static long getLastActivityTime(PageClient client) {
		return client.lastActivityTime;
	}
	public static long setLastActivityTime(PageClient client, long timestamp) {
		client.lastActivityTime = timestamp;
		
		return timestamp;
	}
	public static long getClientKeyId(PageClient client) {
		return client.clientKeyId;
	}
	
	public static HttpSession getSessionManager(PageClient client) {
		return client.sessionManager;
	}
	
	public static void showSessionExpiredFor(PageClient client) {
		client.showSessionExpired();
	}
	
	public static RmsStore getStorage(PageClient client) {
		return client.storage;
	}
}
