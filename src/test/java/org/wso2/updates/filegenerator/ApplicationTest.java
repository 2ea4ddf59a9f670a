/*
 * Runs Application.main end to end against a pack built by TestSupport and a ProductsService test
 * server on loopback, then checks the JSON that the run posted. TestSupport.configure fills the
 * config.yaml placeholders as system properties, so each test calls it before main. The full
 * import also needs the SVN server at TestSupport.SVN_ENDPOINT: every committed file is fetched
 * back and compared with the pack by bytes and checksums. A rejected post and a missing
 * placeholder are both expected to surface from main as a RuntimeException.
 */
package org.wso2.updates.filegenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.wso2.updates.filegenerator.TestSupport.ProductsService;

public class ApplicationTest {

    /**
     * The pom path inside api.war. packFiles stores POM at this path, so the maven-info in
     * API_WAR_JSON comes from this single pom.
     */
    private static final String API_POM = "META-INF/maven/org.example/api/pom.xml";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void warOnlyImportPostsTheWarsOfThePack() throws Exception {
        Map<String, byte[]> files = TestSupport.packFiles(API_POM);
        // A war with no pom. Its expected JSON therefore has no maven-info member, only its name,
        // its path and its one content file.
        files.put("webapps/plain.war", TestSupport.zip(Map.of("index.html", new byte[0])));
        Path zip = TestSupport.pack(folder.getRoot().toPath(), files);
        try (ProductsService service = new ProductsService(201, "{}")) {
            // warOnly is true, so the post below must carry no files-info.
            TestSupport.configure(zip, service.endpoint(), "ga", true);

            Application.main(new String[0]);

            assertNotNull("nothing was posted", service.body);
            JsonObject posted = JsonParser.parseString(service.body).getAsJsonObject();
            assertEquals("prod", posted.get("product-name").getAsString());
            assertEquals("1.0.0", posted.get("product-version").getAsString());
            assertEquals("ga", posted.get("tag").getAsString());
            assertNull(posted.get("files-info"));
            // The expected wars are in pack order: api.war from API_WAR_JSON first, then
            // plain.war. JsonArray equality compares elements in order.
            JsonArray wars = JsonParser.parseString(TestSupport.API_WAR_JSON).getAsJsonArray();
            wars.add(JsonParser.parseString("{\"war-name\":\"plain.war\",\"file-path\":\"webapps/plain.war\","
                    + "\"content-files\":[\"index.html\"]}"));
            assertEquals(wars, posted.get("wars"));
            // The header must be exactly Basic followed by the base64 of admin:se$cret, the
            // PRODUCTS_USERNAME and PRODUCTS_PASSWORD values that configure sets. The $ must
            // arrive unchanged.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:se$cret".getBytes(StandardCharsets.UTF_8)),
                    service.authorization);
        }
    }

    @Test
    public void fullImportCommitsThePackToSvnAndPostsItsFiles() throws Exception {
        Map<String, byte[]> files = TestSupport.packFiles(API_POM);
        Path zip = TestSupport.pack(folder.getRoot().toPath(), files);
        try (ProductsService service = new ProductsService(201, "{}")) {
            // A time-based tag gives each run its own tag. ErrorPathsTest shows that a repeated
            // tag maps to the same SVN product directory.
            TestSupport.configure(zip, service.endpoint(), "t" + System.currentTimeMillis(), false);

            Application.main(new String[0]);

            assertNotNull("nothing was posted", service.body);
            JsonObject posted = JsonParser.parseString(service.body).getAsJsonObject();
            Map<String, JsonObject> postedFiles = new HashMap<>();
            for (JsonElement file : posted.getAsJsonArray("files-info")) {
                postedFiles.put(file.getAsJsonObject().get("file-path").getAsString(), file.getAsJsonObject());
            }
            // The posted paths must match the pack's files relative to prod-1.0/, here bin/run.sh
            // and webapps/api.war. The folder entries that pack adds must not be posted.
            assertEquals(files.keySet(), postedFiles.keySet());
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                JsonObject postedFile = postedFiles.get(file.getKey());
                assertEquals(digest("MD5", file.getValue()), postedFile.get("md5sum").getAsString());
                assertEquals(digest("SHA-256", file.getValue()), postedFile.get("sha256").getAsString());
                // Each posted url must serve the same bytes from SVN when read with the SVN
                // credentials.
                assertArrayEquals(file.getValue(), fetchFromSvn(postedFile.get("url").getAsString()));
            }
            // The war list is posted in a full import as well.
            assertEquals(JsonParser.parseString(TestSupport.API_WAR_JSON), posted.get("wars"));
        }
    }

    @Test
    public void rejectedPostOrMissingPlaceholderEndsTheRun() throws Exception {
        Path zip = TestSupport.pack(folder.getRoot().toPath(), TestSupport.packFiles(API_POM));
        // The service answers every request with 400 and an error body.
        try (ProductsService service = new ProductsService(400, "{\"error\":{\"message\":\"invalid\"}}")) {
            TestSupport.configure(zip, service.endpoint(), "ga", true);
            RuntimeException rejected = assertThrows(RuntimeException.class, () -> Application.main(new String[0]));
            assertEquals("Error occurred while posting to the products microservice.", rejected.getMessage());

            // System properties are JVM-wide, so the rest of the configure values from above
            // remain set. Removing this one placeholder must make main fail with a message that
            // names it.
            System.clearProperty("BASE_VERSION");
            RuntimeException missing = assertThrows(RuntimeException.class, () -> Application.main(new String[0]));
            assertEquals("System property BASE_VERSION is not specified", missing.getMessage());
        }
    }

    private static String digest(String algorithm, byte[] bytes) throws Exception {
        // Upper-case hex is the form the posted md5sum and sha256 values must take.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    private static byte[] fetchFromSvn(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String credentials = TestSupport.SVN_USERNAME + ":" + TestSupport.SVN_PASSWORD;
        // Sends basic auth on the first request rather than waiting for a challenge.
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        // getInputStream throws an IOException on an error status, which fails the test.
        try (InputStream body = connection.getInputStream()) {
            return body.readAllBytes();
        }
    }
}
