/*
 * Checked exception carrying only a message. ClientSession throws it for a freed session or a null
 * password hash.
 */
package com.vellemex.ghostapp.sdk;

public class GhostmailException extends Exception {

    private static final long serialVersionUID = -134871832982113002L;

    public GhostmailException(String message) {
        super(message);
    }

}
