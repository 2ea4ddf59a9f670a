/*
 * Mutable bean holding the settings for one run: the product microservice and SVN endpoints, plus
 * product name, base version, tag, zip file and a WAR-only flag. Each field has a plain getter and
 * setter with no validation, so any value, including null, is stored as given.
 */
package org.wso2.updates.filegenerator.model.conf;

/**
 * Holds configuration parameters and environment variables
 */
public class Configuration {
    /**
     * Both endpoints start as empty ResourceEndpoint objects, so their getters return non-null
     * unless a setter is handed null.
     */
    private ResourceEndpoint productMS = new ResourceEndpoint();
    private ResourceEndpoint svn = new ResourceEndpoint();

    private String productName;
    private String baseVersion;
    private String tag;
    private String zipFile;
    /**
     * Defaults to false until setWarOnly is called.
     */
    private boolean warOnly;

    public ResourceEndpoint getProductMS() {
        return productMS;
    }

    public void setProductMS(ResourceEndpoint productMS) {
        this.productMS = productMS;
    }

    public ResourceEndpoint getSvn() {
        return svn;
    }

    public void setSvn(ResourceEndpoint svn) {
        this.svn = svn;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public void setBaseVersion(String baseVersion) {
        this.baseVersion = baseVersion;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getZipFile() {
        return zipFile;
    }

    public void setZipFile(String zipFile) {
        this.zipFile = zipFile;
    }

    public boolean isWarOnly() {
        return warOnly;
    }

    public void setWarOnly(boolean warOnly) {
        this.warOnly = warOnly;
    }
}
