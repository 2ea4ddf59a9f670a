package org.wso2.updates.filegenerator.model;

import java.util.List;

import org.wso2.updates.filegenerator.model.rs.MavenInfo;

/**
 * Holds the files listed in a war file and the Maven information of its pom.xml
 */
public class WarFileContent {
    private final List<String> files;
    private final MavenInfo mavenInfo;

    public WarFileContent(List<String> files, MavenInfo mavenInfo) {
        this.files = files;
        this.mavenInfo = mavenInfo;
    }

    public List<String> getFiles() {
        return files;
    }

    public MavenInfo getMavenInfo() {
        return mavenInfo;
    }
}
