package unnamed;

/**
 * Interface for objects that are notified when an asynchronous task has finished.
 */
public interface LoadListener {
	/**
	 * Receives the finished task; PageFlipView ignores any but its pending one.
	 */
	void onLoaded(CallbackTask result);
}
