/*
 * IllegalArgumentException subtype that only passes its message to the parent constructor.
 */
package unnamed;

final class InvalidArgumentException extends IllegalArgumentException {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
