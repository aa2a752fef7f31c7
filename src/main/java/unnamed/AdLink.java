/*
 * Represents a selectable link that opens a page, opens a URL or is replaced by an ad. Selecting
 * it (category 0, key 5) dispatches on actionType, and other events go to BaseItem. For ad-capable
 * links, disposeAll parses xml, keeps the original id, URL and type in an AdHolder and asks the
 * loader for an ad. applyAd then overwrites the link with the ad's data, and onDetach restores the
 * saved values. The pendingAd flag decides whether a late onAdReady may still apply an ad.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public class AdLink extends BaseItem implements ActionListener {
    
    public Style style;
    public byte actionType;
    public long targetId;
    public long componentId;
    public String url;
    /**
     * Non-null only after disposeAll found an ad subtype; onDetach restores only when it is set.
     */
    private AdHolder adHolder;
    /**
     * True from disposeAll until onDetach.
     */
    private boolean pendingAd;
    /** Set while a select with no action is being handled. */
    public boolean busy;
    /** 1: the link may carry an ad described by xml; 3: it does. */
    public byte adMode;
    public String xml;
    /** The ad's image, while an ad replaces the link. */
    public ImageState adState = new ImageState();
    
    public AdLink(Component parent) {
        super(parent);
        style = Style.createSolid();
    }
    
    // 0: no target, 1: page target, 2: URL target
    public static byte getLinkType(String target) {
        // The text is trimmed and lower-cased first, so "  Page:12" gives 1. Any other non-null
        // string, even an empty one, gives 2.
        byte result = 0;
        if (target != null) {
            target = target.trim();
            target = target.toLowerCase();
            if (target.startsWith("page:")) {
                result = 1;
            } else {
                result = 2;
            }
        }
        return result;
    }
    
    /**
     * The prefix is cut at the first colon of the untrimmed text. For example, "page:12,34" passes
     * "12,34" to MiscUtils.split. "page:" has nothing after the colon and gives null, as does any
     * non-page target.
     */
    public static String[] splitPageTarget(String target) {
        String result[] = null;
        
        if (getLinkType(target) == 1) {
            // skip prefix indicating page type
            int index = target.indexOf(':') + 1;
            if (index > 0 && index < target.length()) {
                result = MiscUtils.split(target.substring(index), ',', false);
            }
        }
        
        return result;
    }
    
    public short getComponentType() {
        return 3;
    }
    
    /**
     * A differing fontSize counts as a change, as paint draws it with targetPage instead.
     */
    public boolean isModified() {
        boolean result = super.isModified();
        if (textStyle.target.fontSize != targetPage) {
            result = true;
        }
        return result;
    }
    
    public void paint(Graphics g, int xPos, int yPos) {
        if (active && targetPage != 0) {
            // The font size is swapped to targetPage only for the base paint and restored right
            // after, so the shared style is left unchanged.
            if (textStyle.target.fontSize != targetPage) {
                int savedPageHeight = textStyle.target.fontSize;
                textStyle.target.fontSize = (short) targetPage;
                super.paint(g, xPos, yPos);
                textStyle.target.fontSize = (short) savedPageHeight;
                GraphicsUtils.drawImageSafe(g, adState.image, xPos / 2, yPos / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
        }
        super.paint(g, xPos, yPos);
        // The ad's banner, centred, in place of the link's text.
        GraphicsUtils.drawImageSafe(g, adState.image, xPos / 2, yPos / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    /**
     * Compared with textStyle.target.fontSize by isModified and paint; 0 turns the override off.
     */
    public int targetPage;
    
    /**
     * actionType 0 leaves command untouched. Type 2 with a URL starting "tel" gets code 14, and
     * every other non-zero type gets 13.
     */
    public final void updateAction() {
        if (actionType != 0) {
            if (actionType == 2) {
                if (url != null && url.startsWith("tel")) {
                    command = createCommand(this.command, (byte) 2, (byte) 14, null);
                    return;
                }
            }
            
            command = createCommand(this.command, (byte) 2, (byte) 13, null);
        }
        
    }
    
    public final boolean handleNavigation(byte category, byte key) {
        boolean handled = false;
        if (category == 0 && key == 5) {
            switch (actionType) {
                // Type 0 only sets busy and leaves handled false, so BaseItem still receives the
                // key. Action types other than 0, 1 and 2 also fall through to BaseItem.
                case 0:
                    busy = true;
                    break;
                case 2: {
                    handled = true;
                    try {
                        boolean redirected = UiManager.getInstance().openUrl(url, this);
                        // The pause dialog appears only when openUrl reports no redirect and the
                        // URL is not one UiManager treats as special.
                        if (!redirected && !UiManager.isSpecialUrl(url)) {
                            showPausingDialog();
                        }
                    } catch (ConnectionNotFoundException ex) {
                        Dialog.showResult(Localizer.getString("URL_ERROR"), Localizer.getString("UNABLE_TO_HANDLE_URL"), (byte) 3);
                    }
                    busy = false;
                    break;
                }
                case 1: {
                    // Navigate to the target page
                    handled = true;
                    UiManager.getInstance().navigate(targetId, componentId, style, false, null);
                    busy = false;
                    break;
                }
            }
        }
        
        if (!handled) {
            handled = super.handleNavigation(category, key);
        }
        return handled;
        
    }
    
    /**
     * Event 0 resets the children; other events are ignored.
     */
    public final void handleAction(byte event) {
        if (event == 0) {
            resetChildren();
        }
    }
    
    private void showPausingDialog() {
        String info = Localizer.getString("PRESS_OK_TO_CONTINUE");
        Dialog.showResult(Localizer.getString("PAUSING"), info, (byte) 1);
        resetChildren();
    }
    
    /**
     * Reads the base item's fields, then the link fields through ActionHandler, and always returns
     * false.
     */
    public final boolean loadFromStream(SizedDataReader reader) throws IOException {
        super.loadFromStream(reader);
        ActionHandler.getInstance();
        ActionHandler.readLink(this, reader);
        return false;
    }
    
    /**
     * After the base state, writes actionType, targetId, componentId, url and xml in that order.
     */
    public final void writeState(PrefixedDataWriter writer) throws IOException {
        super.writeState(writer);
        DataWriter.getInstance();
        DataWriter.writeLink(this, writer);
    }
    
    public void disposeAll() {
        super.disposeAll();
        // Set before any ad work, so an onAdReady arriving before onDetach is applied.
        pendingAd = true;
        // A link in adMode 1 whose SubType typeName contains "adlink" switches to mode 3 and saves
        // its own id, URL and type for onDetach().
        if (adMode == 1) {
            adHolder = null;
            if (!MiscUtils.isEmpty(xml)) {
                String typeName = MiscUtils.getAttribute(xml, "SubType", "typeName");
                if (typeName != null) {
                    typeName = typeName.toLowerCase();
                    if (typeName.indexOf("adlink") != -1) {
                        adMode = 3;
                        // Remember the original link data so it can be restored later
                        adHolder = new AdHolder(this);
                        adHolder.adId = itemId;
                        adHolder.adUrl = url;
                        adHolder.adType = actionType;
                        AdHolder.setAd(adHolder, InneractiveAdsFactory.createAd(xml));
                    }
                }
            }
        }
        
        // A cached loaded ad is shown at once. requestAd is still called every time, and its
        // result only says whether a new download started.
        if (adMode == 3) {
            // Try to set cached ad if our holder has one
            if (AdHolder.getAd(adHolder) != null) {
                if (AdHolder.getAd(adHolder).isLoaded()) {
                    applyAd(AdHolder.getAd(adHolder));
                    System.out.println("Setting existing Ad.");
                }
                if (AdHolder.getAd(adHolder).requestAd(this)) {
                    System.out.println("Downloading new Ad...");
                } else {
                    System.out.println("No need to download new Ad yet.");
                }
            }
        }
    }
    
    public final void onAdReady(InneractiveAdLoader ad) {
        System.out.println("Link.onAdReady()");
        // Ads that arrive after onDetach() has cleared pendingAd are ignored, and so is a loader
        // that holds no ad (the network refused it), so the original link stays.
        if (pendingAd && ad.isLoaded()) {
            applyAd(ad);
            repaintNow();
        }
    }
    
    public void onDetach() {
        super.onDetach();
        pendingAd = false;
        // Puts back the link data saved in disposeAll() when an ad was set up.
        if (adHolder != null) {
            // Marking the image loaded with no image drops the banner, and text again shows the
            // restored id.
            adState.loaded = true;
            adState.image = null;
            itemId = adHolder.adId;
            text = itemId;
            url = adHolder.adUrl;
            actionType = adHolder.adType;
        }
    }
    
    private void applyAd(InneractiveAdLoader ad) {
        itemId = "";
        adState.image = null;
        adState.loaded = false;
        url = "";
        // Type 2 makes a later select open the ad's click URL through handleNavigation.
        actionType = 2;
        
        // Image, description and click URL are each taken only when the matching flag of the
        // loader is true; otherwise they stay null or empty.
        if (ad.isAsync()) {
            adState.image = ad.getImage();
        }
        if (ad.isInterstitial()) {
            itemId = ad.getDescription();
        }
        if (ad.isCacheable()) {
            url = ad.getClickUrl();
        }
        text = itemId;
        // super.disposeAll() avoids re-running this class's ad setup.
        super.disposeAll();
    }
}
