/*
 * Replacement for the MantisConnect Java client, which no registry serves: only the members that
 * the bug-report client calls.
 */
package org.mantisbt.connect;

/** Any failure talking to the web service; the message is the server's own. */
public class MCException extends Exception {

    public MCException(String message) {
        super(message);
    }

    public MCException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
