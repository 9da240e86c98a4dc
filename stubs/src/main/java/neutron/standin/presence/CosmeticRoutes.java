/*
 * Stand-in presence server's routes for the cosmetics catalog and assets by SHA-256 (not the real service).
 * Both are built on each request from the data folder's cosmetics/ directory: catalog.json holds
 * the catalog rows, where a file is referred to as {"file": "name"}. GET /v1/cosmetics/catalog
 * answers the rows with each such reference replaced by the file's {"sha256", "size"}; a
 * referenced .json file (an animated cape's metadata) has its own references replaced the same
 * way, and those resolved bytes are the asset. GET /v1/assets/<sha256> answers the bytes of the
 * referenced file with that digest, or 404.
 */
package neutron.standin.presence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import neutron.core.module.config.Json;

final class CosmeticRoutes {
    private final Path folder;

    private CosmeticRoutes(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    static void install(HttpServer server, Path data) {
        CosmeticRoutes routes = new CosmeticRoutes(data.resolve("cosmetics"));
        server.createContext("/v1/cosmetics/catalog", routes::catalog);
        server.createContext("/v1/assets/", routes::asset);
    }

    private void catalog(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, byte[]> assets = new HashMap<>();
            byte[] catalog = build(assets);
            System.out.println("[presence] cosmetics catalog, " + assets.size() + " assets");
            reply(exchange, catalog, "application/json");
        }
    }

    private void asset(HttpExchange exchange) throws IOException {
        try (exchange) {
            String hash = exchange.getRequestURI().getPath().substring("/v1/assets/".length());
            Map<String, byte[]> assets = new HashMap<>();
            build(assets);
            byte[] bytes = assets.get(hash);
            System.out.println("[presence] asset " + hash + (bytes == null ? " not found" : ", " + bytes.length + " bytes"));
            if (bytes == null) exchange.sendResponseHeaders(404, -1);
            else reply(exchange, bytes, "application/octet-stream");
        }
    }

    private static void reply(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The resolved catalog; assets receives every referenced file's bytes by digest. */
    private byte[] build(Map<String, byte[]> assets) throws IOException {
        return Json.toJson(resolve(read(folder.resolve("catalog.json")), assets)).getBytes(StandardCharsets.UTF_8);
    }

    private static Object read(Path file) throws IOException {
        try {
            return Json.parse(Files.readString(file));
        } catch (Json.ParseException invalid) {
            throw new IOException(file + ": " + invalid.getMessage());
        }
    }

    private Object resolve(Object value, Map<String, byte[]> assets) throws IOException {
        if (value instanceof Map<?, ?> map) {
            if (map.size() == 1 && map.get("file") instanceof String name) return reference(name, assets);
            Map<Object, Object> resolved = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) resolved.put(entry.getKey(), resolve(entry.getValue(), assets));
            return resolved;
        }
        if (value instanceof List<?> list) {
            List<Object> resolved = new ArrayList<>();
            for (Object item : list) resolved.add(resolve(item, assets));
            return resolved;
        }
        return value;
    }

    private Map<String, Object> reference(String name, Map<String, byte[]> assets) throws IOException {
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder)) throw new IOException("Outside the cosmetics folder: " + name);
        byte[] bytes = name.endsWith(".json")
            ? Json.toJson(resolve(read(file), assets)).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file);
        String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
        assets.put(hash, bytes);
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("sha256", hash);
        ref.put("size", bytes.length);
        return ref;
    }
}
