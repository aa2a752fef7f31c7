/*
 * Shows a live camera preview on a canvas through the mobile media API and turns a Capture command
 * into a snapshot delivered to a CaptureListener. The constructor adds Capture and Cancel commands
 * and starts the player at once, so construction throws on a device where no capture locator
 * works. show() remembers the screen it replaces before putting the canvas on a Display, and
 * dismiss() stops the player and returns to that screen or calls Client.Exit. Capture starts a
 * worker thread running run(), which asks the VideoControl for a snapshot with progressively
 * simpler parameters and reports the bytes or the error to the listener.
 */
package unnamed;

import com.velteto.client.Client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CaptureCanvas extends Canvas implements CommandListener, Runnable
{
    private SnapshotCamera owner;
    private Display display;
    private Displayable previous;
    private Command captureCommand, cancelCommand;

    public Player player;
    public VideoControl videoControl;
    public Thread worker;
    public CaptureListener listener;
    /**
     * Static, so the locator found by the first instance is reused by every later one; it stays
     * null until a player has been created successfully.
     */
    private static String playerLocator = null;
    
    public CaptureCanvas(SnapshotCamera owner, CaptureListener listener) throws Throwable
    {
        setFullScreenMode(false);

        this.listener = listener;
        this.owner = owner;
            
        captureCommand = new Command("Capture", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            
        addCommand(captureCommand);
        addCommand(cancelCommand);
            
        setCommandListener(this);
            
        // The player is started after the commands are added, and any failure to create, realize
        // or start it propagates out of the constructor.
        startPlayer();
    }
    
    public final void paint(Graphics g)
    {
        // Fills the canvas with black and restores the caller's color; the preview itself is drawn
        // by the VideoControl in direct video mode, not by this method.
        int color = g.getColor();
            
        g.setColor(0xFF000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(color);
    }
    
    public final void show(Display display)
    {
        this.display = display;
        // Recorded so dismiss() can return to it; it may be null when nothing was shown before.
        this.previous = this.display.getCurrent();
        this.display.setCurrent(this);
    }
    
    public final void dismiss()
    {
        // The player is released before the screen changes. show() must have run first, since
        // display is read here.
        stopPlayer();
        if (previous != null)
        {
            display.setCurrent(previous);
        }
        else
        {
            // With no earlier screen to return to, closing the canvas ends the client.
            Client.Exit();
        }
    }
    
    public final void commandAction(Command command, Displayable source)
    {
        if (command.equals(captureCommand))
        {
            startCapture();
        }
        else if (command.equals(cancelCommand))
        {
            // Cancel only notifies the listener; it neither stops the player nor changes the
            // screen.
            if (listener != null)
            {
                listener.onCancel();
            }
        }
    }
    
    private void startPlayer() throws Throwable
    {
        // Any earlier player is released first so the canvas never holds two at once.
        stopPlayer();
            
        try
        {
            // Cache the detected locator for the players created later
            if (playerLocator == null)
            {
                try
                {
                    // The image capture locator is tried first; its failure is swallowed so the
                    // video locator can be tried next.
                    player = Manager.createPlayer("capture://image");
                    
                    // If it worked, set this as the player locator
                    playerLocator = "capture://image";
                }
                catch (Throwable ex)
                {
                }

                // Create the player with VIDEO_CAPTURE 
                if (player == null)
                {                    
                    // If this also throws, playerLocator stays null, the outer catch cleans up and
                    // rethrows, and the next instance probes both locators again.
                    player = Manager.createPlayer("capture://video");

                    // If it worked, set this as the player locator
                    playerLocator = "capture://video";
                }
            }
            // The locator is known, so simply create the player with it
            else
            {
                player = Manager.createPlayer(playerLocator);
            }

            // The player must be realized before getControl can return its VideoControl.
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");
            // Without a VideoControl the preview player still starts, but startCapture() does
            // nothing because it checks this field.
            if (videoControl != null)
            {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                videoControl.setDisplayFullScreen(true);
                videoControl.setVisible(true);
            }
            player.start();
        }
        catch (Throwable ex)
        {
            // Releases a half set up player before the exception leaves startPlayer().
            stopPlayer();
            throw ex;
        }
    }
    
    private void stopPlayer()
    {
        if (player != null)
        {
            try
            {
                // A MediaException from stop() is ignored so deallocate() and close() still run;
                // clearing videoControl afterwards disables further captures.
                player.stop();
            }
            catch (MediaException ex)
            {
            }
                
            player.deallocate();
            player.close();
            player = null;
            videoControl = null;
        }
    }
    
    private void startCapture()
    {
        if (videoControl != null)
        {
            // A non-null worker means a snapshot is in progress, so a second Capture command
            // during it is ignored.
            if (worker == null)
            {
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    /**
     * Runs on the worker thread. The request falls back in three steps: with encoding "jpeg" and a
     * 320 by 240 size it first asks for "encoding=jpeg&width=320&height=240", then for
     * "encoding=jpeg" alone, then for the platform default through getSnapshot(null).
     */
    public final void run()
    {
        byte[] jpegData = null;
        byte encodingId;
        
        if (videoControl != null)
        {
            try
            {
                int width = SnapshotCamera.getSnapshotWidth();
                int height = SnapshotCamera.getSnapshotHeight();
                
                String encoding = owner.encoding;
                encodingId = owner.encodingId;
                
                try
                {
                    jpegData = videoControl.getSnapshot(
                        "encoding=" + encoding + "&" + 
                        "width=" + width + "&" + 
                        "height=" + height
                    );
                }
                catch (MediaException ex2)
                {
                    try
                    {
                        jpegData = videoControl.getSnapshot("encoding=" + encoding);
                    }
                    catch (MediaException ex3)
                    {
                        jpegData = videoControl.getSnapshot(null);
                        
                        // The default snapshot format is not known here, so the listener receives
                        // a null encoding and id 0 instead of the owner's values.
                        encoding = null;
                        encodingId = 0;
                    }
                }
                
                if (listener != null)
                {
                    listener.onSnapshot(encodingId, encoding, jpegData);
                }
            }
            catch (Throwable cause)
            {
                // Any failure, including a failed default snapshot, reaches the listener through
                // onError instead of onSnapshot.
                if (listener != null)
                {
                    listener.onError(cause);
                }
            }
        }
        // Cleared after the listener returns so the next Capture command can start a new worker.
        worker = null;
    }
}
