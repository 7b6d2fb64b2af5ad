/*
 * Carries only a message to BaseException and adds no behavior.
 */
package app.error;

import app.core.BaseException;

public final class MessageException extends BaseException {
    public MessageException(String message) {
        super(message);
    }
}
