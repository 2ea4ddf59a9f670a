/*
 * Shared constants: the config file name, path pieces, the SVN error code for an existing
 * directory, hash algorithm names and the JSON keys used in requests and responses.
 */
package org.wso2.updates.filegenerator.utils;

/**
 * Class holding constants
 */
public class Constants {
    /**
     * When this class is passed to Utils.getSystemVariableValue, a variable name has its dots
     * turned into underscores and is upper-cased, so config.file resolves to this field.
     */
    public static final String CONFIG_FILE = "config.yaml";
    public static final String POM_XML_FILE = "pom.xml";
    public static final String URL_PATH_SEPARATOR = "/";
    public static final String TEMP_DIR = "tmp";
    /**
     * SVNManager.makeProductDirectory compares a failed mkdir's error code with this value; on a
     * match it logs a warning and rebuilds the existing directory URL instead of failing.
     */
    public static final int SVN_DIRECTORY_ALREADY_EXISTS_ERROR_CODE = 175005;
    /**
     * First path segment of the product directories in the SVN repository.
     */
    public static final String SVN_PRODUCTS_DIR = "products";
    public static final String HASH_MD5 = "MD5";
    public static final String HASH_SHA256 = "SHA-256";

    /**
     * JSON parameter names used in the API requests and responses
     */
    public static class JsonParamNames {
        public static final String PRODUCT_NAME = "product-name";
        public static final String PRODUCT_VERSION = "product-version";
        public static final String TAG = "tag";
        public static final String FILES = "files-info";
        public static final String WARS = "wars";
        public static final String PLATFORM_VERSION = "platform-version";
        public static final String WAR_NAME = "war-name";
        public static final String FILE_PATH = "file-path";
        public static final String CONTENT_FILES = "content-files";
        public static final String MAVEN_INFO = "maven-info";
        public static final String GROUP_ID = "group-id";
        public static final String ARTIFACT_ID = "artifact-id";
        public static final String PACKAGING = "packaging";
        public static final String VERSION = "version";
        public static final String LIST = "list";
    }
}
