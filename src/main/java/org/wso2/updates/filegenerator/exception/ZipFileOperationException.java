/*
 * Checked exception with a message and optional cause, declared by the zip extraction steps.
 */
package org.wso2.updates.filegenerator.exception;

public class ZipFileOperationException extends Exception {

    public ZipFileOperationException(String message) {
        super(message);
    }

    public ZipFileOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
