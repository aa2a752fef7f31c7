package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// JOB: wraps an InputStream and keeps track of position
// by counting bytes actually read. Also sends updates
// to a listener.
public final class CountingInputStream extends InputStream  {

   private InputStream source;

   /**
    * Counts only bytes actually returned by source, including through tee.
    */
   public int position = 0;

   private int limit = 0;

   public HttpSession listener = null;

   public ByteArrayOutputStream capture;

   public OutputStream tee;

   // JOB: create object
   // PARAMS: [IN]  source => wrapped stream
   //		   limit => expected number of bytes
   // RETURNS: N/A
   public CountingInputStream (InputStream source, int limit) {
      super ();
      this.source = source;
      this.limit = limit;
   }

   // JOB: check if reached limit
   // PARAMS: N/A
   // RETURNS: true if reached limit
   public final boolean atLimit () {
      // Exact equality, so reading past the limit reports false.
      return (this.position == this.limit);
   }

   // JOB: read a single byte
   // PARAMS: N/A
   // RETURNS: read data
   public final int read () throws IOException {
      try {
	 int c;
	 if ((c = source.read ()) != -1) {
	    if (tee != null) {
	       tee.write (c);
	    }
	    setPosition (this.position + 1);
	 }
	 return c;
      } catch (IOException e) {
	 throw e;
      }
   }

   // JOB: read using buffered array
   // PARAMS: [IN]  buffer =>
   // RETURNS: read length
   public final int read (byte[] buffer) throws IOException {
      try {
	 int n;
	 if ((n = source.read (buffer)) != -1) {
	    if (tee != null) {
	       tee.write (buffer, 0, n);
	    }
	    setPosition (this.position + n);
	 }
	 return n;
      } catch (IOException e) {
	 throw e;
      }
   }

   // JOB: read bytes with offset and length
   // PARAMS: [IN]  buf => buffer
   //		   off => offset
   //				  len => length
   // RETURNS: read length
   public final int read (byte[] buf, int off, int len) throws IOException {
      try {
	 int n;
	 if ((n = source.read (buf, off, len)) != -1) {
	    if (tee != null) {
	       tee.write (buf, off, n);
	    }
	    setPosition (this.position + n);
	 }
	 return n;
      } catch (IOException e) {
	 throw e;
      }
   }

   // JOB: create tee to capture all I/O
   // PARAMS: N/A
   // RETURNS: N/A
   public final void startCapture () {
      // A new capture discards any earlier one.
      if (tee != null) {
	 stopCapture (false);
      }
      this.capture = new ByteArrayOutputStream ();
      // Captured bytes pass through PrefixedDataWriter before reaching capture.
      this.tee = new PrefixedDataWriter (this.capture);
   }

   // JOB: close captured I/O tee
   // PARAMS: [IN]  keep => true to return the captured data
   // RETURNS: captured data
   public final byte[] stopCapture (boolean keep) {
      // Returns null when keep is false or nothing was captured.
      byte[] data = null;
      if (tee != null) {
	 try { tee.close (); } catch (IOException e) { }
	 tee = null;
      }
      if (capture != null) {
	 if (keep) {
	    data = capture.toByteArray ();
	 }
	 try { capture.close (); } catch (IOException e) { }
	 capture = null;
      }
      return data;
   }

   // JOB: close stream and any capture
   // PARAMS: N/A
   // RETURNS: N/A
   public final void close () throws IOException {
      // Drops any active capture without returning it, then closes the wrapped stream.
      super.close ();
      if (tee != null) {
	 stopCapture (false);
      }
      source.close ();
   }

   // JOB: set new position and listener hint
   // PARAMS: [IN]  position => new position
   // RETURNS: N/A
   private void setPosition (int position) {
      // The listener gets (position, limit) after every successful read, including single bytes.
      this.position = position;
      if (listener != null) {
	 this.listener.reportProgress (this.position, this.limit);
      }
   }
}
