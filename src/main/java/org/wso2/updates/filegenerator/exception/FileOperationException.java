package org.wso2.updates.filegenerator.exception;

/**
 * Checked failure while creating or deleting files and directories.
 */
public class FileOperationException extends Exception {

    public FileOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
