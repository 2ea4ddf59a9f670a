/*
 * Request body for the Products micro service. The product name, version and tag are fixed at
 * construction, while the file list and war list are set afterwards. Gson names each field by its
 * Constants.JsonParamNames value.
 */
package org.wso2.updates.filegenerator.model.rs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.wso2.updates.filegenerator.utils.Constants;

/**
 * Request body posted to the Products micro service with the file and war file information of a product
 */
public class ProductFileRequest {
    @SerializedName(Constants.JsonParamNames.PRODUCT_NAME)
    private String productName;
    @SerializedName(Constants.JsonParamNames.PRODUCT_VERSION)
    private String productVersion;
    @SerializedName(Constants.JsonParamNames.TAG)
    private String tag;
    @SerializedName(Constants.JsonParamNames.FILES)
    private List<FileData> files;
    @SerializedName(Constants.JsonParamNames.WARS)
    private List<WarFile> wars;

    public ProductFileRequest(String productName, String productVersion, String tag) {
        this.productName = productName;
        this.productVersion = productVersion;
        this.tag = tag;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getTag() {
        return tag;
    }

    /**
     * A list left null is omitted by Gson's default settings. The war-only test expects no
     * files-info member in the post.
     */
    public void setFiles(List<FileData> files) {
        this.files = files;
    }

    public void setWars(List<WarFile> wars) {
        this.wars = wars;
    }
}
