/*
 * Checked exception that carries only a message; it wraps no cause.
 */
package org.wso2.updates.filegenerator.exception;

public class InvalidRequestFormatException extends Exception {

    public InvalidRequestFormatException(String msg) {
        super(msg);
    }
}
