package com.valsanor.bolt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valsanor.stub.StandInServer;

import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The suppress-by-comment jobs through the service's own wiring, against the stand-in of stubs/ and its data.
 */
class ApplicationTest {
    private static final String PULL_REQUEST = "{\"number\":7,\"pull_request\":{\"url\":\"https://github.example/pull/7\"}}";
    private static final String UNTOUCHED_FINDING = "6f1c2a9e-0000-4000-8000-000000000005";
    private static final String IN_PROGRESS = "Processing the code finding suppression command...";
    private static StandInServer stub;
    private static HttpServer app;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        stub = new StandInServer(Path.of("stubs/data.json"), 0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Files.writeString(dir.resolve("bolt-app.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Files.writeString(dir.resolve("identifiers.json"), Files.readString(Path.of("stubs/identifiers.json")).replace("http://localhost:8090", stub.url()));
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/sample.properties"))) {
            properties.load(reader);
        }
        properties.setProperty("port", "0");
        properties.setProperty("github.api.url", stub.url());
        properties.setProperty("identifiers.file", dir.resolve("identifiers.json").toString());
        properties.setProperty("secrets.folder", dir.toString());
        app = Application.start(properties);
    }

    @AfterAll
    static void stop() {
        app.stop(0);
        stub.stop();
    }

    @Test
    void suppressesFindingFromPullRequestCommentOfWriterOnly() throws Exception {
        List<String> done = post("/webhook", "issue_comment", "1001", "acme", "web", PULL_REQUEST,
                "/mend code suppress false-positive 6f1c2a9e-0000-4000-8000-000000000001 not reachable");

        assertEquals(3, done.size(), done.toString());
        String id = done.get(0).split(" ")[1];
        assertTrue(done.get(0).startsWith("comment " + id + " posted on acme/web#7: " + IN_PROGRESS), done.get(0));
        assertEquals("finding F-101 suppressed: Suppressed as false positive by octocat: not reachable", done.get(1));
        assertTrue(done.get(2).startsWith("comment " + id + " updated: Code finding F-101 was suppressed."), done.get(2));

        done = post("/webhook", "issue_comment", "1001", "acme", "docs", PULL_REQUEST, "/mend code suppress false-positive " + UNTOUCHED_FINDING);
        assertEquals(2, done.size(), "octocat may only read acme/docs: " + done);
        assertTrue(done.get(1).contains("updated: The code finding could not be suppressed"), done.get(1));
    }

    @Test
    void requestsSuppressionFromIssueCommentOnceOnly() throws Exception {
        String issue = "{\"number\":12,\"body\":\"Code finding 6f1c2a9e-0000-4000-8000-000000000002 in api\"}";
        List<String> done = post("/webhook", "issue_comment", "1001", "acme", "api", issue, "/mend code suppress acceptable-risk test only");

        assertEquals(3, done.size(), done.toString());
        assertEquals("suppression requested for finding F-102 (BASE) by octocat: Suppression requested as acceptable risk by octocat: test only",
                done.get(1));
        assertTrue(done.get(2).contains("updated: A suppression request for code finding F-102 was created"), done.get(2));

        done = post("/webhook", "issue_comment", "1001", "acme", "api", issue, "/mend code suppress acceptable-risk again");
        assertEquals(2, done.size(), done.toString());
        assertTrue(done.get(1).contains("updated: The code finding could not be suppressed"), done.get(1));
    }

    @Test
    void refusesWithoutTouchingAnything() throws Exception {
        String command = "/mend code suppress false-positive " + UNTOUCHED_FINDING + " reason";
        assertEquals(List.of(), post("/webhook", "issue_comment", "1003", "acme", "web", PULL_REQUEST, command), "not registered");
        assertEquals(List.of(), post("/webhook", "issue_comment", "1002", "globex", "web", PULL_REQUEST, command), "integration disabled");
        assertEquals(List.of(), post("/webhook", "issue_comment", "1001", "acme", "legacy", PULL_REQUEST, command), "ignored repository");
        assertEquals(List.of(), post("/webhook", "issue_comment", "1001", "acme", "quiet", PULL_REQUEST, command), "suppressions disabled");
        assertEquals(List.of(), post("/webhook", "issue_comment", "1001", "acme", "web", PULL_REQUEST,
                "/mend code suppress false-positive 6f1c2a9e-0000-4000-8000-000000000003"), "already suppressed");
        assertEquals(List.of(), post("/webhook", "issue_comment", "1001", "acme", "web", PULL_REQUEST,
                "/mend code suppress false-positive no uuid"), "pull request comment without UUID");
        assertEquals(List.of(), post("/webhook", "issue_comment", "1001", "acme", "web", PULL_REQUEST,
                "/mend code suppress wont-fix " + UNTOUCHED_FINDING), "unknown suppression type");
        assertEquals(List.of(), post("/webhook", "push", "1001", "acme", "web", PULL_REQUEST, command), "other event");
    }

    @Test
    void onPremSuppressesFindingUnlessRateLimitedUnregisteredOrNotWriter() throws Exception {
        String command = "/mend code suppress false-positive 6f1c2a9e-0000-4000-8000-000000000004 dead code";
        assertEquals(List.of(), post("/op/webhook", "issue_comment", "2002", "initech", "core", PULL_REQUEST, command), "no requests left");
        assertEquals(List.of(), post("/op/webhook", "issue_comment", "2001", "umbrella", "core", PULL_REQUEST, command), "no registration");
        List<String> refused = post("/op/webhook", "issue_comment", "2001", "initech", "docs", PULL_REQUEST, command);
        assertEquals(2, refused.size(), "octocat may not write to initech/docs: " + refused);
        assertTrue(refused.get(1).contains("updated: The code finding could not be suppressed"), refused.get(1));

        List<String> done = post("/op/webhook", "issue_comment", "2001", "initech", "core", PULL_REQUEST, command);
        assertEquals(3, done.size(), done.toString());
        assertEquals("finding F-104 suppressed: Suppressed as false positive by octocat: dead code", done.get(1));
        assertTrue(done.get(2).contains("updated: Code finding F-104 was suppressed."), done.get(2));
    }

    /**
     * Posts one webhook, sent by octocat from account id 501, and returns what the stand-in did for it.
     */
    private static List<String> post(String route, String event, String installationId, String owner, String repo, String issue, String comment)
            throws Exception {
        String payload = String.format("{\"action\":\"created\",\"comment\":{\"body\":\"%s\"},\"issue\":%s,\"repository\":{\"name\":\"%s\","
                + "\"owner\":{\"login\":\"%s\",\"id\":501},\"default_branch\":\"main\"},\"sender\":{\"login\":\"octocat\"},\"installation\":{\"id\":%s}}",
                comment, issue, repo, owner, installationId);
        int before = stub.events.size();
        HttpResponse<Void> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + app.getAddress().getPort() + route))
                        .header("X-GitHub-Event", event).POST(HttpRequest.BodyPublishers.ofString(payload)).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals(202, response.statusCode());
        return List.copyOf(stub.events.subList(before, stub.events.size()));
    }
}
