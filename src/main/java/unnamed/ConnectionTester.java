package unnamed;

import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// JOB: fetch HTTP url to test number of concurrent connections
public final class ConnectionTester implements Runnable {

   // JOB: worker reference or null for idle
   private volatile Thread worker;

   // JOB: error that stops further connection attempts
   private volatile Throwable firstError;

   private volatile Throwable lastError;

   private volatile boolean responded;

   private volatile int successCount;

   // JOB: url to request
   public String url;

   // JOB: thread count limit
   public int threadCount;

   // JOB: callback reference
   public ConnectionTestListener callback;

   // JOB: start fetching HTTP url and opening connections
   // PARAMS: [IN] url => url to retrieve
   //				 threads => number of threads to unroll
   // RETURN: N/A
   public final void start (String url,
	   int threads, ConnectionTestListener callback) {

      // A second start while running is ignored. worker clears only at the end of run.
      if (this.isRunning ()) {
	 return;
      }
      worker = new Thread (this);
      this.url = url;
      this.threadCount = threads;
      this.callback = callback;
      worker.start ();
   }

   // JOB: check if thread is running
   // PARAMS: N/A
   // RETURNS: true if running
   public final boolean isRunning () {
      if (worker != null) {
	 return true;
      } else {
	 return false;
      }
   }

   // JOB: thread method body
   // PARAMS: N/A
   // RETURNS: N/A
   public final void run () {
      // Counters reset on each run.
      this.firstError = null;
      this.lastError = null;
      this.responded = false;
      this.successCount = 0;
      final Vector connections = new Vector ();
      // IllegalArgument and Security errors set both errors. Other failures set only firstError,
      // so they stop new attempts without being reported. Interrupted IO is ignored.
      final Runnable attempt = new Runnable () {
	 public final void run () {
	    HttpConnection conn = null;
	    try {
	       conn = (HttpConnection) Connector.open (
			url, Connector.READ_WRITE);

	       connections.addElement (conn);
	       responded = true;
	       conn.getResponseCode ();
	       // Attempts answer together: the increment is done under one lock.
	       synchronized (connections) {
		  successCount++;
	       }
	    } catch (InterruptedIOException e) {
	       // ignore
	    } catch (IllegalArgumentException e) {
	       firstError = e;
	       lastError = e;
	    } catch (SecurityException e) {
	       firstError = e;
	       lastError = e;
	    } catch (Throwable e) {
	       firstError = e;
	    } finally {
	       try {
		  if (conn != null) {
		     conn.close ();
		  }
	       } catch (Throwable e) {
	       }
	    }
	 }
      };

      Thread[] arr = new Thread[threadCount];
      for (int i = 0;
	    (i < arr.length) && (firstError == null); i++) {

	 try {
	    responded = false;
	    arr[i] = new Thread (attempt);
	    arr[i].start ();
	    // wait until the connection has been opened, or the attempt has ended without it
	    while (!responded && (firstError == null) && arr[i].isAlive ()) {
	       MiscUtils.yieldThread ();
	    }
	    MiscUtils.sleepMillis (100);
	    if (firstError != null) {
	       break;
	    }
	 } catch (Throwable e) {
	    arr[i] = null;
	 }
      }
      // Waits up to 10 s for a first success, polling every 500 ms.
      long timeout = System.currentTimeMillis () + 10000;
      do {
	 MiscUtils.sleepMillis (500);
      } while ((successCount == 0) && (timeout > System.currentTimeMillis ()));

      int old;
      if (successCount > 0) {
	 // Then waits in 1 s steps while the count keeps rising below threadCount.
	 do {
	    old = successCount;
	    if (successCount < threadCount) {
	       MiscUtils.sleepMillis (1000);
	    }
	 } while (old != successCount);
      }
      for (int i = 0; i < connections.size (); i++) {
	 try {
	    ((HttpConnection) (connections.elementAt (i))).close ();
	 } catch (Throwable e) { }
      }
      connections.removeAllElements ();
      if (callback != null) {
	 callback.onConnectionTestDone (successCount, lastError);
      }
      // Cleared last, so isRunning stays true through the callback.
      worker = null;
   }

}
