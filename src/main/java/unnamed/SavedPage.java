package unnamed;

/**
 * A stored page: its state and the stream its content is loaded from.
 */
public final class SavedPage extends ViewState {
	/**
	 * Rewound after each load so it can be read again.
	 */
	public SizedDataReader stream;
}
