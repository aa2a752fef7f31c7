/*
 * Non-reentrant lock built on this object's monitor: acquire waits while locked, release clears
 * the flag and wakes one waiter; release does not check which thread holds it.
 */
package unnamed;

public final class Mutex {

    public boolean locked;

    public Mutex() {
        locked = false;
    }

    public final void acquire() throws InterruptedException {
        synchronized(this) {
            try {
                while (locked) {
                    wait();
                }

                locked = true;
            } catch (InterruptedException ie) {
                // Passes on a wake-up this interrupted waiter may have taken, so another waiter is
                // not left sleeping.
                notify();
                throw ie;
            }
        }
    }

    public final synchronized void release() {
        locked = false;
        notify();
    }
}
