/*
 * Loads the run configuration, then hands it to FileGenerateManager, whose addFiles reads the
 * product archive, gathers file data and posts it to the products service. Checked failures from
 * any of those steps are caught here, logged at SEVERE and printed, so the program ends normally.
 * Unchecked exceptions, such as the one the products client throws on a rejected request, are not
 * caught.
 */
package org.wso2.updates.filegenerator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.tmatesoft.svn.core.SVNException;
import org.wso2.updates.filegenerator.exception.DuplicateFileException;
import org.wso2.updates.filegenerator.exception.FileGeneratorException;
import org.wso2.updates.filegenerator.exception.FileOperationException;
import org.wso2.updates.filegenerator.exception.ZipFileOperationException;
import org.wso2.updates.filegenerator.manager.FileGenerateManager;
import org.wso2.updates.filegenerator.model.conf.Configuration;
import org.wso2.updates.filegenerator.svn.exception.SVNOperationException;
import org.wso2.updates.filegenerator.utils.Constants;
import org.wso2.updates.filegenerator.utils.Utils;

public class Application {

    private static final Logger logger = Logger.getLogger(Application.class.getName());

    public static void main( String[] args ) {

        logger.log(Level.INFO, "Started the application.");
        logger.log(Level.FINE, "Reading the configuration.");
        // "." makes the configuration file path relative to the process's working directory.
        Configuration config = Utils.loadConfig(".", Constants.CONFIG_FILE, Configuration.class);

        FileGenerateManager fileGenerateManager = new FileGenerateManager(config);

        try {
            fileGenerateManager.addFiles();

            logger.log(Level.INFO, "Successfully inserted the product file information for '" +
                    config.getProductName() + "-" + config.getBaseVersion() + "." + config.getTag() + "'.");

        } catch (IOException | DuplicateFileException | XmlPullParserException | ZipFileOperationException |
                FileOperationException | SVNOperationException | SVNException | FileGeneratorException e) {

            // The logged throwable is the exception's cause, which may be null; the full trace
            // still comes from printStackTrace.
            logger.log(Level.SEVERE, e.getMessage(), e.getCause());
            e.printStackTrace();
        }
    }
}
