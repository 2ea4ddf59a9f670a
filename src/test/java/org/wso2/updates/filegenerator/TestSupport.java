/*
 * Builds product packs for the tests and hands their settings to the program as system properties.
 * A small file map is laid out under prod-1.0/, where webapps/api.war is itself an in-memory zip.
 * That map becomes prod-1.0.zip, and configure points ZIP_FILE at it. ProductsService runs an
 * in-process HTTP server in place of the products service and keeps the last request it received.
 * System properties are JVM-wide, so values set by one test remain for the next until configure
 * runs again.
 */
package org.wso2.updates.filegenerator;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds product packs for the tests, sets the config.yaml placeholders and stands in for the products
 * service.
 */
final class TestSupport {

    /** The settings of stubs/svn-server.sh, with its defaults. */
    static final String SVN_ENDPOINT = "http://127.0.0.1:" + env("SVN_PORT", "8090") + "/svn";
    /**
     * Environment overrides, falling back to the defaults given here. They must match the running
     * SVN server that the full import and the SVNManager test use.
     */
    static final String SVN_USERNAME = env("SVN_USERNAME", "svnuser");
    static final String SVN_PASSWORD = env("SVN_PASSWORD", "svnpassword");

    /**
     * The project names groupId and version only inside <parent>. The expected maven-info in
     * API_WAR_JSON (org.example, 2.1) still carries both.
     */
    static final String POM = "<project><modelVersion>4.0.0</modelVersion><parent><groupId>org.example</groupId>"
            + "<artifactId>parent</artifactId><version>2.1</version></parent><artifactId>api</artifactId>"
            + "<packaging>war</packaging></project>";
    /**
     * The expected war list for packFiles(API_POM). content-files lists web.xml before the pom,
     * which is the insertion order in packFiles.
     */
    static final String API_WAR_JSON = "[{\"war-name\":\"api.war\",\"file-path\":\"webapps/api.war\","
            + "\"content-files\":[\"WEB-INF/web.xml\",\"META-INF/maven/org.example/api/pom.xml\"],"
            + "\"maven-info\":{\"group-id\":\"org.example\",\"artifact-id\":\"api\",\"packaging\":\"war\","
            + "\"version\":\"2.1\"}}]";

    private TestSupport() {
    }

    static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null ? defaultValue : value;
    }

    /** The files of a pack, relative to its root folder prod-1.0/, with webapps/api.war holding the given poms. */
    static Map<String, byte[]> packFiles(String... pomPaths) throws IOException {
        // LinkedHashMap keeps insertion order, which fixes the order of entries in the zip and so
        // the order expected in content-files.
        Map<String, byte[]> war = new LinkedHashMap<>();
        war.put("WEB-INF/web.xml", "<web-app/>".getBytes(StandardCharsets.UTF_8));
        for (String pomPath : pomPaths) {
            war.put(pomPath, POM.getBytes(StandardCharsets.UTF_8));
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("bin/run.sh", "echo run".getBytes(StandardCharsets.UTF_8));
        files.put("webapps/api.war", zip(war));
        return files;
    }

    /** Writes the files under prod-1.0/ into dir/prod-1.0.zip, each folder as a directory entry before them. */
    static Path pack(Path dir, Map<String, byte[]> files) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("prod-1.0/", null);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String name = "prod-1.0/" + file.getKey();
            // Adds the file's parent folder as a folder entry; for example,
            // prod-1.0/webapps/api.war gives prod-1.0/webapps/. For a repeated folder, or for
            // prod-1.0/ itself with a top-level file, put only replaces the value, so the entry
            // keeps its first position.
            entries.put(name.substring(0, name.lastIndexOf('/') + 1), null);
            entries.put(name, file.getValue());
        }
        // The name is always prod-1.0.zip, so a second pack in the same dir replaces the first.
        return Files.write(dir.resolve("prod-1.0.zip"), zip(entries));
    }

    /** A zip of the given entries in order; a null content makes a directory entry. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, which must happen before
        // toByteArray reads the bytes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                // Names are used as given: a trailing slash marks a folder, and ".." segments pass
                // through unchanged.
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                if (entry.getValue() != null) {
                    zip.write(entry.getValue());
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Sets every config.yaml placeholder for product prod 1.0 as a system property. */
    static void configure(Path zipFile, String productsEndpoint, String tag, boolean warOnly) {
        // These values stay set for the rest of the JVM, so each test calls this again rather than
        // relying on a clean start.
        System.setProperty("PRODUCTS_ENDPOINT", productsEndpoint);
        System.setProperty("PRODUCTS_USERNAME", "admin");
        System.setProperty("PRODUCTS_PASSWORD", "se$cret");
        System.setProperty("SVN_ENDPOINT", SVN_ENDPOINT);
        System.setProperty("SVN_USERNAME", SVN_USERNAME);
        System.setProperty("SVN_PASSWORD", SVN_PASSWORD);
        System.setProperty("PRODUCT_NAME", "prod");
        System.setProperty("BASE_VERSION", "1.0");
        System.setProperty("TAG", tag);
        System.setProperty("ZIP_FILE", zipFile.toString());
        // Stored as the text true or false.
        System.setProperty("WAR_ONLY", String.valueOf(warOnly));
    }

    /** Stands in for the products service on a free loopback port, answering every request alike. */
    static final class ProductsService implements AutoCloseable {
        private final HttpServer server;
        /**
         * Both fields are volatile because the server thread writes them while the test thread
         * reads them. Each request overwrites the previous one, so only the last request is kept.
         */
        volatile String body;
        volatile String authorization;

        ProductsService(int status, String response) throws IOException {
            // Port 0 lets the system choose a free port, which endpoint() reads back. Binding to
            // loopback keeps the server local.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The context "/" matches every path and method, and each gets the same status and
            // body.
            server.createContext("/", exchange -> {
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        String endpoint() {
            // The /products path is arbitrary here, since the context "/" accepts any path.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/products";
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
