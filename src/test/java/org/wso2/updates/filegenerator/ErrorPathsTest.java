/*
 * Calls single parts of the generator directly, not through Application.main, to check failure
 * paths and one repeated call. Each test fills the config.yaml placeholders through
 * TestSupport.configure and then builds the configuration with loadConfig. The products endpoint
 * given points to a port where nothing listens.
 */
package org.wso2.updates.filegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.wso2.updates.filegenerator.exception.DuplicateFileException;
import org.wso2.updates.filegenerator.exception.FileGeneratorException;
import org.wso2.updates.filegenerator.exception.InvalidRequestFormatException;
import org.wso2.updates.filegenerator.manager.FileGenerateManager;
import org.wso2.updates.filegenerator.model.conf.Configuration;
import org.wso2.updates.filegenerator.svn.SVNManager;
import org.wso2.updates.filegenerator.utils.Utils;

public class ErrorPathsTest {

    /** Nothing listens here: these runs fail before they post. */
    private static final String UNUSED_ENDPOINT = "http://127.0.0.1:9/products";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Configuration loadConfig() {
        // Resolves config.yaml against the working directory ".".
        return Utils.loadConfig(".", "config.yaml", Configuration.class);
    }

    @Test
    public void warWithTwoPomFilesIsRejected() throws Exception {
        // api.war gets two poms at different paths, so addFiles must reject the war with
        // DuplicateFileException.
        Path zip = TestSupport.pack(folder.getRoot().toPath(),
                TestSupport.packFiles("META-INF/maven/org.example/api/pom.xml", "WEB-INF/pom.xml"));
        TestSupport.configure(zip, UNUSED_ENDPOINT, "ga", true);

        FileGenerateManager manager = new FileGenerateManager(loadConfig());

        assertThrows(DuplicateFileException.class, manager::addFiles);
    }

    @Test
    public void productInfoValidationNamesTheMissingField() {
        // A null value and an empty value both count as missing. Each message names the JSON key,
        // not the Java parameter.
        assertEquals("'product-name' not found in the request.", assertThrows(InvalidRequestFormatException.class,
                () -> Utils.validateProductInfoInRequest(null, "1.0.0", "ga")).getMessage());
        assertEquals("'product-version' not found in the request.", assertThrows(InvalidRequestFormatException.class,
                () -> Utils.validateProductInfoInRequest("prod", "", "ga")).getMessage());
        assertEquals("'tag' not found in the request.", assertThrows(InvalidRequestFormatException.class,
                () -> Utils.validateProductInfoInRequest("prod", "1.0.0", null)).getMessage());
    }

    @Test
    public void existingProductDirectoryGivesTheSameUrl() throws Exception {
        // This test needs the SVN server. Only the svn section of the loaded configuration is used
        // here.
        TestSupport.configure(folder.getRoot().toPath(), UNUSED_ENDPOINT, "ga", false);
        SVNManager svnManager = new SVNManager(loadConfig().getSvn());
        String tag = "t" + System.currentTimeMillis();

        // Two calls with the same tag must give the same URL, so a directory that already exists
        // does not make the second call fail.
        assertEquals(svnManager.makeProductDirectory("prod", "1.0", tag),
                svnManager.makeProductDirectory("prod", "1.0", tag));
    }

    @Test
    public void packEntryOutsideItsFolderIsRejected() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("prod-1.0/", null);
        // An entry under the pack folder that climbs two levels out through "..". addFiles must
        // refuse it with FileGeneratorException.
        entries.put("prod-1.0/../../evil.txt", "evil".getBytes());
        // Written directly rather than through pack, which would also add a folder entry for this
        // path.
        Path zip = Files.write(folder.getRoot().toPath().resolve("prod-1.0.zip"), TestSupport.zip(entries));
        TestSupport.configure(zip, UNUSED_ENDPOINT, "t" + System.currentTimeMillis(), false);

        FileGenerateManager manager = new FileGenerateManager(loadConfig());

        assertThrows(FileGeneratorException.class, manager::addFiles);
    }
}
