/*
 * Carries the Maven coordinates of a war file for the JSON body posted to the Products micro
 * service. Gson writes each field under the name held in Constants.JsonParamNames. The class has
 * setters but no getters, so the values are read back only when the object is serialized.
 */
package org.wso2.updates.filegenerator.model.rs;

import com.google.gson.annotations.SerializedName;

import org.wso2.updates.filegenerator.utils.Constants;

/**
 * Maven coordinates of a war file, as sent to the Products micro service
 */
public class MavenInfo {
    /**
     * ApplicationTest expects these four fields posted as group-id, artifact-id, packaging and
     * version.
     */
    @SerializedName(Constants.JsonParamNames.GROUP_ID)
    private String groupId;
    @SerializedName(Constants.JsonParamNames.ARTIFACT_ID)
    private String artifactId;
    @SerializedName(Constants.JsonParamNames.PACKAGING)
    private String packaging;
    @SerializedName(Constants.JsonParamNames.VERSION)
    private String version;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
