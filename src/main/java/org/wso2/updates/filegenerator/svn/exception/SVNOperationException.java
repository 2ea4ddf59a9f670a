/*
 * Checked exception that SVNManager.checkoutProductDirectory throws, wrapping the IOException,
 * when it cannot create the local checkout directory.
 */
package org.wso2.updates.filegenerator.svn.exception;

/**
 * Exception class for SVN operation exceptions
 */
public class SVNOperationException extends Exception {
    public SVNOperationException(String message) {
        super(message);
    }

    public SVNOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
