/*
 * Handles the answer to the server URL prompt. Button 10 opens a URL text box filled with the
 * current address; Update wipes storage, applies the new URL, saves it as the client token that
 * init() reads back, and reconnects. Cancel or any other button logs in with the current URL.
 */
package unnamed;

import com.velteto.client.Client;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ServerUrlListener implements EventListener {
	private final PageClient owner;
	
	public ServerUrlListener(PageClient client) {
		owner = client;
	}
	
	public final boolean handleEvent(Dialog dialog, byte buttonIndex) {
		if (buttonIndex == 10) {
			final TextBox box;
			(box = new TextBox("Enter URL:", owner.serverUrl, 1024, TextField.URL)).addCommand(new Command("Update", Command.ITEM, 1));
			box.addCommand(new Command("Cancel", Command.ITEM, 1));
			
			// Kept so the previous screen comes back after either command.
			final Displayable currentDisplay = Client.getCurrentDisplay();
			
			Display.getDisplay(Client.getInstance()).setCurrent(box);
			
			box.setCommandListener(new CommandListener() {
				private final TextBox urlBox = box;
				private final Displayable previous = currentDisplay;
				private final ServerUrlListener outer = ServerUrlListener.this;

				public final void commandAction(Command command, Displayable screen) {
					// Storage is rebuilt before the URL changes, so nothing kept under the old
					// server survives.
					if (command.getLabel().equals("Update")) {
						getOuter(outer).rebuildStorage();
						getOuter(outer).setServerUrl(urlBox.getString());
						PageClient.getStorage(getOuter(outer)).setClientToken(getOuter(outer).serverUrl);
						
						getOuter(outer).reconnect(true);
					}
					else {
						getOuter(outer).login();
					}
					
					// Runs after either command, returning to the screen that was showing before
					// the box.
					Display.getDisplay(Client.getInstance()).setCurrent(previous);
				}
			});
		}
		else {
			owner.login();
		}
		return true;
	}
	
	public static PageClient getOuter(ServerUrlListener listener) {
		return listener.owner;
	}
}
