// Stand-in for MicroEmulator's javax.microedition.media.Manager (MMAPI), whose
// createPlayer(String) returns no player for any locator. It shadows MicroEmulator's class from
// the stubs jar, which comes first on the emulator's launch classpath. createPlayer(String) gives
// the device stand-ins: the camera for "capture://video" and a player that fetches an http(s)
// URL. Everything else is MicroEmulator's own: createPlayer(InputStream, type) with its wav,
// basic, mpeg and midi players, playTone with its tone generator.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stubs.device.CameraPlayer;
import stubs.device.UrlPlayer;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    /** As MicroEmulator's: none are listed. */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /** As MicroEmulator's: none are listed. */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("null locator");
        }
        Player player;
        String lower = locator.toLowerCase();
        if (lower.equals("capture://video")) {
            player = new CameraPlayer();
        } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
            player = new UrlPlayer(locator);
        } else {
            throw new MediaException("no player for " + locator);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** MicroEmulator's own players. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
