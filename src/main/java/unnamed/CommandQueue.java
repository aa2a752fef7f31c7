/*
 * Holds up to 30 GridPosition commands in a fixed array and hands them one at a time, first in
 * first out, to a GameScreen. push adds a command and, on the first push while idle, schedules the
 * queue on the render host. flushOne removes the head and dispatches it. push and removeAt lock
 * the queue, but dispatch runs outside the lock.
 */
package unnamed;

public final class CommandQueue {
    private static byte capacity = 30;
    private GridPosition[] items;
    private int count;
    private GameScreen target;
    private boolean idle;

    public CommandQueue(GameScreen target) {
        this.target = target;
        items = new GridPosition[capacity];
        count = 0;
        idle = true;
    }

    public final synchronized void push(GridPosition command) {
        // A null command, or any command once all 30 slots are full, is dropped without notice.
        if (count < items.length && command != null) {
            // A selected command at the same coordinates as the last queued one replaces it rather
            // than taking a new slot, so repeated selections of one cell collapse into one entry.
            if (!command.selected || count <= 0 || !command.sameCoordinates(items[count - 1])) {
                items[count++] = command;
            } else {
                items[count - 1] = command;
            }
            if (idle) {
                idle = false;
                UiManager.getInstance().renderHost.schedule(this);
            }
        }
    }

    public final boolean flushOne() {
        GridPosition pos;
        if ((pos = removeAt(0)) != null) {
            try {
                target.dispatchEvent(pos);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        boolean hasMore;
        return hasMore = pos != null;
    }

    private synchronized GridPosition removeAt(int i) {
        GridPosition pos = null;
        if (i > -1 && i < count) {
            pos = items[i];
            count--;
            // Later items shift down one slot to keep queue order, and the freed last slot is
            // nulled.
            for (int idx = i; idx < count; idx++) {
                items[idx] = items[idx + 1];
            }
            items[count] = null;
        }
        return pos;
    }

    /**
     * Dispatches at most one command per call and returns true whether or not anything was queued.
     */
    public final boolean flush() {
        if (count > 0) {
            flushOne();
        }
        return true;
    }
}
