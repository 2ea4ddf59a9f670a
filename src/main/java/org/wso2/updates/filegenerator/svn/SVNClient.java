package org.wso2.updates.filegenerator.svn;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.wso2.updates.filegenerator.model.conf.ResourceEndpoint;
import org.wso2.updates.filegenerator.svn.exception.SVNOperationException;

/**
 * SVN client operations
 */
public class SVNClient {
    private ResourceEndpoint svnServer;
    private SVNClientManager svnClientManager;

    public SVNClient(ResourceEndpoint svnServer) {
        this.svnServer = svnServer;
        // Registers SVNKit's http/https (DAV) protocol support. It must run before the client
        // manager touches any repository URL.
        DAVRepositoryFactory.setup();
        DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
        // The endpoint must carry non-null credentials, since they are read here while the client
        // is built.
        svnClientManager = SVNClientManager.newInstance(options, svnServer.getCredentials().getUsername(),
                                                        svnServer.getCredentials().getPassword());
    }

    /**
     * Creates a directory in the SVN repository with a single commit
     *
     * @param pathSegments  list of path segments of the SVN URL where the directory should be created
     * @param commitMessage commit message for the directory creation SVN commit
     * @return URL of the created SVN directory
     * @throws SVNException SVNException in creating the directory
     */
    public SVNURL performSVNMkdir(List<String> pathSegments, String commitMessage) throws SVNException {
        SVNURL svnurl = resourceAppender(pathSegments);
        SVNCommitClient svnCommitClient = svnClientManager.getCommitClient();
        // makeParents is true, so any missing intermediate directories are created in the same
        // single commit. A target that already exists fails with an SVNException, which SVNManager
        // recovers from.
        svnCommitClient.doMkDir(new SVNURL[] { svnurl }, commitMessage, null, true);
        return svnurl;
    }

    /**
     * SVN checkout operation
     *
     * @param svnurl      SVN URL to be used for download
     * @param destination local path for downloading directory structure
     * @throws SVNException SVNException in checking out files
     */
    public void performSVNCheckout(SVNURL svnurl, Path destination) throws SVNException, SVNOperationException {
        SVNUpdateClient svnUpdateClient = svnClientManager.getUpdateClient();
        // Checks out HEAD at full depth. Unversioned files already in the destination are not
        // allowed to obstruct the checkout.
        svnUpdateClient.doCheckout(svnurl, destination.toFile(), SVNRevision.HEAD,
                                   SVNRevision.HEAD, SVNDepth.INFINITY, false);
    }

    /**
     * SVN commit operation
     *
     * @param filesToBeCommitted list of files intended to be committed
     * @param commitMessage      commit message for the commit
     * @return SVN commit info
     * @throws SVNException SVNException in committing files
     */
    public SVNCommitInfo performSVNCommit(File[] filesToBeCommitted, String commitMessage) throws SVNException {
        SVNCommitClient svnCommitClient = svnClientManager.getCommitClient();
        // The commit is forced, recurses fully and releases locks. No revision properties or
        // changelists are used.
        return svnCommitClient.doCommit(filesToBeCommitted, false, commitMessage,
                                        null, null, false, true, SVNDepth.INFINITY);
    }

    /**
     * Constructs an SVNURL appending the given list of appendages
     *
     * @param pathSegments list of path segments to append to the SVN server endpoint
     * @return svnurl SVNURL after appending the given path components
     * @throws SVNException SVNException in resolving the URL path
     */
    public SVNURL resourceAppender(List<String> pathSegments) throws SVNException {
        // The endpoint string must already be URI-encoded. Segments are appended with
        // uriEncoded=false, so SVNKit encodes them here; for example, a segment "a b" becomes
        // "a%20b".
        SVNURL svnurl = SVNURL.parseURIEncoded(svnServer.getEndpoint());
        for (String pathSegment : pathSegments) {
            svnurl = svnurl.appendPath(pathSegment, false);
        }
        return svnurl;
    }

    /**
     * Add the given files to the version control
     *
     * @param filesToBeAdded list of files intended to be added to the VCS
     * @throws SVNException SVNException in adding the files to the VCS
     */
    public void performSVNAdd(File[] filesToBeAdded) throws SVNException {
        SVNWCClient svnwcClient = svnClientManager.getWCClient();
        // force is true, so adding an already-versioned path does not fail. Ignored files are
        // skipped, and parents are neither created nor climbed, so the parent directory must
        // already be a working copy.
        svnwcClient.doAdd(filesToBeAdded, true, false, false,
                          SVNDepth.INFINITY, false, false, false);
    }
}
