package org.wso2.updates.filegenerator.model.conf;

/**
 * Holds the username and password used to access a remote resource
 */
public class Credentials {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
