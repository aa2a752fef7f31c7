package unnamed;

// JOB: byte matcher
// RETURNS: true on a match
public interface ByteMatcher {

   /**
    * Called with a candidate byte, a boundary byte and a position; true means a match.
    */
   public boolean matches (byte candidate, byte boundary, int pos);
}
