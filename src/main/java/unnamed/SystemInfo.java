/*
 * Reads device capabilities into name/value pairs: a fixed set of platform properties, the media
 * capability properties, and each supported media content type with its protocols.
 */
package unnamed;

import javax.microedition.media.Manager;

public final class SystemInfo {

	/**
	 * Returns all 19 names in order; a property the device does not define gets a null value.
	 */
	public static NameValuePair[] getSystemProperties() {
		NameValuePair[] sysProperty = null;
		int i;
		String[] names = new String[] { "microedition.platform", "microedition.configuration",
				"microedition.profiles", "microedition.encoding", "microedition.locale",
				"microedition.io.file.FileConnection.version", "microedition.media.version", "file.separator",
				"microedition.pim.version", "microedition.commports", "microedition.hostname",
				"wireless.messaging.sms.smsc", "microedition.smartcardslots", "microedition.location.version",
				"microedition.sip.version", "microedition.m3g.version", "microedition.jtwi.version",
				"wireless.messaging.mms.mmsc", "CHAPI-Version" };
		{
			sysProperty = new NameValuePair[names.length];
			for (i = 0; i < sysProperty.length; i++) {
				sysProperty[i] = new NameValuePair(names[i], System.getProperty(names[i]));
			}
		}
		return sysProperty;
	}

	/**
	 * Returns an empty array unless microedition.media.version is defined, because the supports.*
	 * and encodings properties belong to the media API.
	 */
	public static NameValuePair[] getMediaProperties() {
		NameValuePair[] mediaProperties = null;
		if (System.getProperty("microedition.media.version") != null) {
			int i;
			String[] names = new String[] { "supports.audio.capture", "supports.video.capture", "supports.recording",
					"audio.encodings", "video.encodings", "video.snapshot.encodings", "streamable.contents" };
			{
				mediaProperties = new NameValuePair[names.length];

				for (i = 0; i < mediaProperties.length; i++) {
					mediaProperties[i] = new NameValuePair(names[i], System.getProperty(names[i]));
				}
			}
		} else {
			mediaProperties = new NameValuePair[0];
		}
		return mediaProperties;
	}

	/**
	 * Passing null lists every content type over all protocols. Each pair's value joins that
	 * type's protocols with a trailing comma kept, for example "http, rtsp, ", or is empty when
	 * there are none.
	 */
	public static NameValuePair[] getContentTypes() {
		NameValuePair[] contentProperties = null;
		String[] types = Manager.getSupportedContentTypes(null);
		{
			contentProperties = new NameValuePair[types.length];
			for (int c = 0; c < types.length; c++) {
				contentProperties[c] = new NameValuePair(types[c], "");
				String[] protocols = Manager.getSupportedProtocols(types[c]);
				for (int p = 0; p < protocols.length; p++) {
					contentProperties[c].value = contentProperties[c].value + protocols[p] + ", ";
				}
			}
		}
		return contentProperties;
	}

}
