package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * MediaPlayer abstraction
 */
public final class MediaPlayerController implements PlayerListener {
    /**
     * Output volume.
     */
    public int volume = 50;

    /**
     * Requested Track.
     */
    public TrackState requested = new TrackState();

    /**
     * Current Track.
     */
    private TrackState current = new TrackState();

    /**
     * Player.
     */
    private Player player;

    /**
     * Player listener.
     */
    public MediaPlayerItem listener;

    /**
     * Looping
     */
    public boolean looping;

    /**
     * Prepared.
     */
    private boolean prepared;

    /**
     * Track state.
     */
    public static final class TrackState {
        public byte type = 0;
        public String url = "";

        /**
         * Two states match when type, index and url agree.
         */
        public boolean matches(TrackState other) {
            if (other.type != type)
                return false;
            if (other.index != index)
                return false;
            if (other.url == null ? url != null : !other.url.equals(url)) {
                return false;
            }
            return true;
        }

        public void copyFrom(TrackState other) {
            this.type = other.type;
            this.url = other.url;
            this.index = other.index;
        }

        public int index = 0;
    }

    /**
     * (re)Start playing
     */
    public void startAsync() {
        // Preparation runs off the caller's thread because realize() and prefetch() block.
        // Playback starts only if prepare left a player.
        new Thread(new Runnable() {
            public void run() {
                // One preparation at a time, so a second quick start reuses the first one's
                // player; reset and release stay free for the UI thread meanwhile.
                synchronized (current) {
                    if (tryPrepare(MediaPlayerController.this)) {
                        resumePlayback(MediaPlayerController.this);
                    }
                }
            }
        }).start();
    }

    /**
     * Stop playing
     */
    public void stop() {
        if (isPlaying()) {
            try {
                player.stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rewind to start
     */
    public void rewind() {
        // Only a started or prefetched player is rewound. A started one is stopped before the
        // media time is reset to 0.
        if (isPlaying() || isPrefetched()) {
            if (isPlaying()) {
                stop();
            }
            try {
                player.setMediaTime(0);
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Playing.
     *
     * @return true if playing.
     */
    public boolean isPlaying() {
        return ((player != null) &&
                (player.getState() == Player.STARTED));
    }

    /**
     * Fetched.
     *
     * @return true indicating whether the Player is on the Prefetched
     * state.
     */
    private boolean isPrefetched() {
        return ((player != null) &&
                (player.getState() == Player.PREFETCHED));
    }

    /**
     * Seek to position
     * @param position the position in microseconds
     * @return the actual media time set, or -1 if it could not be set.
     */
    public long seekTo(long position) {
        // -1 when there is no player or the player refuses the new time.
        long change = -1;
        if (player != null) {
            try {
                change = player.setMediaTime(position);
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        return change;
    }

    /**
     * Tell position.
     *
     * @return the current playback position in microseconds,
     * or -1 if there is no player.
     */
    public long getMediaTime() {
        long pos = -1L;
        if (player != null) {
            pos = player.getMediaTime();
        }
        return pos;
    }

    /**
     * Set volume level.
     * @param level the volume level (0-100)
     */
    private void setVolume(int level) {
        if (player != null) {
            VolumeControl control = (VolumeControl)
                player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    /**
     * Preloads the audio/video file.
     */
    private boolean prepare() {
        // An existing player is reused while the current track matches the requested one.
        // Otherwise the old player is released before a new one is created.
        if (player == null || ! current.matches(requested)) {
            reset();

            // Only type 1 creates a player. Any other type leaves player null after reset, so
            // prepare returns false.
            if (requested.type == 1) {
                System.out.println("MediaUrl: " + requested.url);
                if (requested.url != null) {
                /* Create a new Player. The data source is specified
                 * to the manager as a locator string. Manager creates
                 * the player and the player is left in an UNREALIZED
                 * state. */

                    try {
                        if (listener != null) {
                            listener.onConnecting();
                        }
                        // Stays false until prefetch completes; playerUpdate releases on ERROR
                        // only when prepared is true.
                        prepared = false;
                        player = Manager.createPlayer(requested.url);
                        // Registered before realize() so events raised during realization and
                        // prefetch reach playerUpdate.
                        player.addPlayerListener(this);

                        /* Calling realize() transitions the player to the
                         * REALIZED state. */

                        if (listener != null) {
                            listener.onRealizing();
                        }
                        player.realize();

                        /* Set the volume level. Volume levels in JSR-135 are
                         * 0-100. */

                        setVolume(volume);

                        /* Calling prefetch() transitions the player to the
                         * PREFETCHED state. */

                        if (listener != null) {
                            listener.onPrefetching();
                        }
                        player.prefetch();

                        prepared = true; /* Success */
                    } catch (IOException ex) {
                        release();
                        if (listener != null) {
                            listener.setStateIdle();
                        }
                    } catch (MediaException ex) {
                        // The state is read before release() nulls the player. A player still
                        // UNREALIZED reports buffering; one that got further reports playing.
                        int state = Player.UNREALIZED;
                        if (player != null) {
                            state = player.getState();
                        }
                        release();
                        if (state == Player.UNREALIZED) {
                            if (listener != null) {
                                listener.setStateBuffering();
                            }
                        } else {
                            if (listener != null) {
                                listener.setStatePlaying();
                            }
                        }
                    } catch (SecurityException ex) {
                        release();
                        if (listener != null) {
                            listener.setStateIdle();
                        }
                    } catch (Throwable ex) {
                        release();
                        if (listener != null) {
                            listener.setStateClosed();
                        }
                    }
                }
            }
            // current is copied only when a player exists, so a failed attempt is retried on the
            // next prepare.
            if (player != null) {
                current.copyFrom(requested);
            }
        }
        return (player != null);
    }

    /**
     * Free resources.
     */
    private synchronized void release() {
        // The listener is removed first so stopping and closing raise no events here. Errors from
        // deallocate and close are ignored so that player always ends null.
        if (player != null) {
            player.removePlayerListener(this);
            stop();
            try {
                player.deallocate();
            } catch (Throwable ex) {
                /* Intentionally blank */
            }
            try {
                player.close();
            } catch (Throwable ex) {
                /* Intentionally blank */
            }
            player = null;
        }
    }

    /**
     * Resume playing.
     */
    private void startPlayer() {
        if (player != null) {
            try {
                // If start fails, the player is released and the listener is told paused.
                player.start();
            } catch (MediaException ex) {
                release();
                if (listener != null) {
                    listener.setStatePaused();
                }
            }
        }
    }

    /**
     * Reset (and zip to start)
     */
    public void reset() {
        // Rewind runs while the player still exists; release then stops and frees it.
        rewind();

        release();
    }

    /**
     * External events originating in the media player.
     * @param player the player originating the event.
     * @param event the event as defined in the PlayerListener
     * interface.
     * @param data more data about the event or null if no
     * data is available.
     */
    public void playerUpdate(final Player player,
                             final String event, final Object data) {
        // Player state is changed on the calling thread. Listener callbacks are dispatched on a
        // new thread per event, so their order is not guaranteed.
        if (event.equals(PlayerListener.ERROR)) {
            if (prepared) {
                release();
            }
        } else if (event.equals(PlayerListener.STARTED)) {
            if (looping) {
                // Position polling runs only when looping is set.
                startPositionUpdates();
            }
        } else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
            /*
             * A non-exclusive resource requested via Player.realize()
             * has become available.
             */
            startPlayer();
        }
        // The thread reads the listener again when it runs, not at dispatch time.
        if (listener != null) {
            new Thread(new Runnable() {
                public void run() {
                    if (event.equals(PlayerListener.ERROR)) {
                        MediaPlayerItem item = MediaPlayerController.this.listener;
                        if (data != null) {
                            data.toString();
                        }
                        item.setStateStopped();
                    } else if (event.equals(PlayerListener.STARTED)) {
                        MediaPlayerController.this.listener.onPlaying();
                    } else if (event.equals(PlayerListener.DURATION_UPDATED)) {
                        long duration = -1L;
                        if (data != null) {
                            duration = ((Long) data).longValue();
                        }
                    } else if (event.equals(PlayerListener.STOPPED)) {
                        /* Update the GUI */
                        MediaPlayerController.this.listener.onStopped();
                    } else if (event.equals(PlayerListener.END_OF_MEDIA)) {
                        MediaPlayerController.this.listener.onFinished();
                    } else if (event.equals(PlayerListener.VOLUME_CHANGED)) {
                        int level = -1;
                        if (data != null) {
                            VolumeControl control = (VolumeControl) data;
                            level = control.getLevel();
                        }
                        // -1 means no control came with the event, so the stored volume is kept.
                        if (level != -1) {
                            MediaPlayerController.this.volume = level;
                        }
                    } else if (event.equals("sizeChanged")) {
                        int width = 0;
                        if (data != null) {
                            VideoControl control = (VideoControl) data;
                            width = control.getDisplayWidth();
                        }
                        int height = 0;
                        if (data != null) {
                            VideoControl control = (VideoControl) data;
                            height = control.getDisplayHeight();
                        }
                    } else if (event.equals("bufferingStarted")) {
                        long duration = -1L;
                        if (data != null) {
                            duration = ((Long) data).longValue();
                        }
                    } else if (event.equals("bufferingStopped")) {
                        long duration = -1L;
                        if (data != null) {
                            duration = ((Long) data).longValue();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Starts a thread that polls the player's current position
     * every 100 ms while looping and playing.
     */
    private void startPositionUpdates() {
        try {
            Runnable r = new Runnable() {
                public void run() {
                    MiscUtils.yieldThread();
                    // Polling stops once looping is cleared, the listener or player becomes null,
                    // or the player leaves STARTED. Each pass waits 100 ms.
                    while (looping &&
                           listener != null &&
                           player != null &&
                           player.getState() == Player.STARTED) {
                        getMediaTime();
                        MiscUtils.sleepMillis(100);
                    }
                }
            };
            Thread myUpdateThread = new Thread(r);
            myUpdateThread.start();
        } catch (Throwable ex) {
            /* Intentionally blank */
        }
    }

    /**
     * Access private method
     */
    public static boolean tryPrepare(MediaPlayerController self) {
        // Lets the anonymous Runnable in startAsync reach the private prepare().
        return self.prepare();
    }

    /**
     * Access private method
     */
    public static void resumePlayback(final MediaPlayerController self) {
        self.startPlayer();
    }

    /**
     * Access private member.
     */
    public static MediaPlayerItem getListener(MediaPlayerController self) {
        return self.listener;
    }


    /**
     * Access private member.
     */
    public static Player getPlayer(MediaPlayerController self) {
        return self.player;
    }
}
/* vim:set ts=4 sw=4: */
