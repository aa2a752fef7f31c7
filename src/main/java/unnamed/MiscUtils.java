package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Final class of static helpers with no shared state.
 */
public final class MiscUtils {

	public static boolean isNotEmpty(final Object[] array) {

		if (array != null && array.length > 0) {
			return true;
		}

		return false;
	}

	public static boolean isEmpty(final Object[] array) {
		if (array == null || array.length == 0) {
			return true;
		}
		return false;
	}

	public static boolean isEmpty(final Hashtable table) {
		if (table == null || table.isEmpty()) {
			return true;
		}
		return false;
	}

	public static boolean isEmpty(final String str) {
		if (str == null || str.length() == 0) {
			return true;
		}
		return false;
	}

	public static boolean isNullOrEmpty(final String str) {
		// The literal text "null" in any case is also treated as empty.
		if (str == null || str.length() == 0 || str.equalsIgnoreCase("null")) {
			return true;
		}
		return false;
	}

	/**
	 * @return string0 if it is not null, otherwise defaultString.
	 */
	public static String firstNonNull(final String string0, final String defaultString) {
		// An empty string is not null and is therefore returned as is.
		if (string0 != null) {
			return string0;
		}
		return defaultString;
	}

	public static float safeDivide(final float dividend, final float divisor) {
		float result;

		// A zero denominator yields 0 instead of Infinity or NaN.
		if (divisor == 0) {
			result = 0;
		} else {
			result = (dividend / divisor);
		}

		return result;
	}

	public static byte[] readResourceBytes(final String filename) {
		byte[] data = null;
		InputStream in;
		

		// Looked up through an application class, which a modular runtime searches with the
		// application's resources.
		in = MiscUtils.class.getResourceAsStream(filename);
		if (in != null) {
			try {
				// available() may report less than the whole resource and one read may return less
				// than asked, so the stream is read to its end (an unknown length).
				data = HttpFetcher.readContent(new DataInputStream(in), -1);
			} catch (final IOException e) {
				e.printStackTrace();
				data = null;
			}
			try {
				in.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		else {
			System.out.println("Read file failed. " + filename + " doesn't exists");
		}

		return data;
	}

	/**
	 * Splits the trimmed string at the delimiter, trimming every token.
	 * 
	 * @param sSplitString
	 *            the string to split
	 * @param keepEmpty
	 *            whether empty tokens are kept
	 * @return the tokens, or an empty array
	 */
	public static String[] split(String sSplitString, final char delimiter, final boolean keepEmpty) {
		String tmpToken;
		String[] result = new String[0];

		if (sSplitString != null) {
			sSplitString = sSplitString.trim();
			final int length = sSplitString.length();

			if (length > 0) {
				int prevSplitIndex = 0;
				int splitIndex = 0;
				final Vector tokens = new Vector();
				tmpToken = null;
				while (true) {
					// The whole input is trimmed first, then each token is trimmed. With
					// keepEmpty, "a," gives ["a", ""]. The loop ends once splitIndex reaches the
					// length, so the last token is always visited.
					splitIndex = sSplitString.indexOf(delimiter, prevSplitIndex);
					if (splitIndex == -1) {
						splitIndex = sSplitString.length();
					}
					tmpToken = sSplitString.substring(prevSplitIndex, splitIndex);
					tmpToken = tmpToken.trim();
					if ((tmpToken.length() > 0) || keepEmpty) {
						tokens.addElement(tmpToken);
					}
					prevSplitIndex = splitIndex + 1;
					if (splitIndex >= length) {
						break;
					}
				}
				if (tokens.size() > 0) {
					result = new String[tokens.size()];
					tokens.copyInto(result);
				}
			}
		}
		// Never null. Null, blank or all-empty input gives a zero-length array.
		return result;
	}

	/**
	 * Parses str to long or returns defaultValue if str is null or not a
	 * parseable long.
	 *             <br>Examples: "1","23","456"
	 * @param str
	 * @param defaultValue
	 * @return the parsed value or defaultValue
	 */
	public static long parseLongOrDefault(final String str, final int defaultValue) {
		long value = 0L;
		if (str == null) {
			value = defaultValue;
		} else {
			try {
				value = Long.parseLong(str);
			} catch (final Throwable e) {
				value = defaultValue;
			}
		}
		return value;
	}

	public static long parseHexColor(String str, final int defaultValue) {
		if (str != null) {
			if (str.length() == 6) {
				// assume it's with format "cccccc" add the alpha channel "ff" at
				// the beginning (opaque)
				str = "FF" + str;
			}
		}
		return parseHexLong(str, defaultValue);
	}

	private static long parseHexLong(final String str, final int defaultValue) {
		long value = 0L;
		if (str == null) {
			value = defaultValue;
		} else {
			try {
				value = Long.parseLong(str, 16);
			} catch (final Throwable e) {
				value = defaultValue;
			}
		}
		return value;
	}

	public static boolean parseBooleanOrDefault(String str, final boolean defaultValue) {
		boolean value = false;
		if (str != null) {
			// The default applies only to null. Any non-null text other than "true" gives false.
			value = str.equalsIgnoreCase("true");
		} else {
			value = defaultValue;
		}
		return value;
	}

	public static long getAvailableMemory() {
		SystemUtil.getPlatform();
		return SystemUtil.getAvailableMemory();
	}

	public static int abs(final int x) {
		// Integer.MIN_VALUE is returned unchanged because its negation overflows.
		return (x < 0 ? -x : x);
	}

	public static boolean sleepMillis(final int millis) {

		boolean sleeped = false;
		final long start = System.currentTimeMillis();

		try {
			Thread.sleep(millis);
			// Thread.sleep may return before millis have elapsed, so this waits out the remainder
			// in 1 ms steps. An interrupt during either wait makes the method return false.
			while (System.currentTimeMillis() - start < millis) {
				yieldThread();
			}
			sleeped = true;
		} catch (final InterruptedException e) {
		}

		return sleeped;
	}

	// sleeps briefly so that other threads get a chance to run
	public static void yieldThread() {
		try {
			Thread.sleep(1L);
		} catch (final InterruptedException e) {
		}
	}

	/**
	 * Any failure, including a null array or a null element, yields null instead of partial data.
	 * The close calls in finally swallow errors from streams that were never created.
	 */
	public static byte[] encodeStrings(final boolean writeStringCount, final Object[] strings) {
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		PrefixedDataWriter dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new PrefixedDataWriter(baos);

			// write the number of elements
			if (writeStringCount) {
				// The count is written as a short, so it must fit in 16 bits to be read back
				// correctly.
				dos.writeShort(strings.length);
			}

			// write all the strings
			for (int i = 0; i < strings.length; i++) {
				dos.writeString(strings[i].toString());
			}

			data = baos.toByteArray();

		} catch (final Throwable e) {

		} finally {
			try {
				dos.close();
			} catch (final Throwable e) {
			}
			try {
				baos.close();
			} catch (final Throwable e) {
			}
		}
		return data;
	}

	/**
   * draw the rgb data without concerning with the translate of graphics
   * @param graphics
   * @param rgbData
   * @param offset
   * @param scanlength
   * @param x
   * @param y
   * @param width
   * @param height
   * @param processAlpha
   */
  public static void drawRgbUntranslated( final Graphics graphics , int[] rgbData , int offset ,
      int scanlength , int x , int y , int width , int height , boolean processAlpha ) {
    int translateX = graphics.getTranslateX() ;
    int translateY = graphics.getTranslateY() ;
    // Drawing happens with the translation set to zero and the offsets added by hand. If drawRGB
    // throws, the translation is not restored.
    graphics.translate( -translateX , -translateY ) ;
    graphics.drawRGB( rgbData , offset , scanlength , translateX + x , translateY + y ,
        width , height , processAlpha ) ;
    graphics.translate( translateX , translateY ) ;
  }
  
	public static boolean isTruthy (String str) {
		boolean isTruthy = false;
		if (str != null && str.length() > 0) {
			str = str.toLowerCase();
			final boolean isZero = str.equals ("0");
			final boolean isFalse = str.toLowerCase ().equals ("false");
			// Only "0" and "false" in any case count as false. Null and empty also give false, and
			// any other text is true.
			isTruthy = !isZero && !isFalse;
		}
		return isTruthy;
	}
	
	public static String readUtf8String (final DataInputStream in, final long expectedEncodedLength, final int maxCharacters) throws IOException {
		
		String str = null;
		byte[] data = null;
		if (expectedEncodedLength != -1) {
			// the expected length of the string is known, read in the entire
			// body to a buffer and then create a string out of that buffer.
			data = new byte[(int) expectedEncodedLength];
			in.readFully (data);
		}
		else {
			// it's a stream to be read till the end.
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			try {
				baos = new ByteArrayOutputStream ();
				dos = new DataOutputStream (baos);
				int read = 0;
				do {
					read = in.read ();
					if (read != -1) {
						dos.write (read);
					}
				}
				while (read != -1);

				data = baos.toByteArray ();
			}
			finally {
				try {
					dos.close ();
				}
				catch (Throwable t) {
				}
				try {
					baos.close ();
				}
				catch (Throwable t) {
				}
			}

		}

		if (data != null) {
			str = new String (data, "UTF-8");

			// truncate the string to maxCharacters characters
			if (maxCharacters != -1) {
				if (str.length () > maxCharacters) {
					str = str.substring (0, maxCharacters);
				}
			}
		}
		return str;

	}

	public static boolean equalsNullSafe(final String str1, final String str2, final boolean nullToEmptyString) {
		boolean result = false;
		String str1SafeNull = str1;
		String str2SafeNull = str2;

		if (nullToEmptyString) {
			if (str1SafeNull == null) {
				str1SafeNull = "";
			}
			if (str2SafeNull == null) {
				str2SafeNull = "";
			}
		}

		if (str1SafeNull != null && str2SafeNull != null) {
			// both are not null. Perform full compare.
			result = (str1SafeNull.equals(str2SafeNull));
		} else {
			// if either string is null the result will only be true if
			// both are null - denoting the same
			result = (str1SafeNull == null && str2SafeNull == null);
		}
		return result;
	}

	public static String reverse (String str) {
		if (str != null) {
			str = new StringBuffer (str).reverse ().toString ();
		}
		return str;
	}

	/**
	 * Quietly closes an input stream, ignoring potential errors.
	 * @param inputStream
	 *            The stream to close
	 */
	public static void closeQuietly(final InputStream inputStream) {
		if (inputStream == null) {
			return;
		}
		try {
			inputStream.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}
	
	/**
	 * Quietly closes an output stream, ignoring potential errors.
	 * @param outputStream
	 *            The stream to close
	 */
	public static void closeQuietly(final OutputStream outputStream) {
		if (outputStream == null) {
			return;
		}
		try {
			outputStream.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}
	
	/**
	 * Removes the package from the class name. 
	 * For example com.example.game.Zombie
	 * becomes "Zombie".
	 * @param instance The object that the class name is to be extracted from.
	 * @return The class name of the input without package or null of
	 * the input object is null. For default package classes the name is returned as is. 
	 */
	public static String getSimpleClassName (final Object instance) {
		if (instance == null) {
			return null;
		}
		// Nested classes keep their binary name, so the result looks like "Outer$Inner".
		String className = instance.getClass().getName();
		int indexOfPackageDelimiter = className.lastIndexOf('.');
		if (indexOfPackageDelimiter == -1) {
			// class is in the default package. return it unchanged.
			return className;
		}
		// return the substring from the package delimiter and beyond.
		return className.substring(indexOfPackageDelimiter + 1);
	}

	/**
	 * Combines up to deleteCount elements of array1, starting at start, with
	 * all elements of insertion.
	 * @param array1
	 * @param start
	 * @param deleteCount
	 * @param insertion
	 * @param prepend whether the elements of array1 come before the insertion
	 * @return the combined array, or one of the inputs if the other is null
	 */
	public static Object[] spliceArrays(Object[] array1, int start,
			int deleteCount, Object[] insertion, boolean prepend) {
		
		// handle one of the array being null
		if (insertion == null) {
			return array1;
		}
		if (array1 == null) {
			return insertion;
		}
		// number of elements taken from array1, starting at start
		int elementsToRemove = Math.min(deleteCount, array1.length - start);
		int end = Math.min(elementsToRemove + start, array1.length);

		// The result array is created as ArrayElement[], so storing any element that is not an
		// ArrayElement throws ArrayStoreException.
		Object[] spliceArray = new ArrayElement[insertion.length
				+ elementsToRemove];

		if (prepend) {
			// the elements of the first array
			for (int i = start; i < end; i++) {
				spliceArray[i - start] = array1[i];
			}
			// followed by the insertion array
			for (int i = 0; i < insertion.length; i++) {
				spliceArray[i + elementsToRemove] = insertion[i];
			}
		} else {
			// the elements of the first array go behind the insertion
			for (int i = start; i < end; i++) {
				spliceArray[i - start + insertion.length] = array1[i];
			}
			// the insertion array goes in front
			for (int i = 0; i < insertion.length; i++) {
				spliceArray[i] = insertion[i];
			}
		}

		return spliceArray;
	}

	/**
	 * @param byteStream
	 *            may be null
	 * @return either the remaining bytes in the stream, or 0 if stream.available()
	 * throws an exception or the stream is null.
	 */
	public static int availableBytes(InputStream byteStream) {
		try {
			if (byteStream != null) {
				return byteStream.available();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return 0;
	}

	/**
	 * @param left the entries to copy
	 * @param exKeys the keys that are not copied
	 * @param res the table to copy into, created if null
	 */
	public static Hashtable mergeExcludingKeys(Hashtable left, Hashtable exKeys, Hashtable res) {
		if (left == null) {
			return res;
		}
		// A null exKeys copies nothing. Nothing is created in that case either, so res may come
		// back null.
		if (exKeys == null) {
			return res;
		}
		if (res == null) {
			res = new Hashtable();
		}
		// copy the entries whose keys are not in exKeys
		Enumeration keys = left.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (!exKeys.containsKey(key)) {
				Object value = left.get(key);
				// Entries already in res with the same key are overwritten.
				res.put(key, value);
			}
		}
		return res;
	}

	/**
	 * @param xml
	 *            The XML string to parse
	 * @param name
	 *            The name of the attribute
	 * @return The quoted value following the name in the XML data. An example of an
	 *         attribute with name="value" the result of calling this method
	 *         with 'name' as a parameter would return 'value'
	 */
	public static String extractQuotedValue(String xml, String name) {
		String placeHolderValue = null;
		if (xml != null && name != null) {
			name = name.toLowerCase();

			String lowerXml = xml.toLowerCase();

			// The name is matched as a plain substring of the lowercased text, so its first
			// occurrence wins wherever it appears. The value keeps the original case of xml and is
			// trimmed.
			int indexOfName = lowerXml.indexOf(name);
			if (indexOfName != -1) {
				int indexOfValueStart = lowerXml.indexOf('\"', indexOfName); // the
				// inner
				// value
				// delimiter
				if (indexOfValueStart == -1) {
					// A single quote is used only when no double quote follows the name anywhere
					// in the text.
					indexOfValueStart = lowerXml.indexOf('\'', indexOfName);
				}
				if (indexOfValueStart != -1 && indexOfValueStart + 1 < lowerXml.length()) {
					indexOfValueStart++;
					int indexOfValueEnd = lowerXml.indexOf('\"', indexOfValueStart); // the
					// string
					// delimiter
					if (indexOfValueEnd == -1) {
						indexOfValueEnd = lowerXml.indexOf('\'', indexOfValueStart);
					}
					if (indexOfValueEnd != -1) {
						placeHolderValue = xml.substring(indexOfValueStart, indexOfValueEnd);
						placeHolderValue = placeHolderValue.trim();
					}
				}
			}
		}

		return placeHolderValue;
	}

	/**
	 * Parses the given xmlString finding the tag like &lt;tag ...
	 * &gt; and returning the requiredAttribute from within the tag.
	 * The search is case insensitive.
	 * @param xmlString The text that will be parsed.
	 * @param tag The tag that will be searched for. 
	 * e.g. &lt;val type=&quot;string&quot;&gt; the tag searched for is val.
	 * @param requiredAttribute The name of the attribute to extract 
	 * from the tag.
	 * @throws IllegalArgumentException if from within the specified tag
	 * no value could be located for the attribute.
	 * @return The value of the attribute. e.g. if called with params:
	 * [&lt;val type=&quot;string&quot;&gt;], [val], [type]; "string" would be returned.
	 */
	public static String getRequiredAttribute(final String xmlString, final String tag,
			final String requiredAttribute) throws IllegalArgumentException {
		String val = getAttribute(xmlString, tag, requiredAttribute);
		// An attribute that is present but has an empty value also throws.
		if (MiscUtils.isEmpty(val)) {
			throw new IllegalArgumentException(
					"Error: Unable to get a valid value from the attribute '" + requiredAttribute + "' from the line: " + xmlString);
		}
		return val;
	}

	/**
	 * Parses the given xmlString finding the tag like &lt;tag ...
	 * &gt; and returning the requiredAttribute from within the tag.
	 * The search is case insensitive. If no such tag is found
	 * or the requested attribute does not exist null will be returned.
	 * @param xmlString The text that will be parsed.
	 * @param tag The tag that will be searched for. 
	 * e.g. &lt;val type=&quot;string&quot;&gt; the tag searched for is val.
	 * @param attribute the name of the attribute to extract 
	 * from the tag.
	 * @return The value of the attribute. e.g. if called with params:
	 * [&lt;val type=&quot;string&quot;&gt;], [val], [type]; "string" would be returned.
	 */
	public static String getAttribute(String xmlString, String tag, String attribute) {
		String value = null;
		String[] values = getAttributes(xmlString, tag, new String[] { attribute });
		// The array can be non-empty while values[0] is null, which then becomes the result.
		if (isEmpty(values) == false) {
			value = values[0];
		}
		return value;
	}

	/**
	 * Parses the given xmlString finding the tag like &lt;tag ...
	 * &gt; and returning the requiredAttributes from within the tag.
	 * The search is case insensitive. If no such tag is found
	 * null is returned.
	 * @param xmlString The text that will be parsed.
	 * @param tag The tag that will be searched for. 
	 * e.g. &lt;val type=&quot;string&quot; min=&quot;nan&quot;&gt; 
	 * the tag searched for is val.
	 * @param requiredAttributes the name of the attributes to extract 
	 * from the tag.
	 * @return The value of the attribute.
	 * e.g. if called with params:
	 * [&lt;val type=&quot;string&quot; min=&quot;nan&quot;&gt;], 
	 * [val], [type, min] 
	 * "string" would be put on position 0 and "nan" on position 1.
	 */
	public static String[] getAttributes(final String xmlString, final String tag,
			final String[] requiredAttributes) {
		String[] attValues = null;
		if (isEmpty(xmlString) || isEmpty(tag) || isEmpty(requiredAttributes)) {
			return null;
		}
		String sXmlString = xmlString;
		// Matching is by prefix, so "<val" also matches a longer tag name such as "<value".
		String openingTagToSearch = new StringBuffer().append("<").append(tag.toLowerCase()).toString();
		int openingTagIndex = sXmlString.toLowerCase().indexOf(openingTagToSearch);
		if (openingTagIndex != -1) {
			// found the tag. look for the attribute
			attValues = new String[requiredAttributes.length];
			// If the tag has no closing '>', a non-null array of nulls is returned. A missing tag
			// or empty input returns null.
			int openAttributeStringIndex = sXmlString.indexOf('>', openingTagIndex);

			if (openAttributeStringIndex != -1) {
				// found the end of the opening tag
				sXmlString = sXmlString.substring(openingTagIndex + new StringBuffer().append("<").append(tag).toString().length(), openAttributeStringIndex);

				for (int i = 0; i < requiredAttributes.length; i++) {
					attValues[i] = extractQuotedValue(sXmlString, requiredAttributes[i]);
				}
			}

		}
		return attValues;
	}

	/**
	 * @param urlString the text to replace in
	 * @param oldSubstring the text to be replaced
	 * @param newSubstring the replacement
	 * @return the text with all occurrences replaced
	 */
	public static String replaceAllOccurrences(String urlString, String oldSubstring, String newSubstring) {
		if (oldSubstring != null && oldSubstring.length() > 0) {
			Vector occurrences = new Vector();
			int lastOccurence = -oldSubstring.length();
			do {
				// urlString must be non-null whenever oldSubstring is non-empty. A null or empty
				// oldSubstring returns urlString unchanged. The search resumes after the previous
				// occurrence, so overlapping ones are not recorded: "aaa" holds "aa" once.
				int occurrence = urlString.indexOf(oldSubstring, lastOccurence + oldSubstring.length());
				if (occurrence != -1) {
					occurrences.addElement(new Integer(occurrence));
				}
				lastOccurence = occurrence;
			} while (lastOccurence != -1);

			// we have all the occurrences of the string to be replaces. Now
			// replace them all with the new string.
			if (occurrences.size() > 0) {
				int len = oldSubstring.length();
				StringBuffer sb = new StringBuffer(urlString);
				// Positions are recorded against the unmodified text, which is why they are
				// applied from last to first.
				for (int i = occurrences.size() - 1; i >= 0 ; i--) {
					// update from the back of the string so that the positions
					// of the occurrences in front do not shift with each
					// replace.
					int pos = ((Integer) occurrences.elementAt(i)).intValue();
					sb.delete(pos, pos + len);
					sb.insert(pos, newSubstring);
				}
				urlString = sb.toString();
			}
		}
		return urlString;
	}

	/**
	 * @param str
	 * @param defaultValue
	 * @param description
	 * @return the parsed value or defaultValue
	 */
	public static long parseLongOrLog(String str, long defaultValue, String description) {
		long value = defaultValue;
		// Null returns defaultValue silently. Only a parse failure is logged with description.
		if (str != null) {
			try {
				value = Long.parseLong(str);
			} catch (Throwable t) {
				System.out.println("Err: " + description);
				t.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * @param str
	 * @param defaultValue
	 * @param description
	 * @return the parsed hexadecimal value or defaultValue
	 */
	public static int parseHexIntOrLog(String str, int defaultValue, String description) {
		int value = defaultValue;
		if (str != null) {
			try {
				// The text is parsed as a long and then narrowed, so 8-digit values with the top
				// bit set still succeed. For example, "FFFFFFFF" yields -1 instead of failing as
				// it would with Integer.parseInt.
				value = (int) Long.parseLong(str, 16);
			} catch (Throwable t) {
				System.out.println("Err: " + description);
				t.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * @param currentTimestamp
	 * @param earlierTimestamp
	 * @param formattingMask
	 *            the string with which the duration is formatted. Allowed
	 *            placeholders:<br>
	 *            <br> yy = number of years
	 *            <br> dd = number of days
	 *            <br> hh = number of hours
	 *            <br> mm = number of minutes
	 *            <br> ss = number of seconds
	 *            <br>
	 *            <br>A unit is only reduced modulo the next larger unit if
	 *            the placeholder of that larger unit is present.
	 * @return the difference between the current timestamp and the early
	 * timestamp, formatted according to the formatting mask.
	 */
	public static String formatDuration(final long currentTimestamp, final long earlierTimestamp, final String formattingMask) {
		long timeMillis = currentTimestamp - earlierTimestamp;

		// A current timestamp earlier than earlierTimestamp is shown as zero, never as a negative
		// duration.
		if (timeMillis < 0) {
			timeMillis = 0;
		}
		boolean contains_m1 = formattingMask.indexOf("mm") != -1;
		boolean contains_h1 = formattingMask.indexOf("hh") != -1;
		boolean contains_d1 = formattingMask.indexOf("dd") != -1;
		boolean contains_y1 = formattingMask.indexOf("yy") != -1;

		// Example: 90061000 ms with mask "dd hh:mm:ss" gives 90061 seconds, then 1501 minutes and
		// 1 second, 25 hours and 1 minute, and 1 day and 1 hour. The result is "1 01:01:01".
		// Without "mm" in the mask, ss would show all 90061 seconds.
		int totalSeconds = (int) (timeMillis / 1000);

		// calculate the total minutes
		int minutes = totalSeconds / 60;
		if (contains_m1) {
			totalSeconds = totalSeconds % 60;
		}

		// calculate the total hours
		int hours = minutes / 60;
		if (contains_h1) {
			minutes = minutes % 60;
		}

		// calculate the total days
		int days = hours / 24;
		if (contains_d1) {
			hours = hours % 24;
		}

		// calculate the total years
		int years = days / 365;
		if (contains_y1) {
			days = days % 365;
		}

		String newValue = formattingMask;
		// The replacements only insert digits, so no later pass can find a placeholder created by
		// an earlier one. Years and days are not zero-padded, and twoDigits pads only values below
		// 10, so 125 hours prints as "125".
		newValue = MiscUtils.replaceAllOccurrences(newValue, "yy", years + "");
		//create the dd to days
		newValue = MiscUtils.replaceAllOccurrences(newValue, "dd", days + "");
		//create the hh
		newValue = MiscUtils.replaceAllOccurrences(newValue, "hh", twoDigits(hours));
		//create the mm
		newValue = MiscUtils.replaceAllOccurrences(newValue, "mm", twoDigits(minutes));
		//create the seconds
		newValue = MiscUtils.replaceAllOccurrences(newValue, "ss", twoDigits(totalSeconds));

		return newValue;
	}

	private static String twoDigits(final int i) {
		String numberString = null;
		if (i < 10) {
			numberString = "0" + i;
		} else {
			numberString = i + "";
		}
		return numberString;
	}

	/**
	 * @param appendFrom the vector whose elements are appended
	 * @param appendTo the vector that receives the elements
	 */
	public static void appendAll(final Vector appendFrom, final Vector appendTo) {
		// A null vector on either side makes this a no-op.
		if (appendFrom == null || appendTo == null) {
			return;
		}

		// append all elements from one vector to the other
		for (int i = 0; i < appendFrom.size(); i++) {
			appendTo.addElement(appendFrom.elementAt(i));
		}
	}
}
