/*
 * Shows a start-up stage: a background colour from app properties, the shared logo centred, and a
 * status text panel near the bottom. Status texts form a stack: pushText records and shows a new
 * text, and popText drops the top one and shows the one beneath. The constructor pushes an empty
 * string as the bottom entry, which popText always keeps. layoutPanels recomputes panel bounds
 * from the stage size at construction and on every updateSize. The logo lives in UiManager, so it
 * is loaded once and dropped by releaseLogo.
 */
package unnamed;

import com.velteto.client.Client;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Stage {
    public BaseItem splashPanel;
    public Vector textStack;
    public BaseItem versionPanel;

    public SplashScreen() {
        loadLogo();
        this.textStack = new Vector(4);
        this.splashPanel = new BaseItem(this);
        this.splashPanel.textStyle.kind = 2;
        this.splashPanel.textStyle.target.fontSize = -1;
        this.splashPanel.textStyle.target.glyphSet = 1;
        this.splashPanel.padding = 0;
        // A text wider than the screen wraps after a space onto a second line above the bottom one.
        this.splashPanel.multiline = true;
        this.splashPanel.wrapMode = 2;
        this.splashPanel.verticalAlign = 1;
        int bgColor = (int) MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-SplashBgColor"), -1);
        // Both background colour fields take the same value.
        this.lowerColor = bgColor;
        this.backgroundColor = bgColor;
        this.splashPanel.textStyle.target.textColor = (int) MiscUtils.parseHexColor(Client.getInstance().getAppProperty("Client-SplashTextColor"), -16777216);
        // Layout must follow panel creation, since layoutPanels skips a null panel.
        layoutPanels();
        // This empty entry is the stack bottom that popText never removes.
        pushText("", false);
        addChild(this.splashPanel);
        setVersionText(Localizer.getString("VERSION_LABEL"), false);
    }

    public final void pushText(String text, boolean animate) {
        this.textStack.addElement(text);
        this.splashPanel.text = text;
        this.splashPanel.disposeAll();
        // The panel is activated only when animate is set and the stage is not ready yet.
        if (animate && !isReady()) {
            this.splashPanel.setActive(true);
        }
    }

    public final void popText(boolean animate) {
        // A size above 1 protects the bottom entry: for a stack "", "Loading" a pop leaves "" and
        // shows it, and a further pop does nothing.
        if (this.textStack.size() > 1) {
            this.textStack.removeElementAt(this.textStack.size() - 1);
            String result = (String) this.textStack.lastElement();
            this.splashPanel.text = result;
            this.splashPanel.disposeAll();
            if (animate && !isReady()) {
                this.splashPanel.setActive(true);
            }
        }
    }

    @Override // unnamed.Stage
    public final void updateSize() {
        super.updateSize();
        // Runs after super.updateSize so the panels use the new stage bounds.
        layoutPanels();
    }

    /** The background, then the logo in the middle. */
    public final void paint(Graphics g, int w, int h) {
        super.paint(g, w, h);
        // Drawn after super.paint so the logo sits over the background.
        GraphicsUtils.drawImageSafe(g, UiManager.getInstance().logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void loadLogo() {
        if (UiManager.getInstance().logo == null) {
            // The logo is loaded only while none is held; after releaseLogo the next call loads it
            // again.
            UiManager.getInstance().logo = ImageCache.load("/velteto_logo.gif", false);
        }
    }

    public final void releaseLogo() {
        UiManager.getInstance().logo = null;
    }

    private void layoutPanels() {
        if (this.splashPanel != null) {
            // Two lines high: for example a 240x320 stage with line height 12 gives a 236-wide
            // panel at x=2, y=276.
            this.splashPanel.bounds.size.maxX = this.bounds.size.maxX - 4;
            this.splashPanel.bounds.size.maxY = 2 * FontRegistry.getInstance().getLineHeight(this.splashPanel.textStyle.target);
            this.splashPanel.bounds.position.col = 2;
            this.splashPanel.bounds.position.row = (this.bounds.size.maxY - this.splashPanel.bounds.size.maxY) - 20;
        }
        if (this.versionPanel != null) {
            // One line high in the status panel's style, with a 9-px margin on each side: a
            // 240x320 stage gives a 222-wide panel at x=9, y=231.
            this.versionPanel.bounds.size.maxY = FontRegistry.getInstance().getLineHeight(this.splashPanel.textStyle.target);
            this.versionPanel.bounds.position.col = 9;
            this.versionPanel.bounds.position.row = this.bounds.size.maxY - 89;
            this.versionPanel.bounds.size.maxX = this.bounds.size.maxX - (this.versionPanel.bounds.position.col * 2);
        }
    }

    private void setVersionText(String text, boolean animate) {
        // Nothing happens while no version panel is set.
        if (this.versionPanel != null) {
            this.versionPanel.text = text;
            this.versionPanel.disposeAll();
            if (animate && !isReady()) {
                this.splashPanel.setActive(true);
            }
        }
    }
}
