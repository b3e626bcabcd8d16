/*
 * Unchecked exception carrying a message for a failed update step.
 */
package gym.updater;

public class UpdateException extends RuntimeException {
    public UpdateException(String msg) {
        super(msg);
    }
}
