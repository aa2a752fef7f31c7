package unnamed;

import com.velteto.client.Client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * This class handles localisation of text in the application.
 */
public final class Localizer {

  // Current locale (changes are not thread-safe!!).
  private static String locale = "";
  
  // Table with messages (changes are not thread-safe!!).
  private static Hashtable messages;
  
  /**
   * Used lazily by formatString when no table has been loaded yet.
   */
  private static boolean loadDefaultLocale() {
    return load(Client.getAppLocale());
  }
  
  /**
   * Loads messages from .properties resources in the localization directory.
   * 
   * <p>Both base messages and (optionally) overwrite files are searched.</p>
   * @param loc    locale - {two-digit-language-code}-{two-digit-country-code}
   * @return true, if successful
   */
  public static boolean load(String loc) {
    // Lookup order for "de-AT": messages_de_AT.properties, then messages_de.properties, then
    // messages.properties with the locale forced to "en". The matching _overwrite file is loaded
    // afterwards, and its keys replace the base ones.
    String addon = null;
    InputStream ins = null;
    String filelang;
    
    // An application class, so that a modular runtime searches the application's resources.
    Class cls = Localizer.class;

    try {
      // Load locale dependent files.
      if (loc != null && loc.length() > 1) {
        int begin = "/com/velteto/client/localization/messages.properties".lastIndexOf('.');
        // Extract the base name (not including the file extension).
        String baseName = "/com/velteto/client/localization/messages.properties".substring(0, begin);
        // Extract the file extension.
        String fileExt = "/com/velteto/client/localization/messages.properties".substring(begin);
        // Replace '-' with '_' to build the file name.
        filelang = loc.replace('-', '_');
        // Try to load the locale dependent file.
        ins = cls.getResourceAsStream(baseName + "_" + filelang + fileExt);
        // Name of the overwrite file for the current locale.
        addon = baseName + "_" + filelang + "_" + "overwrite" + fileExt;
        // When this attempt failed, use only the language part of the locale.
        if (ins == null) {
          ins = cls.getResourceAsStream(baseName + "_" + filelang.substring(0, 2) + fileExt);
          // The overwrite name follows the base file tried last, here the language-only one.
          addon = baseName + "_" + filelang.substring(0, 2) + "_" + "overwrite" + fileExt;
        }
      }
      // When a locale dependent file for a specific language/region was not found, try to load the default one.
      if (ins == null) {
        // Try to load the default file.
        ins = cls.getResourceAsStream("/com/velteto/client/localization/messages.properties");
        // Name of the default overwrite file.
        addon = "/com/velteto/client/localization/messages_overwrite.properties";
        // Set the locale name to "en".
        loc = "en";
      }
      // When no files were found, return with error.
      if (ins == null) {
        System.out.println("Error when initializing localization table, reason: No messages found");
        return false;
      }
      
      // Create a new hashtable and load both files into it.
      messages = new Hashtable();
      loadProperties(ins);
      // closeQuietly returns null, which clears ins so the finally block does not close it again.
      ins = closeQuietly(ins);
      if (addon != null && (ins = cls.getResourceAsStream(addon)) != null) {
        loadProperties(ins);
        ins = closeQuietly(ins);
      }
      // Set the current locale (not thread-safe!!!).
      locale = loc;
    } catch (Exception ex) {
      System.out.println("Error when initializing localization table, reason: " + ex.getMessage());
      return false;
    }
    finally {
      // Close the input stream.
      closeQuietly(ins);
    }
    return true;
  }
  
  /** 
   * @return current locale
   */
  public static String getLocale() {
    return locale;
  }
  
  /**
   * Return the requested String with no arguments.
   *
   * @param value  Name of the requested value string
   * @return requested string
   */
  public static final String getString(String value) {
    return formatString(value, null);
  }

  /**
   * Return the requested String with arguments.
   *
   * @param value  Name of the requested value string
   * @param args  A list of arguments
   * @return requested string
   */
  public static final String formatString(String value, Object[] args) {
    String res, str;
    // If not other locale loaded try to load default
    if (messages == null) {
      if (!loadDefaultLocale()) {
        return "<string not found>";
      }
    }
    // variable used to "concatenate" parts of String
    StringBuffer sb = new StringBuffer();
    // Get a resource to be localized
    res = (String) messages.get(value);
    if (res == null) {
      // No resource found: return message
      return "<string not found>";
    }
    final int len = res.length();
    // {} level
    int level = 0;
    // position of '{' or '}' currently processed
    int start = -1;
    // position in input string from which characters should be copied into result
    int last = 0;

    // Only outermost braces count: "Hi {0}, {1}" with args {"x", 5} gives "Hi x, 5". Text inside
    // nested braces is passed whole as an index and so becomes the placeholder; a missing or null
    // argument does too.
    for (int i = 0; i < len; i++) {
      // Replace top-level "{n}" placeholders with the n-th argument
      if (res.charAt(i) == '{') {
        level++;
        if (level == 1) {
          start = i;
          sb.append(res.substring(last, i));
          last = i;
        }
      }
      if (res.charAt(i) == '}') {
        if (level == 1) {
          sb.append(formatArgument(res.substring(start + 1, i), args));
          start = -1;
          last = i + 1;
        }
        level--;
      }
    }
    // Append end of source string if necessary
    if (level > 0) {
      sb.append(formatArgument(res.substring(start + 1), args));
    }
    else {
      sb.append(res.substring(last));
    }
    
    str = sb.toString();
    return str;
  }

  /**
   * Load localization table from a property file.
   *
   * Thread safety: SYNCHRONIZED
   */
  private static synchronized void loadProperties(InputStream ins) throws IOException {
    // Decodes with the platform default charset, so other characters need the 'u' escapes handled
    // by unescape.
    InputStreamReader reader = new InputStreamReader(ins);
    String line;
    String name, value;
    int firstNonWSCharInd;

    while ((line = readLine(reader)) != null) {
      // Empty lines are skipped.
      if (line.length() > 0) {
        firstNonWSCharInd = 0;
        int len = line.length();
        // Skip characters: " \t\r\n\f"
        for (; firstNonWSCharInd < len && " \t\r\n\f".indexOf(line.charAt(firstNonWSCharInd)) != -1; firstNonWSCharInd++);
        // Line contains only whitespace or
        if (firstNonWSCharInd == len) {
          continue;
        }
        // we have the comment line
        final char ch = line.charAt(firstNonWSCharInd);
        if ((ch == '#') || (ch == '!')) {
          continue;
        }
        // if there is a continuation symbol at the end - read lines until line will not end with continuation symbol
        while (isLineContinued(line)) {
          String nextPart = readLine(reader);
          if (nextPart == null) {
            nextPart = "";
          }
          // Drops the trailing continuation backslash before appending the next line.
          final String head = line.substring(0, len - 1);
          int startIndex = 0;
          // Skip characters: " \t\r\n\f"
          for (; startIndex < nextPart.length() && " \t\r\n\f".indexOf(nextPart.charAt(startIndex)) != -1; startIndex++);
          final String tail = nextPart.substring(startIndex, nextPart.length());
          line = new String(head + tail);
          len = line.length();
        }
        
        int index = 0;
        // continuation symbol is escape symbol means ignore next character
        for (index = firstNonWSCharInd; index < len; index++) {
          char letter = line.charAt(index);
          // A backslash protects the next character, so 'a\=b=c' gets key 'a=b' after unescaping
          // and value 'c'.
          if (letter == '\\') {
            index++;
          }
          else if ("=: \t\r\n\f".indexOf(letter) != -1) {
            break;
          }
        }

        int indexLimit = index;
        // Skip characters: " \t\r\n\f"
        for (index = indexLimit; index < len && " \t\r\n\f".indexOf(line.charAt(index)) != -1; index++);
        // At most one '=' or ':' is consumed, so 'k = = v' yields the value '= v'.
        if (index < len && "=:".indexOf(line.charAt(index)) != -1) {
          index++;
        }

        // Skip characters: " \t\r\n\f"
        for (; index < len && " \t\r\n\f".indexOf(line.charAt(index)) != -1; index++);

        name = line.substring(firstNonWSCharInd, indexLimit);
        // A key with nothing after it maps to the empty string.
        value = (indexLimit < len) ? line.substring(index, len) : ""; 
        // Escape sequences handle
        name = unescape(name);
        value = unescape(value);
        messages.put(name, value);
      }
    }
  }
  
  // True when the last line read ended with '\r', so that a '\n' right after it ends no other line.
  private static boolean afterCR;

  /**
   * '\r', '\n' and "\r\n" each end a line. Returns null only at end of stream with nothing
   * collected, so a last line without a terminator is still returned.
   */
  private static String readLine(InputStreamReader reader) throws IOException {
    StringBuffer result = new StringBuffer("");
    int ch;
    while ((ch = reader.read()) != -1) {
      boolean pairedLF = afterCR && (char) ch == '\n';
      afterCR = (char) ch == '\r';
      // the '\n' of a "\r\n" pair: its line ended at the '\r'
      if (pairedLF) {
        continue;
      }
      // end of one line
      if (((char) ch == '\r') || ((char) ch == '\n')) {
        return result.toString();
      }
      else {
        result.append((char) ch);
      }
    }
    if (result.length() > 0) {
      return result.toString();
    }
    return null;
  }

  private static boolean isLineContinued(String line) {
    int backslashCount = 0;
    int index = line.length() - 1;
    // Counts trailing backslashes. An odd count continues the line, so a line ending in an escaped
    // backslash (two backslashes) does not.
    while (index >= 0 && line.charAt(index--) == '\\') {
      backslashCount++;
    }
    if (backslashCount % 2 == 1) {
      return true;
    }
    return false;
  }

  private static String unescape(String str) {
    char nextChar, ch, utfCh;
    int hexCh, cp;
    int length = str.length();
    StringBuffer sb = new StringBuffer(length);
    int index = 0;

    while (index < length) {
      ch = str.charAt(index++);
      if (ch == '\\') {
        nextChar = str.charAt(index++);
        if (nextChar == 'u') {
          // Handle unicode code points.
          cp = 0;
          // Reads exactly four hex digits, most significant first: '00e9' gives 0xE9. Any non-hex
          // digit turns the whole result into the placeholder.
          for (int i = 0; i < 4; i++) {
            utfCh = str.charAt(index++);
            switch (utfCh) {
              case '0': 
              case '1': 
              case '2': 
              case '3': 
              case '4': 
              case '5': 
              case '6': 
              case '7': 
              case '8': 
              case '9':
                hexCh = (cp << 4) + utfCh - '0';
                break;
              case 'a':
              case 'b':
              case 'c':
              case 'd':
              case 'e':
              case 'f':
                hexCh = (cp << 4) + 10 + utfCh - 'a';
                break;
              case 'A':
              case 'B':
              case 'C':
              case 'D':
              case 'E':
              case 'F':
                hexCh = (cp << 4) + 10 + utfCh - 'A';
                break;
              default:
                return "<string not found>";
            }
            cp =  hexCh;
          }
          sb.append((char) cp);
          continue;
        }
        if (nextChar == 't') {
          nextChar = '\t';
        }
        else if (nextChar == 'r') {
          nextChar = '\r';
        }
        else if (nextChar == 'n') {
          nextChar = '\n';
        }
        else if (nextChar == 'f') {
          nextChar = '\f';
        }
        // Other escaped characters are kept literally, so an escaped backslash gives one backslash
        // and '\=' gives '='.
        sb.append(nextChar);
      }
      else {
        // Append the handled String.
        sb.append(ch);
      }
    }
    return sb.toString();
  }
  
  
  private static String formatArgument(String indexStr, Object[] params) {
    int index;
    try {
      index = Integer.parseInt(indexStr);
    }
    catch (NumberFormatException ex) {
      return "<string not found>";
    }
    
    // Non-numeric, negative, out-of-range or null arguments all become the placeholder text.
    if (params == null || index < 0 || index >= params.length || params[index] == null) {
      return "<string not found>";
    }

    return params[index].toString();
  }

  private static InputStream closeQuietly(InputStream ins) {
    if (ins != null) {
      try {
        ins.close();
      }
      catch (IOException ex) {
        // ignore errors on close
      }
    }
    // Always returns null, so callers can close and clear a reference in one assignment.
    return null;
  }
}
