// Device stand-in for an MMAPI player of an http(s) URL, which MicroEmulator's Manager does not
// create. realize() fetches the URL; start() plays silently for the media's length, read from the
// content where javax.sound can read it (wav, au, aiff, midi), else for the setting
// media.duration (milliseconds, default 3000); then END_OF_MEDIA. Its control is VolumeControl.
package stubs.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class UrlPlayer extends StandInPlayer implements VolumeControl, Runnable {
    private final String locator;
    private String contentType;
    private long duration = TIME_UNKNOWN;
    /** Media time in microseconds at startedAt (wall clock, ms) or while not started. */
    private long mediaTime;
    private long startedAt;
    private Thread clock;
    private int level = 100;
    private boolean muted;

    public UrlPlayer(String locator) {
        this.locator = locator;
    }

    protected String controlName() {
        return "VolumeControl";
    }

    protected void doRealize() throws MediaException {
        byte[] media;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(locator).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new MediaException("HTTP " + connection.getResponseCode() + " for " + locator);
            }
            contentType = connection.getContentType();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            media = out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        synchronized (this) {
            duration = lengthOf(media);
        }
        post(PlayerListener.DURATION_UPDATED, new Long(duration));
    }

    private static long lengthOf(byte[] media) {
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(media));
            if (audio.getFrameLength() > 0 && audio.getFormat().getFrameRate() > 0) {
                return (long) (audio.getFrameLength() * 1000000.0 / audio.getFormat().getFrameRate());
            }
        } catch (Exception e) {
            // not sampled audio
        }
        try {
            return MidiSystem.getSequence(new ByteArrayInputStream(media)).getMicrosecondLength();
        } catch (Exception e) {
            // not midi either
        }
        return Long.parseLong(System.getProperty("media.duration", "3000")) * 1000L;
    }

    public String getContentType() {
        // Before realize this stub gives the content type as null and never checks the player's
        // state, unlike MMAPI, which throws IllegalStateException when the player is UNREALIZED or
        // CLOSED.
        return contentType;
    }

    public synchronized long getDuration() {
        return duration;
    }

    public synchronized long getMediaTime() {
        if (getState() == STARTED) {
            return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000L);
        }
        return mediaTime;
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        if (getState() < REALIZED) {
            throw new IllegalStateException("player not realized");
        }
        mediaTime = Math.max(0L, Math.min(duration, now));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return mediaTime;
    }

    protected void doStart() {
        if (mediaTime >= duration) {
            mediaTime = 0L;
        }
        startedAt = System.currentTimeMillis();
        clock = new Thread(this, "UrlPlayer " + locator);
        clock.setDaemon(true);
        clock.start();
    }

    protected void doStop() {
        mediaTime = getMediaTime();
        clock = null;
        notifyAll();
    }

    /** Waits out the rest of the media, unless stopped or moved, then ends it. */
    public void run() {
        Thread self = Thread.currentThread();
        synchronized (this) {
            long left;
            while (clock == self && (left = (duration - getMediaTime()) / 1000L) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (clock != self) {
                return;
            }
            mediaTime = duration;
            clock = null;
        }
        endOfMedia();
    }

    public int setLevel(int level) {
        int old;
        synchronized (this) {
            old = this.level;
            this.level = Math.max(0, Math.min(100, level));
        }
        if (old != this.level) {
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return this.level;
    }

    public synchronized int getLevel() {
        // This stub returns -1 while muted, unlike MMAPI's VolumeControl, where muting leaves the
        // level that getLevel returns unchanged.
        return muted ? -1 : level;
    }

    public void setMute(boolean mute) {
        synchronized (this) {
            if (muted == mute) {
                return;
            }
            muted = mute;
        }
        post(PlayerListener.VOLUME_CHANGED, this);
    }

    public synchronized boolean isMuted() {
        return muted;
    }
}
