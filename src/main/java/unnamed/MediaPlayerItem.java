/*
 * Container component that owns a MediaPlayerController and acts as its listener. The navigation
 * key starts or rewinds playback, and finishing the children resets the player. Loading reads
 * media settings from the same stream through ActionHandler. Player progress callbacks write
 * localized status text into a separate component found by id, and each state callback shows a
 * modal error tooltip carrying a numeric code.
 */
package unnamed;

import java.io.IOException;

public final class MediaPlayerItem extends ComponentContainer {

    /**
     * Id of the BaseItem that shows the status text; 0 turns status updates off.
     */
    public long statusComponentId;
    public MediaPlayerController player;
    /**
     * When set, the play key on a playing player rewinds it; when clear, the key is consumed with
     * no effect.
     */
    public boolean pausable;

    public MediaPlayerItem(Component parent) {
        super(parent, false);
        player = new MediaPlayerController();
        player.listener = this;
        player.looping = false;
    }

    /**
     * Type code 14 identifies this component kind.
     */
    public final short getComponentType() { 
        return 14; 
    }

    public final void finishChildren() {
        super.finishChildren();
        // Reset after the container's own finish, so a finished item leaves no player running.
        player.reset();
    }

    public final boolean handleNavigation(byte type, byte key) {
        boolean handled = false;

        // Key 5 of type 0 starts an idle player and, with pausable set, rewinds a playing
        // one; anything else goes to the superclass.
        if (type == 0 && key == 5) {
            if (player.isPlaying()) {
                if (pausable) {
                    player.rewind();
                }
            }
            else {
                player.startAsync();
            }

            handled = true;
        }

        if (!handled) {
            handled = super.handleNavigation(type, key);
        }

        return handled;
    }

    public final boolean loadFromStream(SizedDataReader sizedDataReader) throws IOException {
        // The superclass reads the shared data first; the media fields that follow are read from
        // the same stream after ActionHandler.reset. The result reflects only the superclass read.
        boolean hasNext = super.loadFromStream(sizedDataReader);
        ActionHandler.reset();
        ActionHandler.readMedia(this, sizedDataReader);
        return hasNext;
    }

    public final void writeState(PrefixedDataWriter writer) throws IOException {
        super.writeState(writer);
        DataWriter.getInstance().notImplementedYet();
    }

    public final void onConnecting() {
        System.out.println("Connecting media...");
        setStatusText(Localizer.getString("MEDIAL_STATUS_CONNECTING"));
    }

    public final void onRealizing() {
        System.out.println("Realizing media...");
        setStatusText(Localizer.getString("MEDIAL_STATUS_REALIZING"));
    }

    public final void onPrefetching() {
        System.out.println("Prefetching media...");
        setStatusText(Localizer.getString("MEDIAL_STATUS_PREFETCHING"));
    }

    public final void onPlaying() {
        System.out.println("Playing media...");
        setStatusText(Localizer.getString("MEDIAL_STATUS_PLAYING"));
    }

    public final void onStopped() {
        System.out.println("Media stoped.");
        setStatusText(Localizer.getString("MEDIAL_STATUS_STOPED"));
    }

    public final void onFinished() {
        System.out.println("Media finised.");
        setStatusText(Localizer.getString("MEDIAL_STATUS_FINISHED"));
    }

    /**
     * Each setState callback clears the status text and shows the error tooltip with its own code,
     * 1 for idle up to 6 for closed, so even the playing and paused callbacks open it.
     */
    public final void setStateIdle() {
        showPlayerError(1);
    }

    public final void setStateBuffering() {
        showPlayerError(2);
    }

    public final void setStatePlaying() {
        showPlayerError(3);
    }

    public final void setStatePaused() {
        showPlayerError(4);
    }

    public final void setStateStopped() {
        showPlayerError(5);
    }

    public final void setStateClosed() {
        showPlayerError(6);
    }

    /**
     * Looks the component up through UiManager, sets its text, rebuilds its layout with disposeAll
     * and invalidates it to repaint. A missing component or one of another type is only logged;
     * any other Throwable is printed.
     */
    private void setStatusText( String text) {
        if (statusComponentId == 0L) {
            return;
        }

        try {
            // The component must be a BaseItem; another type is only logged.
            BaseItem item = (BaseItem)UiManager.getInstance().findChildById(statusComponentId);

            if (item != null) {
                item.text = text;
                item.disposeAll();
                item.invalidate(true);
            } else {
                System.out.println("Medai status component id " + statusComponentId + " wasn't founs!");
            }

        } catch (ClassCastException cce) {
            System.out.println("Media status component id " + statusComponentId + " is not a text component!");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The code is appended to the localized message. Example: code 3 gives that message followed
     * by "3".
     */
    private void showPlayerError(int code) {
        setStatusText("");
        System.out.println("Media player error: " + code);
        String title = Localizer.getString("MEDIA_ERROR");
        String text = Localizer.getString("UNABLE_TO_PLAY_THE_MEDIA") + code;
        Tooltip.showModal(this, (byte) 2, text, title, (byte) 3, Localizer.getString("OK"), null);
    }
}
