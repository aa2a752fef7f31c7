package unnamed;

/**
 * Told by HttpSession when the response of the batch it was registered for (addListener) has
 * been read, or the batch failed.
 */
public interface ResponseListener
{
	void onResponse(short requestId, boolean success);
}
