/*
 * Posts a product's file listing as JSON over HTTP with basic authentication. addProductFiles gets
 * a WebResource from getServiceClient, which builds a Jersey client from the configured endpoint
 * and credentials on first use. It then caches the resource by path, so later calls on the same
 * instance reuse the same client. Any status other than 201 Created is logged with the service's
 * error body and becomes a RuntimeException.
 */
package org.wso2.updates.filegenerator.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.wso2.updates.filegenerator.model.conf.ResourceEndpoint;
import org.wso2.updates.filegenerator.model.rs.ProductFileRequest;
import org.wso2.updates.filegenerator.utils.Constants;

/**
 * ProductsApiClient class for sending a POST request to the Products micro service
 */
public class ProductsApiClient {

    private static final Logger logger = Logger.getLogger(ProductsApiClient.class.getName());

    private final ResourceEndpoint resource;
    /**
     * Cache of built resources keyed by the relative path passed to getServiceClient; each entry
     * keeps its own client alive.
     */
    private Map<String, WebResource> webResourceMap = new HashMap<>();

    public ProductsApiClient(ResourceEndpoint resource) {
        this.resource = resource;
    }

    /**
     * Adds product files to the Product MS by sending a POST request.
     *
     * @param productFileRequest ProductFileRequest object
     */
    public void addProductFiles(ProductFileRequest productFileRequest) {

        // The same fixed relative path is used on every call, so after the first post the cached
        // resource is returned.
        WebResource serviceClient = getServiceClient(Constants.JsonParamNames.LIST);

        logger.log(Level.INFO, "Sending HTTP 'POST' request to " + serviceClient.getURI() + " for " +
                productFileRequest.getProductName() + "-" + productFileRequest.getProductVersion() + "." +
                productFileRequest.getTag());

        logger.log(Level.INFO, new Gson().toJson(productFileRequest));

        // The request is serialized again here, giving the same JSON that was logged just above.
        ClientResponse clientResponse = serviceClient
                .type("application/json")
                .post(ClientResponse.class, new Gson().toJson(productFileRequest));

        logger.log(Level.INFO, "Response status code is " + clientResponse.getStatus());

        // Only 201 counts as success; even another 2xx status, such as 200, fails the upload.
        if (clientResponse.getStatus() != Response.Status.CREATED.getStatusCode()) {

            String clientResponseBody = clientResponse.getEntity(String.class);

            if (clientResponseBody != null) {

                // The error body is expected to be a JSON object whose "error" member holds the
                // service's details.
                JsonObject errorObject = new JsonParser().parse(clientResponseBody).getAsJsonObject()
                        .getAsJsonObject("error");
                logger.log(Level.SEVERE, "Error occurred while posting to the products microservice "
                        + errorObject.toString());
            }

            // Unchecked, so it passes through the caller's multi-catch of checked exceptions.
            throw new RuntimeException("Error occurred while posting to the products microservice.");
        }

        clientResponse.close();
        logger.log(Level.INFO, "Posted the product information to the Products Microservice.");
    }

    /**
     * Get a WebResource Object
     *
     * @param resourceUrl URL of the resource
     * @return WebResource
     */
    private WebResource getServiceClient(String resourceUrl) {

        if (webResourceMap.containsKey(resourceUrl)) {
            return webResourceMap.get(resourceUrl);
        }

        Client client = null;
        try {
            client = Client.create();
            // The filter adds the configured credentials to every request sent through this
            // client.
            client.addFilter(new HTTPBasicAuthFilter(this.resource.getCredentials().getUsername(),
                    this.resource.getCredentials().getPassword()));
            String serviceUrl = this.resource.getEndpoint();
            if (!serviceUrl.endsWith("/")) {
                serviceUrl += "/";
            }
            serviceUrl += resourceUrl;
            WebResource resource = client.resource(serviceUrl);
            webResourceMap.put(resourceUrl, resource);
            return resource;
        } catch (RuntimeException e) {
            // The client stays alive on success, as the cached resource sends its requests through it.
            if (client != null) {
                client.destroy();
            }
            throw e;
        }
    }
}
