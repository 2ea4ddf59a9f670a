package org.wso2.updates.filegenerator.model.rs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.wso2.updates.filegenerator.utils.Constants;

/**
 * A war file in the product distribution with its content files and Maven information, as sent to the
 * Products micro service
 */
public class WarFile {
    @SerializedName(Constants.JsonParamNames.WAR_NAME)
    private String warName;
    @SerializedName(Constants.JsonParamNames.FILE_PATH)
    private String filePath;
    @SerializedName(Constants.JsonParamNames.CONTENT_FILES)
    private List<String> contentFiles;
    @SerializedName(Constants.JsonParamNames.MAVEN_INFO)
    private MavenInfo mavenInfo;

    public void setWarName(String warName) {
        this.warName = warName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setContentFiles(List<String> contentFiles) {
        this.contentFiles = contentFiles;
    }

    public void setMavenInfo(MavenInfo mavenInfo) {
        this.mavenInfo = mavenInfo;
    }
}
