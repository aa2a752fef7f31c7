// Device stand-in for MMAPI (JSR-135) players, which MicroEmulator lacks for locators: the
// player states (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED), their transitions and the
// events they post to the listeners. The camera and URL players below build on it.
package stubs.device;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class StandInPlayer implements Player {
    private int state = UNREALIZED;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();

    /** The work of realize(), e.g. fetching the media; the player stays UNREALIZED when it throws. */
    protected void doRealize() throws MediaException {
    }

    /** Called with the player just STARTED. */
    protected void doStart() {
    }

    /** Called before the player leaves STARTED. */
    protected void doStop() {
    }

    /** The control's name as getControl takes it, e.g. "VideoControl"; this player is the control. */
    protected abstract String controlName();

    public synchronized int getState() {
        return state;
    }

    public void realize() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state != UNREALIZED) {
                return;
            }
        }
        doRealize();
        synchronized (this) {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }
    }

    public void prefetch() throws MediaException {
        realize();
        synchronized (this) {
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }
    }

    public void start() throws MediaException {
        prefetch();
        synchronized (this) {
            if (state != PREFETCHED) {
                return;
            }
            state = STARTED;
            doStart();
        }
        post(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            doStop();
            state = PREFETCHED;
        }
        post(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    /** Called by a subclass when its media ran out while STARTED. */
    protected void endOfMedia() {
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            state = PREFETCHED;
        }
        post(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
            // stop() of a stand-in fails only when closed, which checkOpen reports below
        }
        synchronized (this) {
            checkOpen();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            if (state == STARTED) {
                doStop();
            }
            state = CLOSED;
        }
        post(PlayerListener.CLOSED, null);
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("media time cannot be set");
    }

    public String getContentType() {
        return null;
    }

    /** The stand-ins play their media once, whatever the count. */
    public synchronized void setLoopCount(int count) {
        if (count == 0 || state == STARTED) {
            throw new IllegalArgumentException("loop count " + count);
        }
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[]{(Control) this};
    }

    public Control getControl(String type) {
        if (type.equals(controlName()) || type.equals("javax.microedition.media.control." + controlName())) {
            return (Control) this;
        }
        return null;
    }

    /** Tells the listeners, in order, on the caller's thread, outside the player's lock. */
    protected void post(String event, Object data) {
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++) {
            ((PlayerListener) targets[i]).playerUpdate(this, event, data);
        }
    }

    protected synchronized void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }
}
