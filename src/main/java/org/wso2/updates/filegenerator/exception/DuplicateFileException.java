package org.wso2.updates.filegenerator.exception;

/**
 * Checked exception signalling that a file which must be unique, such as the pom.xml of a war, occurs more
 * than once.
 */
public class DuplicateFileException extends Exception {

    public DuplicateFileException(String msg) {
        super(msg);
    }
}
