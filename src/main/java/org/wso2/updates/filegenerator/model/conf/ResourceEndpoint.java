package org.wso2.updates.filegenerator.model.conf;

/**
 * Holds the endpoint URL and the credentials of a remote resource
 */
public class ResourceEndpoint {
    private String endpoint;
    private Credentials credentials = new Credentials();

    public String getEndpoint() {
        return endpoint;
    }

    public Credentials getCredentials() {
        return credentials;
    }
}
