/*
 * Checked exception for file generation failures, carrying a message and an optional cause.
 */
package org.wso2.updates.filegenerator.exception;

public class FileGeneratorException extends Exception {

    public FileGeneratorException(String msg) {
        super(msg);
    }

    public FileGeneratorException(String msg, Throwable e) {
        super(msg, e);
    }
}
