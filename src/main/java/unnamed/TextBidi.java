package unnamed;

// JOB: text bidi parser
public final class TextBidi {

   // JOB: neutral character (space, punctuation etc) constant
   private static byte NEUTRAL = 0;


   private static byte LTR = 1;


   private static byte RTL = 2;

   /**
    * Null gives null. Runs of runType are reversed in place, with trailing neutrals left out of
    * the run. Newlines end a run and never start one. Any exception returns e.toString() instead
    * of the text.
    */
   public static String reorder (String text, byte paraDirection) {
      if (text == null) {
	 return null;
      }
      String newText = null;
      try {
	 char[] chars = text.toCharArray ();
	 byte runType = RTL;
	 byte breakType = LTR;
	 if (paraDirection == LTR) {
	    runType = LTR;
	    breakType = RTL;
	 }
	 char[] temp = null;
	 int neutralStart = -1;
	 int runStart = -1;
	 boolean numberRun = false;
	 for (int pos = 0; pos < chars.length; pos++) {
	    if (runStart == -1) {
	       if (chars[pos] == '\n') {
		  continue;
	       }
	       byte type = getCharType (chars[pos]);
	       if (type == runType) {
		  runStart = pos;
		  numberRun = isDigit (chars[pos]);
	       } else {
		  // Characters outside a run are mirrored only for an LTR paragraph.
		  if (paraDirection == LTR) {
		     chars[pos] = mirrorChar (chars[pos]);
		  }
	       }
	    } else {
	       byte type = getCharType (chars[pos]);
	       // A digit run also ends at a space or a non-digit strong character.
	       if (numberRun && ((isSpace (chars[pos])) ||
			((type != NEUTRAL) && (!isDigit (chars[pos]))))) {

		  type = breakType;
	       }
	       if ((type == breakType) || (chars[pos] == '\n')) {
		  int runEnd;
		  // Trailing neutrals end the run at the first neutral, and pos steps back so they are
		  // scanned again.
		  if (neutralStart != -1) {
		     runEnd = pos = neutralStart;
		     neutralStart = -1;
		  } else {
		     runEnd = pos;
		  }
		  temp = reverseRange (chars, runStart, runEnd - runStart, temp);
		  runStart = -1;
		  if (numberRun) {
		     numberRun = false;
		     // Re-examines the character that broke a digit run as a possible run start.
		     pos--;
		  }
	       } else {
		  if ((neutralStart == -1) && (type == NEUTRAL)) {
		     neutralStart = pos;
		  } else {
		     if (type == runType) {
			neutralStart = -1;
		     }
		  }
	       }
	    }
	 }
	 if (runStart != -1) {
	    int runEnd = (neutralStart == -1) ? chars.length : neutralStart;
	    reverseRange (chars, runStart, runEnd - runStart, temp);
	    for (int i = runEnd; i < chars.length; i++) {
	       chars[i] = mirrorChar (chars[i]);
	    }
	 }
	 newText = new String (chars);
      } catch (Throwable e) {
	 newText = e.toString ();
      }
      return newText;
   }

   /**
    * Removes only U+200E and U+200F.
    */
   public static String stripDirectionMarks (String text) {
      if (text == null) {
	 return null;
      }
      StringBuffer buffer = new StringBuffer (text.length ());
      for (int i = 0; i < text.length (); i++) {
	 char c = text.charAt (i);
	 if ((c != '\u200E') && (c != '\u200F')) {
	    buffer.append (c);
	 }
      }
      return buffer.toString ();
   }

   // JOB: check character type
   // PARAM: [IN] c => character to examine
   // RETURN: NEUTRAL, LTR or RTL
   private static byte getCharType (char c) {
      byte result;
      if (c <= 0xFF) {
	 if ( ((c >= 'a') && (c <= 'z')) ||
		    ((c >= 'A') && (c <= 'Z')) ||
		    ((c >= '0') && (c <= '9'))) {

	    result = LTR;
	 } else {
	    result = NEUTRAL;
	 }

      } else if ((c >= '\u05D0') && (c <= '\u05EA')) {
	 return RTL;
      } else {
	 return LTR;
      }

      return result;
   }

   // JOB: check is digit
   // PARAM: [IN] c => character to examine
   // RETURN: true on digit
   private static boolean isDigit (char c) {
      if ((c >= '0') && (c <= '9')) {
	 return true;
      } else {
	 return false;
      }
   }

   // JOB: check is white space
   // PARAM: [IN] c => character to examine
   // RETURN: true on space
   private static boolean isSpace (char c) {
      if ((c == '\t') || (c == ' ')) {
	 return true;
      } else {
	 return false;
      }
   }

   // JOB: reverses range in the array
   // PARAM: [IN] array => array to examine
   //				 start => start offset (from 0)
   //				 count => number of elements
   //				 temp => temp array or null
   // RETURN: temp array reference (old or new)
   private static char[] reverseRange (char[] array, int start,
	   int count, char[] temp) {

      int i = start + count;
      // temp is reused when large enough and returned so the caller can keep it.
      if ((temp == null) || (temp.length < count)) {
	 temp = new char[count];
      }
      for (int j = start, k = count - 1; j < i; j++, k--) {
	 temp[k] = array[j];
      }
      for (int l = start; l < i; l++) {
	 array[l] = temp[l - start];
      }
      return temp;
   }

   private static char mirrorChar (char c) {
      char mirroredChar = c;
      // Only ASCII bracket pairs are mirrored.
      if (c < '~') {
	 switch (c) {
	    case  '(':
	       mirroredChar = ')';
	       break;
	    case ')':
	       mirroredChar = '(';
	       break;
	    case '[':
	       mirroredChar = ']';
	       break;
	    case ']':
	       mirroredChar = '[';
	       break;
	    case '{':
	       mirroredChar = '}';
	       break;
	    case '}':
	       mirroredChar = '{';
	       break;
	    case '<':
	       mirroredChar = '>';
	       break;
	    case '>':
	       mirroredChar = '<';
	       break;
	    default: break;
	 }
      }
      return mirroredChar;
   }
}
