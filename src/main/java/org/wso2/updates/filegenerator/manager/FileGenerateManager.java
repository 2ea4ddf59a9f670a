package org.wso2.updates.filegenerator.manager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.wso2.updates.filegenerator.client.ProductsApiClient;
import org.wso2.updates.filegenerator.exception.DuplicateFileException;
import org.wso2.updates.filegenerator.exception.FileGeneratorException;
import org.wso2.updates.filegenerator.exception.FileOperationException;
import org.wso2.updates.filegenerator.exception.ZipFileOperationException;
import org.wso2.updates.filegenerator.model.WarFileContent;
import org.wso2.updates.filegenerator.model.conf.Configuration;
import org.wso2.updates.filegenerator.model.rs.FileData;
import org.wso2.updates.filegenerator.model.rs.MavenInfo;
import org.wso2.updates.filegenerator.model.rs.ProductFileRequest;
import org.wso2.updates.filegenerator.model.rs.WarFile;
import org.wso2.updates.filegenerator.svn.SVNManager;
import org.wso2.updates.filegenerator.svn.exception.SVNOperationException;
import org.wso2.updates.filegenerator.utils.Constants;
import org.wso2.updates.filegenerator.utils.Utils;

/**
 * File Generate Manager class to extract the package and war files of a product distribution.
 */
public class FileGenerateManager {

    private static final Logger logger = Logger.getLogger(FileGenerateManager.class.getName());

    private ProductsApiClient productsApiClient;
    private Configuration config;

    /**
     * Create the FileGenerateManager with the given configuration.
     *
     * @param configuration Configuration object.
     */
    public FileGenerateManager(Configuration configuration) {

        productsApiClient = new ProductsApiClient(configuration.getProductMS());
        config = configuration;
    }

    /**
     * Import the product file information into the Product Microservice by,
     *
     * 1. Extract the information on war files and add it to the ProductFileRequest object.
     * 2. Unless only war files are requested, extract the zip file into SVN and add the package information.
     * 3. Post the ProductFileRequest object to the product micro service.
     *
     * @throws IOException                   If any IO error occurred.
     * @throws ZipFileOperationException     An error occurred during zip file extraction.
     * @throws XmlPullParserException        An error occurred during parsing pom file.
     * @throws DuplicateFileException        Duplicate files exist in the distribution.
     * @throws FileOperationException        An error occurred during file operations.
     * @throws SVNOperationException         An error occurred during SVN operations.
     * @throws SVNException         An error occurred with SVN.
     * @throws FileGeneratorException        An error occurred during the file generation.
     */
    public void addFiles() throws IOException, ZipFileOperationException, XmlPullParserException,
            DuplicateFileException, FileOperationException, SVNOperationException, SVNException,
            FileGeneratorException {

        String productName = config.getProductName();
        String baseVersion = config.getBaseVersion();
        String tag = config.getTag();

        try (ZipFile productArchive = new ZipFile(config.getZipFile())) {

            logger.log(Level.INFO, "Reading the product archive.");

            // The service receives a three-part version. For example, a base version of "1.0" is
            // sent as "1.0.0".
            ProductFileRequest productFileRequest = new ProductFileRequest(productName, baseVersion + ".0", tag);

            // analyse contents of war files in product
            logger.log(Level.INFO, "Getting information on .war files");
            // The wars are analysed before the mode is chosen, so both modes report them. This
            // step uses its own temporary directory, separate from the SVN working copy.
            List<WarFile> warFiles = getWarFilesContent(productArchive, productName, baseVersion);

            // if war-only is configured only send contents of war files in product to microservice
            if (config.isWarOnly()) {
                // In war-only mode the archive is no longer needed. Closing a ZipFile twice has no
                // effect, so the try-with-resources close that follows is harmless.
                productArchive.close();
                productFileRequest.setWars(warFiles);
                logger.log(Level.INFO, "Sending only war file contents of " + productName + "-" + baseVersion);
            }
            // else commit product pack to svn and send both file data and war file content data
            else {
                // This runs before the POST, so product files are only sent once the pack has been
                // committed to SVN.
                List<FileData> distributionFileData = commitPackToSVN(config, productArchive);
                productFileRequest.setFiles(distributionFileData);
                productFileRequest.setWars(warFiles);
            }

            productsApiClient.addProductFiles(productFileRequest);
        }
    }

    /**
     * Extract the product pack to SVN and get the file data information.
     *
     * @param config         Configuration object.
     * @param productArchive ZipFile object
     * @return Returns a list of FileData objects.
     * @throws IOException          Errors occurred due to IO.
     * @throws SVNException         An error occurred with SVN.
     * @throws SVNOperationException Errors occurred during SVN operations.
     */
    private List<FileData> commitPackToSVN(Configuration config, ZipFile productArchive) throws
            SVNException, SVNOperationException, IOException, FileGeneratorException {

        SVNManager svnManager = new SVNManager(config.getSvn());

        logger.log(Level.INFO, "Making product directory on SVN");
        // The remote directory is created first so that the checkout below has something to check
        // out.
        SVNURL svnurl = svnManager.makeProductDirectory(config.getProductName(), config.getBaseVersion(),
                config.getTag());

        // The working copy lives under /tmp/<product>/<baseVersion>/<tag>. For example, product
        // "prod", version "1.0" and tag "full" give /tmp/prod/1.0/full.
        Path productUnzipPath = Paths.get(File.separator + Constants.TEMP_DIR + File.separator +
                config.getProductName() + File.separator + config.getBaseVersion() + File.separator +
                config.getTag());

        logger.log(Level.INFO, "Checking out product directory from SVN");
        // The pack is extracted into the checked-out directory, so the extracted files become
        // changes of that working copy.
        svnManager.checkoutProductDirectory(svnurl, productUnzipPath);

        logger.log(Level.INFO, "Extracting product pack");
        List<FileData> productPackFileData = this.extractProductArchive(productArchive, productUnzipPath, svnurl);

        // Only the "<product>-<baseVersion>" folder is committed, so the archive is expected to
        // have that folder at its root.
        Path extractedProductPath = Paths.get(productUnzipPath + File.separator +
                String.format("%s-%s", config.getProductName(), config.getBaseVersion()));

        String commitMessage = String.format("Add product %s-%s for %s channel",
                config.getProductName(), config.getBaseVersion(), config.getTag());

        logger.log(Level.INFO, "Committing pack to SVN");
        svnManager.commitPackToSVN(extractedProductPath, commitMessage);

        return productPackFileData;
    }

    /**
     * Writes the entries of a product archive to the given path.
     *
     * @param productArchive ZipFile object.
     * @param destination    Destination path of the extracted files.
     * @throws IOException Errors occurred during file operations.
     */
    private List<FileData> extractProductArchive(ZipFile productArchive, Path destination, SVNURL svnurl)
            throws IOException, FileGeneratorException, SVNException {

        List<FileData> productFileData = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = productArchive.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();

            // Directory entries must come before their files. Files.createFile below does not
            // create parent directories and fails if a parent is missing.
            if (entry.isDirectory()) {
                Files.createDirectories(resolveEntryPath(destination, entry.getName()));

            } else {
                Path file = resolveEntryPath(destination, entry.getName());
                BufferedInputStream bis = null;
                FileOutputStream fileOutput = null;

                try {

                    InputStream is = productArchive.getInputStream(entry);
                    bis = new BufferedInputStream(is);

                    // This fails with FileAlreadyExistsException if the file is already there, for
                    // example from a duplicate entry or content already present in the checkout.
                    Files.createFile(file);

                    fileOutput = new FileOutputStream(file.toString());

                    while (bis.available() > 0) {
                        fileOutput.write(bis.read());
                    }

                    bis.close();

                } catch (IOException e) {
                    if (bis != null) {
                        bis.close();
                    }
                    throw e;

                } finally {

                    if (fileOutput != null) {
                        fileOutput.close();
                    }
                }

                String filePath;
                // The archive's root folder is dropped from the path that is reported. For
                // example, "prod-1.0/bin/run.sh" becomes "bin/run.sh" where File.separator is "/".
                if (entry.getName().startsWith(config.getProductName() + "-" + config.getBaseVersion())) {
                    filePath = entry.getName().replace(config.getProductName() + "-"
                            + config.getBaseVersion() + File.separator, "");
                } else {
                    filePath = entry.getName();
                }

                logger.log(Level.INFO, "Extracting " + entry.getName());
                FileData fileData = new FileData();
                fileData.setFilePath(filePath);
                fileData.setMd5sum(Utils.generateFileHash(file, Constants.HASH_MD5));
                fileData.setSha256(Utils.generateFileHash(file, Constants.HASH_SHA256));

                // Unlike the reported path, the URL keeps the full entry name, including the root
                // folder, because the folder exists in SVN under that name.
                String fileSVNUrl = svnurl + Constants.URL_PATH_SEPARATOR + entry.getName();
                // parseURIEncoded throws SVNException if the joined string is not a valid encoded
                // URL.
                fileData.setUrl(SVNURL.parseURIEncoded(fileSVNUrl).toString());

                productFileData.add(fileData);
            }
        }

        return productFileData;
    }

    /**
     * Resolve the path of an archive entry within the given destination directory.
     *
     * @param destination Destination directory.
     * @param entryName   Name of the archive entry.
     * @return Path of the entry within the destination directory.
     * @throws FileGeneratorException If the entry resolves to a location outside the destination directory.
     */
    private static Path resolveEntryPath(Path destination, String entryName) throws FileGeneratorException {

        // Entry names may contain "..", so each resolved path is normalised and checked against
        // the destination. For example, with destination /tmp/a, the entry "../b" resolves to
        // /tmp/b and is rejected.
        Path entryPath = Paths.get(destination + File.separator + entryName);
        Path basePath = destination.toAbsolutePath().normalize();
        if (!entryPath.toAbsolutePath().normalize().startsWith(basePath)) {
            throw new FileGeneratorException("Archive entry '" + entryName +
                    "' is outside of the target directory " + destination);
        }
        return entryPath;
    }

    /**
     * Get a list of WarFiles for each war file in the product distribution.
     *
     * @param productArchive  ZipFile object.
     * @param productName     Product name.
     * @param productVersion  Product version.
     * @return List of WarFiles.
     * @throws FileOperationException   An error occurred during file operations.
     * @throws IOException              An error occurred during IO.
     * @throws XmlPullParserException   An error occurred during parsing pom file.
     * @throws ZipFileOperationException An error occurred during zipfile extraction.
     */
    private List<WarFile> getWarFilesContent(ZipFile productArchive, String productName, String productVersion)
            throws FileOperationException, IOException, XmlPullParserException, ZipFileOperationException,
            DuplicateFileException {
        List<WarFile> warFileContents = new ArrayList<>();

        // Only files ending in ".war" are matched, and the match is case-sensitive, so "app.WAR"
        // is skipped.
        List<ZipEntry> warFileEntries =
                productArchive.stream()
                        .filter(zipEntry -> !zipEntry.isDirectory())
                        .filter(zipEntry -> FilenameUtils.getExtension(zipEntry.getName()).equals("war"))
                        .collect(Collectors.toList());

        // This is /tmp/<product>-<baseVersion>, where the version has no ".0" appended.
        Path destinationDirPathForWarExtraction = Paths.get(File.separator + Constants.TEMP_DIR,
                productName + "-" + productVersion);

        // Removes anything left from an earlier run, including a run that failed before the
        // cleanup at the end.
        deleteTempDirectory(destinationDirPathForWarExtraction);
        try {
            Utils.createDirectories(destinationDirPathForWarExtraction);

        } catch (IOException e) {

            throw new FileOperationException("Exception occurred when creating "
                    + destinationDirPathForWarExtraction + " directory",
                    e);
        }

        for (ZipEntry warFileEntry : warFileEntries) {

            WarFile warFile = getSingleWarFileContent(
                    productArchive, warFileEntry, productName, productVersion, destinationDirPathForWarExtraction);
            warFileContents.add(warFile);
        }

        // This cleanup runs only on success. After a failure, the directory stays until the next
        // run clears it above.
        deleteTempDirectory(destinationDirPathForWarExtraction);
        return warFileContents;
    }

    /**
     * Delete the directory in the given path.
     *
     * @param directoryPath Path of the directory.
     * @throws FileOperationException Errors occurs during file operations.
     */
    private void deleteTempDirectory(Path directoryPath) throws FileOperationException {

        try {
            Utils.deleteDirectory(directoryPath);

        } catch (IOException e) {

            throw new FileOperationException("Exception occurred when deleting the " +
                    directoryPath + " directory",
                    e);
        }
    }

    /**
     * Extract a single war file entry from the product distribution.
     *
     * @param productArchive                    ZipFile object.
     * @param warFileEntry                      One war file entry.
     * @param productName                       Product name.
     * @param productVersion                    Product version.
     * @param destinationDirPathForWarExtraction Destination Path for war file extraction.
     * @return WarFile
     * @throws ZipFileOperationException Errors during zipfile operations.
     * @throws IOException               Errors during IO.
     * @throws XmlPullParserException    Errors during parsing pom.
     */
    private WarFile getSingleWarFileContent(
            ZipFile productArchive, ZipEntry warFileEntry, String productName, String productVersion,
            Path destinationDirPathForWarExtraction)
            throws ZipFileOperationException, IOException, XmlPullParserException, DuplicateFileException {

        String warFileEntryName = warFileEntry.getName();
        String warFilePathInDistribution;
        // Uses the same root-folder stripping as the product file paths, so war paths are reported
        // relative to the product root.
        if (warFileEntryName.startsWith(productName + "-" + productVersion)) {
            warFilePathInDistribution = warFileEntryName.replace(
                    productName + "-" + productVersion + File.separator, "");
        } else {
            warFilePathInDistribution = warFileEntryName;
        }

        // Keeps only the last path segment. For example, "webapps/api.war" gives "api.war".
        String warFileName = FilenameUtils.getName(warFilePathInDistribution);

        File warFile = extractWarFileFromDistribution(
                destinationDirPathForWarExtraction, productArchive, warFileEntry);
        WarFileContent warFileContent = extractWarFileContents(warFile);

        WarFile war = new WarFile();
        war.setWarName(warFileName);
        war.setFilePath(warFilePathInDistribution);
        war.setContentFiles(warFileContent.getFiles());
        war.setMavenInfo(warFileContent.getMavenInfo());

        return war;
    }

    /**
     * Get a WarFileContent object by going through the contents of a war file.
     *
     * @param warFile War file
     * @return WarFileContent
     * @throws IOException               An error occurred with IO.
     * @throws XmlPullParserException    An error occurred with parsing pom file.
     * @throws ZipFileOperationException An error occurred during zipfile extraction.
     */
    private WarFileContent extractWarFileContents(File warFile)
            throws IOException, XmlPullParserException, ZipFileOperationException, DuplicateFileException {

        // This is the war's own extraction directory. Its pom.xml is extracted into an "extracted"
        // subdirectory there.
        File parentDir = warFile.getParentFile();
        try (ZipFile war = new ZipFile(warFile)) {

            // The listed names are entry paths exactly as stored inside the war. Directory entries are
            // left out.
            List<String> fileList = war.stream()
                    .filter(zipEntry -> !zipEntry.isDirectory())
                    .map(ZipEntry::getName)
                    .collect(Collectors.toList());

            List<ZipEntry> pomFileZipEntries =
                    war.stream()
                            .filter(zipEntry -> !zipEntry.isDirectory())
                            .filter(zipEntry -> FilenameUtils.getName(zipEntry.getName())
                                    .equals(Constants.POM_XML_FILE))
                            .collect(Collectors.toList());

            // A pom.xml at any depth counts, so a war that carries more than one, in any folders, is
            // rejected rather than choosing one.
            if (pomFileZipEntries.size() > 1) {
                throw new DuplicateFileException("Multiple pom.xml files exist within the " + warFile.getName());
            }

            // A war with no pom.xml is listed without Maven coordinates.
            MavenInfo mavenInfo = pomFileZipEntries.isEmpty() ? null
                    : getMavenInfo(war, pomFileZipEntries.get(0), parentDir);

            return new WarFileContent(fileList, mavenInfo);
        }
    }

    /**
     * Parse the pom file and populate the MavenInfo object.
     *
     * @param war              War file content
     * @param pomFileZipEntry  One of the pom files in war file contents.
     * @param parentDir        Parent directory of the pom file extraction
     * @return MavenInfo
     * @throws IOException               An error occurred during IO operations.
     * @throws XmlPullParserException    An error occurred during parsing pom file.
     * @throws ZipFileOperationException An error occurred during Zipfile extraction.
     */
    private MavenInfo getMavenInfo(ZipFile war, ZipEntry pomFileZipEntry, File parentDir) throws IOException,
            XmlPullParserException, ZipFileOperationException {

        Path parentDirPathForExtraction = Paths.get(parentDir.toString(), "extracted");

        File extractedPomFile = Utils.extractZipEntry(parentDirPathForExtraction, Constants.POM_XML_FILE, war,
                pomFileZipEntry);

        MavenXpp3Reader pomReader = new MavenXpp3Reader();
        String pomFileContent = new String(Files.readAllBytes(Paths.get(extractedPomFile.toString())),
                StandardCharsets.UTF_8);

        Model model = pomReader.read(new StringReader(pomFileContent));

        MavenInfo mavenInfo = new MavenInfo();

        mavenInfo.setArtifactId(model.getArtifactId());
        mavenInfo.setPackaging(model.getPackaging());
        // A pom that inherits its groupId from its parent does not declare one, so the parent's
        // groupId is used. If the pom has no parent, the value stays null.
        if (model.getGroupId() == null && model.getParent() != null) {
            mavenInfo.setGroupId(model.getParent().getGroupId());
        } else {
            mavenInfo.setGroupId(model.getGroupId());
        }

        // The version is taken from the parent in the same way when the pom does not declare its
        // own.
        if (model.getVersion() == null && model.getParent() != null) {
            mavenInfo.setVersion(model.getParent().getVersion());
        } else {
            mavenInfo.setVersion(model.getVersion());
        }

        return mavenInfo;
    }

    /**
     * Extract the war file from the product distribution to the given path.
     *
     * @param destinationDirPathForWarExtraction Destination directory path
     * @param productArchive                     ZipFile object.
     * @param zipEntry                           One war file entry
     * @return A File object for the extracted war file.
     * @throws ZipFileOperationException Errors during zipfile operations.
     * @throws IOException               Errors during IO.
     */
    private File extractWarFileFromDistribution(
            Path destinationDirPathForWarExtraction, ZipFile productArchive, ZipEntry zipEntry)
            throws ZipFileOperationException, IOException {

        String warFileName = FilenameUtils.getName(zipEntry.getName());

        // Each war is extracted into a directory named after its base name. For example,
        // "webapps/api.war" goes to <destination>/api/api.war.
        Path extractedWarDirPath = Paths.get(destinationDirPathForWarExtraction.toString(),
                FilenameUtils.getBaseName(warFileName));

        return Utils.extractZipEntry(extractedWarDirPath, warFileName, productArchive, zipEntry);
    }
}
