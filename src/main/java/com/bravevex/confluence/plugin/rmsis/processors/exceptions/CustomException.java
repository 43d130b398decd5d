/*
 * Checked exception that carries a message and, optionally, the cause it wraps.
 */
package com.bravevex.confluence.plugin.rmsis.processors.exceptions;

public class CustomException extends Exception {

    public CustomException(String message) {
        super(message);
    }

    public CustomException(String message, Throwable cause) {
        super(message, cause);
    }
}
