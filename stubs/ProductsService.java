/*
 * Stand-in for the products micro service, which can't be had. It serves only the call that
 * ProductsApiClient makes: POST <any base path>/list with HTTP basic auth and a JSON body.
 * A request that names product-name, product-version and tag is stored in the store file (a JSON
 * object) under "<product-name>-<product-version>-<tag>", replacing an earlier one, and answered
 * with 201; the three are checked with the program's own Utils.validateProductInfoInRequest. Every
 * error is answered with {"error": {"code": ..., "message": ...}}.
 *
 * Run: java -cp "target/filegenerator-1.0.0.jar:target/lib/*" stubs/ProductsService.java PORT USER PASSWORD STORE_FILE
 */

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.wso2.updates.filegenerator.exception.InvalidRequestFormatException;
import org.wso2.updates.filegenerator.utils.Constants;
import org.wso2.updates.filegenerator.utils.Utils;

/**
 * Serves HTTP on the loopback address only and sends every path to one handler. The handler checks
 * the path first, then the method, then the basic auth header, and only then reads the body, so a
 * wrong path gives 404 even when the credentials are bad. Validation failures are answered with
 * 400, and I/O or runtime errors with 500.
 */
public class ProductsService {

    private static String expectedAuthorization;
    private static Path storeFile;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        expectedAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        storeFile = Paths.get(args[3]);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ProductsService::handle);
        server.start();
        System.out.println("Products service stand-in listening on http://127.0.0.1:" + port + ", storing to "
                + storeFile);
    }

    /**
     * Synchronized so that two requests cannot interleave the read, merge and rewrite of the store
     * file in store, which would lose one of the entries.
     */
    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        int status;
        String message;
        try {
            if (!exchange.getRequestURI().getPath().endsWith("/list")) {
                status = 404;
                message = "No resource at " + exchange.getRequestURI().getPath();
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                message = "Only POST is allowed";
            } else if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                message = "Invalid or missing basic auth credentials";
            } else {
                JsonObject body = parseObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                if (body == null) {
                    throw new InvalidRequestFormatException("The request body is not a JSON object.");
                }
                String productName = stringMember(body, Constants.JsonParamNames.PRODUCT_NAME);
                String productVersion = stringMember(body, Constants.JsonParamNames.PRODUCT_VERSION);
                String tag = stringMember(body, Constants.JsonParamNames.TAG);
                Utils.validateProductInfoInRequest(productName, productVersion, tag);
                String key = productName + "-" + productVersion + "-" + tag;
                store(key, body);
                status = 201;
                message = "Stored " + key;
            }
        } catch (InvalidRequestFormatException e) {
            status = 400;
            message = e.getMessage();
        } catch (IOException | RuntimeException e) {
            status = 500;
            message = "Error while handling the request: " + e.getMessage();
        }
        System.out.println(request + " -> " + status + " " + message);

        JsonObject response = new JsonObject();
        if (status == 201) {
            response.addProperty("message", message);
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("code", status);
            error.addProperty("message", message);
            response.add("error", error);
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String stringMember(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static void store(String key, JsonObject body) throws IOException {
        JsonObject stored = Files.exists(storeFile)
                ? JsonParser.parseString(Files.readString(storeFile)).getAsJsonObject() : new JsonObject();
        stored.add(key, body);
        Files.writeString(storeFile, new GsonBuilder().setPrettyPrinting().create().toJson(stored));
    }
}
