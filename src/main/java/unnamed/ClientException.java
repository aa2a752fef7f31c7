package unnamed;

/**
 * Unchecked failure of the client, thrown where no throws clause is declared.
 */
public final class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }
}
