package org.wso2.updates.filegenerator.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.wso2.updates.filegenerator.exception.FileGeneratorException;
import org.wso2.updates.filegenerator.exception.InvalidRequestFormatException;
import org.wso2.updates.filegenerator.exception.ZipFileOperationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.BeanAccess;

/**
 * Utility class for the update manager
 */
public class Utils {

    private static Logger logger = Logger.getLogger(Utils.class);

    /**
     * Matches ${name} and captures name as group 1. The name stops at the first '}', so "${a}b}"
     * captures "a", and "${}" captures an empty name.
     */
    private static final Pattern varPattern = Pattern.compile("\\$\\{([^}]*)}");

    /**
     * This  method loads a yaml properties file into the given bean
     *
     *
     * @param sysConf                system property name that holds the configuration file path
     * @param fileName               file name specifed in the source code
     * @param clazz                  class for in which the yaml deserialization is done
     * @param constantClazz          properties in the config file are taken from the system properties
     * @param <T>                    config object class
     * @return loaded configuration object
     */
    public static <T> T loadConfig(String sysConf, String fileName, Class<T> clazz, Class constantClazz) {
        // Read the Config file
        String updateManagerConfigFilePath = System.getProperty(sysConf);
        String yamlFileString;
        InputStream updateManagerConfigInputStream = null;
        try {
            // if the system conf is not set, load the local config file else read the specified config file
            if (updateManagerConfigFilePath == null) {
                // A path given through the system property takes precedence over the classpath
                // resource.
                updateManagerConfigInputStream = Utils.class.getClassLoader().getResourceAsStream(fileName);
                if (updateManagerConfigInputStream == null) {
                    throw new RuntimeException("Config File does not exist: " + fileName);
                }
            } else {
                File file = new File(updateManagerConfigFilePath);
                updateManagerConfigInputStream = new FileInputStream(file);
            }

            try (Scanner scanner = new Scanner(updateManagerConfigInputStream, StandardCharsets.UTF_8.name())) {
                // The "\A" delimiter makes the whole stream a single token. An empty file makes
                // next() throw NoSuchElementException.
                yamlFileString = scanner.useDelimiter("\\A").next();
                // Placeholders are replaced in the raw text before YAML parsing, so substituted
                // values are parsed as YAML.
                yamlFileString = substituteVariables(yamlFileString, constantClazz);
            }

        } catch (IOException e) {
            // This also covers FileNotFoundException when the configured path does not exist.
            throw new RuntimeException("Config File does not exist: " + updateManagerConfigFilePath);
        } finally {
            try {
                if (updateManagerConfigInputStream != null) {
                    updateManagerConfigInputStream.close();
                }
            } catch (IOException e) {
                throw new RuntimeException("Error closing inputstream: ", e);
            }
        }
        Yaml yaml = new Yaml();
        // FIELD access writes fields directly, so the target class does not need setters for the
        // loaded keys.
        yaml.setBeanAccess(BeanAccess.FIELD);

        return yaml.loadAs(yamlFileString, clazz);
    }


    /**
     * This method loads a yaml properties file into the given bean
     * @param sysConf system property name that holds the configuration file path
     * @param fileName file name specifed in the source code
     * @param clazz class for in which the yaml deserialization is done
     * @param <T> config object class
     * @return loaded configuration object
     */
    public static <T> T loadConfig(String sysConf, String fileName, Class<T> clazz) {

        // With no constant class, placeholders resolve only from system properties and environment
        // variables.
        return loadConfig(sysConf, fileName, clazz, null);

    }


    /**
     * This method substitutes the variables in the specified string with system variables,
     * defined through either `-Dprop` or through `ENV`.
     *
     * @param value String in which the variables are substituted
     * @param constantClazz Constant class to check if a constant is defined for the system
     *                      variable.
     * @return String with substituted system variables
     */
    public static String substituteVariables(String value, Class constantClazz) {
        Matcher matcher = varPattern.matcher(value);
        // With no placeholder at all, the input is returned unchanged.
        if (!matcher.find()) {
            return value;
        }
        StringBuffer sb = new StringBuffer();
        String sysPropKey;
        do {
            sysPropKey = matcher.group(1);
            String sysPropValue = getSystemVariableValue(sysPropKey, null, constantClazz);
            // A missing or empty value aborts the whole substitution. No default value is applied
            // here.
            if (sysPropValue == null || sysPropValue.length() == 0) {
                String msg = "System property " + sysPropKey + " is not specified";
                logger.error(msg);
                throw new RuntimeException(msg);
            }
            // appendReplacement treats backslashes and dollar signs as escapes and group references,
            // so they are quoted to come out literally. For example, C:\tmp stays C:\tmp in the result.
            sysPropValue = Matcher.quoteReplacement(sysPropValue);
            matcher.appendReplacement(sb, sysPropValue);
        } while (matcher.find());
        matcher.appendTail(sb);
        return sb.toString();
    }


    /**
     * Get variable value either from system property or environment variable.
     *
     * @param variableName system / env variable name to be retrieved.
     * @param defaultValue value to be used in case system / env variable is not specified.
     * @param constantClass Constant class to check if a constant is defined for the system
     *                      variable.
     * @return value that corresponds to the provided name.
     */
    public static String getSystemVariableValue(String variableName, String defaultValue, Class constantClass) {
        // Lookup order is system property, then environment variable, then constant field, then
        // defaultValue.
        String value = System.getProperty(variableName);
        if (value != null) {
            return value;
        }

        value = System.getenv(variableName);
        if (value != null) {
            return value;
        }

        if (constantClass != null) {
            try {
                // For example, "svn.password" maps to the field name "SVN_PASSWORD". getField
                // finds public fields only, and a non-String field throws ClassCastException on
                // the cast.
                String constant = variableName.replaceAll("\\.", "_").toUpperCase(Locale.ROOT);
                Field field = constantClass.getField(constant);
                value = (String) field.get(constant);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Ignore
            }
            // defaultValue is applied only when constantClass is non-null. Otherwise null is
            // returned.
            if (value == null) {
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * Validates product information in the request
     *
     * @param productName    product name
     * @param productVersion product baseVersion
     * @param tag            channel that the product belongs to (alpha, beta etc.)
     * @throws InvalidRequestFormatException if the request does not have the necessary product information
     */
    public static void validateProductInfoInRequest(String productName, String productVersion, String tag)
            throws InvalidRequestFormatException {
        // Fields are checked in order and only the first missing one is reported. An empty string
        // is treated the same as null.
        if (productName == null || productName.isEmpty()) {
            throw new InvalidRequestFormatException(
                    "'" + Constants.JsonParamNames.PRODUCT_NAME + "' not found in the request.");
        } else if (productVersion == null || productVersion.isEmpty()) {
            throw new InvalidRequestFormatException(
                    "'" + Constants.JsonParamNames.PRODUCT_VERSION + "' not found in the request.");
        } else if (tag == null || tag.isEmpty()) {
            throw new InvalidRequestFormatException(
                    "'" + Constants.JsonParamNames.TAG + "' not found in the request.");
        }
    }

    /**
     * Deletes a directory (recursively)
     *
     * @param destinationDirPath path of the directory that needs to be deleted
     * @throws IOException IOException in deleting the directory
     */
    public static void deleteDirectory(Path destinationDirPath) throws IOException {
        // commons-io returns without error when the directory does not exist.
        FileUtils.deleteDirectory(destinationDirPath.toFile());
    }

    /**
     * Creates the directory structure for the given path
     *
     * @param destinationDirPath path of the directory structure to be created
     * @throws IOException IOException in creating the directory structure
     */
    public static void createDirectories(Path destinationDirPath) throws IOException {
        Files.createDirectories(destinationDirPath);
    }

    /**
     * Extracts a zipped entry from the zipFile object into the destination
     *
     * @param destinationParentDirPath path to the parent directory in the destination where the zipped file should
     *                                 be extracted
     * @param fileName                 relative path of the zipped file (including the filename)
     * @param zipArchive               zip file archive that contains the files that need to be extracted
     * @param zipEntry                 zipped entry that needs to be extracted
     * @return Extracted file
     * @throws IOException             IOException in extracting the zipped entry
     * @throws ZipFileOperationException ZipFileOperationException if the entry resolves outside the destination
     *                                   directory
     */
    public static File extractZipEntry(Path destinationParentDirPath, String fileName, ZipFile zipArchive,
                                       ZipEntry zipEntry) throws IOException, ZipFileOperationException {
        // The parent is created first. The entry path is then validated before any bytes are
        // written.
        createDirectories(destinationParentDirPath);
        File destinationFile = createNewFile(destinationParentDirPath, fileName, zipEntry);
        try (InputStream zippedFileInputStream = zipArchive.getInputStream(zipEntry);
             FileOutputStream destinationFileOutputStream = new FileOutputStream(destinationFile);) {
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of stream, so the loop copies in chunks of up to 1024 bytes
            // until then.
            while ((length = zippedFileInputStream.read(bytes)) > 0) {
                destinationFileOutputStream.write(bytes, 0, length);
            }
        } catch (IOException e) {
            throw new IOException("Exception occurred in extracting the " + fileName + " file from archive", e);
        }
        return destinationFile;
    }

    /**
     * Resolves the destinationDirPath + fileName file after canonicalization.
     *
     * Rejects entries whose canonical path lies outside the destination directory (Zip Slip mitigation).
     *
     * @param destinationDirPath destination root directory
     * @param fileName relative path of the zipped file (including the filename)
     * @param zipEntry zip entry to be unzipped
     * @return File object for the destination
     * @throws ZipFileOperationException ZipFileOperationException if the entry resolves outside the destination
     *                                   directory
     * @throws IOException IOException in constructing the canonical path
     */
    public static File createNewFile(Path destinationDirPath, String fileName,
                                     ZipEntry zipEntry) throws ZipFileOperationException, IOException {
        // A fileName containing ".." or an absolute-looking path can resolve outside
        // destinationDirPath, which the check below rejects.
        Path destinationFilePath = Paths.get(destinationDirPath.toString(), fileName);
        File destinationFile = new File(destinationFilePath.toString());
        try {
            String canonicalDestinationFilePath = destinationFile.getCanonicalPath();
            String canonicalDestinationDirPath = destinationDirPath.toFile().getCanonicalPath();
            // Appending the separator stops a sibling such as /tmp/out2 from passing for /tmp/out.
            // It also rejects a fileName that resolves to the directory itself.
            if (!canonicalDestinationFilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                throw new ZipFileOperationException("Zip Slip occurred in extracting " + zipEntry.getName());
            }
        } catch (IOException e) {
            throw new IOException("Exception occurred in constructing the canonical path", e);
        }
        return destinationFile;
    }

    /**
     * Generates hash for the given file
     *
     * @param filepath path of the file for which the hash needs to be generated
     * @param algorithm hashing algorithm
     * @return hash of the file
     * @throws FileGeneratorException FileGeneratorException in reading or hashing the file
     */
    public static String generateFileHash(Path filepath, String algorithm) throws FileGeneratorException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // The whole file is read into memory at once.
            md.update(Files.readAllBytes(filepath));
            byte[] digest = md.digest();
            // Produces uppercase hex with two characters per byte: 32 characters for MD5 and 64
            // for SHA-256.
            return DatatypeConverter
                    .printHexBinary(digest);
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new FileGeneratorException("Error while obtaining md5 checksum of file", e);
        }
    }
}
