package org.wso2.updates.filegenerator.svn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.wso2.updates.filegenerator.model.conf.ResourceEndpoint;
import org.wso2.updates.filegenerator.svn.exception.SVNOperationException;
import org.wso2.updates.filegenerator.utils.Constants;

/**
 * SVN operations manager
 */
public class SVNManager {
    private static final Logger log = LoggerFactory.getLogger(SVNManager.class);
    private SVNClient svnClient;

    public SVNManager(ResourceEndpoint svnServer) {
        this.svnClient = new SVNClient(svnServer);
    }

    /**
     * Updates or create the product directory structure in the SVN repository
     *
     * @param productName product Name
     * @param baseVersion product baseVersion
     * @param tag         channel that the product belongs to (alpha, beta etc.)
     * @return URL of the product directory
     * @throws SVNException SVNException in making the directory
     */
    public SVNURL makeProductDirectory(String productName,
                                       String baseVersion,
                                       String tag) throws SVNException {
        // The repository layout is products/<productName>/<baseVersion>/<tag>, for example
        // products/x/1.0.0/alpha.
        List<String> productPathSegments = new ArrayList<>();
        productPathSegments.add(Constants.SVN_PRODUCTS_DIR);
        productPathSegments.add(productName);
        productPathSegments.add(baseVersion);
        productPathSegments.add(tag);

        SVNURL svnurl;
        try {
            String mkdirCommitMessage =
                    String.format("Make directories for %s-%s on %s channel", productName, baseVersion, tag);
            svnurl = svnClient.performSVNMkdir(productPathSegments, mkdirCommitMessage);
        } catch (SVNException svne) {
            // Only the "already exists" code is treated as success. The URL is rebuilt from the
            // same segments, so callers get the same URL whether or not the mkdir created
            // anything. Every other error propagates.
            if (svne.getErrorMessage().getErrorCode().getCode() ==
                Constants.SVN_DIRECTORY_ALREADY_EXISTS_ERROR_CODE) {
                // directory already exists so continue with the rest of the operations
                log.warn(String.format("SVN directory for %s-%s on %s channel already exists", productName, baseVersion,
                                       tag));
                svnurl = svnClient.resourceAppender(productPathSegments);
            } else {
                throw svne;
            }
        }
        return svnurl;
    }

    /**
     * SVN directory structure download
     *
     * @param svnurl      svnurl of the directory to be checked out
     * @param destination local path of the directory to be checked out
     * @throws SVNOperationException SVNOperationException while ensuring destination directory exists
     * @throws SVNException          SVNException in checking out files
     */
    public void checkoutProductDirectory(SVNURL svnurl, Path destination) throws SVNOperationException,
                                                                                 SVNException {
        try {
            // This is a no-op when the directory already exists. It has to come before the
            // checkout so that the target path is present.
            Files.createDirectories(destination);
        } catch (IOException e) {
            throw new SVNOperationException("Exception occurred when creating " + destination.toString() +
                                            "directory for SVN checkout", e);
        }
        svnClient.performSVNCheckout(svnurl, destination);
    }

    /**
     * Commits the pack to the SVN
     *
     * @param filePath      path of the pack to be committed to the SVN
     * @param commitMessage commit message for the pack
     * @throws SVNException SVNException in commiting the pack to SVN
     */
    public void commitPackToSVN(Path filePath, String commitMessage) throws SVNException {
        // The file is scheduled for addition first so that a new pack is included in the commit.
        // Only this one path is committed.
        svnClient.performSVNAdd(new File[] { filePath.toFile() });
        svnClient.performSVNCommit(new File[] { filePath.toFile() }, commitMessage);

    }
}
