/*
 * Holds four browser display options as public fields and renders them as newline-separated "name:
 * value" lines for logging.
 */
package unnamed;

public final class BrowserSettings {

	public boolean actAsWebBrowser;

	public boolean shrinkToScreen;

	public boolean largeModeEnabled;

	public Rect largeModeRegion;

	public final String toString() {
		String string = "";
		string = string + "ActAsWebBrowser: " + this.actAsWebBrowser + "\n";
		string += "ShrinkToScreen: " + this.shrinkToScreen + "\n";
		string += "LargeModeEnabled: " + this.largeModeEnabled + "\n";
		string += "LargeModeRegion: " + this.largeModeRegion + "\n";
		return string;
	}

}
