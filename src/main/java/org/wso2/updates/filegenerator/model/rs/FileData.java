package org.wso2.updates.filegenerator.model.rs;

import com.google.gson.annotations.SerializedName;

import org.wso2.updates.filegenerator.utils.Constants;

/**
 * Path, checksums and SVN URL of a file in the product distribution, as sent to the Products micro service
 */
public class FileData {
    @SerializedName(Constants.JsonParamNames.FILE_PATH)
    private String filePath;
    private String md5sum;
    private String sha256;
    private String url;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
