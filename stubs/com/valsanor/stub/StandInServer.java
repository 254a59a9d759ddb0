package com.valsanor.stub;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not the real servers: a small local replacement of GitHub's REST API and the scanning platform's REST
 * API, serving only what this service calls, from a data file (installations, repository files, users' repository
 * permissions, organizations, findings). It keeps the comments, suppressions and suppression requests made, and
 * prints each as it happens.
 * Usage: StandInServer DATA_FILE PORT
 */
public class StandInServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ObjectNode data;
    private final HttpServer server;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> comments = new HashMap<>();
    private final Map<String, String> requests = new HashMap<>();
    /** each thing done, as printed */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(Path dataFile, int port) throws IOException {
        data = (ObjectNode) MAPPER.readTree(dataFile.toFile());
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                byte[] bytes = exchange.getRequestBody().readAllBytes();
                Answer answer = answer(exchange, request, bytes.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(bytes));
                byte[] out = MAPPER.writeValueAsBytes(answer.body);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer.status, out.length);
                exchange.getResponseBody().write(out);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer stub = new StandInServer(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in for GitHub and the scanning platform on " + stub.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private record Answer(int status, Object body) {
    }

    private static Answer error(int status, String message) {
        return new Answer(status, Map.of("message", message));
    }

    private synchronized Answer answer(HttpExchange exchange, String request, JsonNode body) {
        Matcher m;
        // GitHub
        if ((m = match("POST /app/installations/([^/]+)/access_tokens", request)) != null) {
            JsonNode installation = data.path("installations").path(m.group(1));
            String jwt = exchange.getRequestHeaders().getFirst("Authorization");
            if (installation.isMissingNode()) {
                return error(404, "no installation " + m.group(1));
            }
            try {
                if (jwt == null || !installation.path("appId").asText().equals(JWT.decode(jwt.replaceFirst("^Bearer ", "")).getIssuer())) {
                    return error(401, "the JWT is not of the installation's app");
                }
            } catch (JWTDecodeException e) {
                return error(401, "no JWT");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, m.group(1));
            return new Answer(201, Map.of("token", token));
        }
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^token ", "");
        ObjectNode installation = (ObjectNode) data.path("installations").get(tokens.getOrDefault(token, ""));
        if (request.equals("GET /rate_limit")) {
            return installation == null ? error(401, "bad token")
                    : new Answer(200, Map.of("resources", Map.of("core", Map.of("remaining", installation.path("remaining").asInt()))));
        }
        if (request.startsWith("GET /repos/") || request.startsWith("POST /repos/") || request.startsWith("PATCH /repos/")) {
            if (installation == null) {
                return error(401, "bad token");
            }
            installation.put("remaining", Math.max(0, installation.path("remaining").asInt() - 1));
        }
        if ((m = match("GET /repos/([^/]+/[^/]+)/contents/(.+)", request)) != null) {
            JsonNode file = data.path("files").path(m.group(1) + "/" + m.group(2));
            return file.isMissingNode() ? error(404, "Not Found") : new Answer(200, Map.of("encoding", "base64",
                    "content", Base64.getEncoder().encodeToString(file.toString().getBytes(StandardCharsets.UTF_8))));
        }
        if ((m = match("GET /repos/([^/]+/[^/]+)/collaborators/([^/]+)/permission", request)) != null) {
            return new Answer(200, Map.of("permission", data.path("permissions").path(m.group(1) + "/" + m.group(2)).asText("none")));
        }
        if ((m = match("POST /repos/([^/]+/[^/]+)/issues/(\\d+)/comments", request)) != null) {
            String id = String.valueOf(comments.size() + 1);
            comments.put(id, body.path("body").asText());
            print("comment " + id + " posted on " + m.group(1) + "#" + m.group(2) + ": " + body.path("body").asText());
            return new Answer(201, Map.of("id", Long.parseLong(id)));
        }
        if ((m = match("PATCH /repos/([^/]+/[^/]+)/issues/comments/(\\d+)", request)) != null) {
            if (!comments.containsKey(m.group(2))) {
                return error(404, "no comment " + m.group(2));
            }
            comments.put(m.group(2), body.path("body").asText());
            print("comment " + m.group(2) + " updated: " + body.path("body").asText());
            return new Answer(200, Map.of("id", Long.parseLong(m.group(2))));
        }
        // the scanning platform
        if ((m = match("GET /api/v1/orgs/([^/]+)/integration", request)) != null) {
            JsonNode enabled = data.path("organizations").path(m.group(1));
            return enabled.isMissingNode() ? error(404, "no organization") : new Answer(200, Map.of("enabled", enabled.asBoolean()));
        }
        if ((m = match("GET /api/v1/sast/findings/([^/]+)", request)) != null) {
            JsonNode finding = finding("snapshotId", m.group(1));
            return finding == null ? error(404, "no finding") : new Answer(200, finding);
        }
        if ((m = match("POST /api/v1/sast/projects/([^/]+)/scans/([^/]+)/findings/([^/]+)/suppress", request)) != null) {
            ObjectNode finding = finding("id", m.group(3));
            if (finding == null || !finding.path("projectId").asText().equals(m.group(1)) || !finding.path("scanId").asText().equals(m.group(2))) {
                return error(404, "no finding");
            }
            if (finding.path("suppressed").asBoolean()) {
                return error(409, "finding already suppressed");
            }
            finding.put("suppressed", true);
            print("finding " + m.group(3) + " suppressed: " + body.path("reason").asText());
            return new Answer(200, finding);
        }
        if (request.equals("POST /api/v1/sast/suppression-requests")) {
            String findingId = body.path("findingId").asText();
            if (finding("id", findingId) == null) {
                return error(404, "no finding");
            }
            if (requests.containsKey(findingId)) {
                return new Answer(200, Map.of("status", requests.get(findingId)));
            }
            requests.put(findingId, "PENDING");
            print("suppression requested for finding " + findingId + " (" + body.path("branchType").asText() + ") by "
                    + body.path("requester").asText() + ": " + body.path("reason").asText());
            return new Answer(201, Map.of("status", "CREATED"));
        }
        return error(404, "Not Found");
    }

    private static Matcher match(String regex, String request) {
        Matcher m = Pattern.compile(regex).matcher(request);
        return m.matches() ? m : null;
    }

    private ObjectNode finding(String field, String value) {
        for (JsonNode finding : data.path("findings")) {
            if (finding.path(field).asText().equals(value)) {
                return (ObjectNode) finding;
            }
        }
        return null;
    }

    private void print(String event) {
        System.out.println("[stand-in] " + event);
        events.add(event);
    }
}
