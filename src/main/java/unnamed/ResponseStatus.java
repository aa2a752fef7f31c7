package unnamed;

/**
 * Response result code and message; only code 0 counts as success.
 */
public final class ResponseStatus {

    public short code;
    public String message;

    public final boolean isSuccess() {
        return code == 0;
    }
}
