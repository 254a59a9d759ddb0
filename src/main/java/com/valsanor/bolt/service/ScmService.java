/*
 * Calls GitHub's REST API at the base URL from github.api.url. getInstallationAccessToken mints an
 * installation token from a GitHub App key. The other public methods take that token and go
 * through the private send, which adds it as a token Authorization header. Repository paths come
 * from repoPath, and results are read from the returned JsonNode with fallback values. An answer
 * without the expected field therefore gives null, false or -1.
 */
package com.valsanor.bolt.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.logs.ScmLogger;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.common.http.JsonHttp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

/**
 * GitHub's (and GitHub Enterprise's) REST API.
 */
public class ScmService {
    private final ScmLogger logger = new ScmLogger(ScmService.class);
    /**
     * Every path is appended starting with a slash, so a base URL ending in one would produce a
     * double slash.
     */
    private final String apiUrl;
    /**
     * Folder holding the App key files; getInstallationAccessToken resolves secretName against it.
     */
    private final Path secretsFolder;

    public ScmService(Properties properties) {
        this.apiUrl = properties.getProperty("github.api.url");
        this.secretsFolder = Path.of(properties.getProperty("secrets.folder"));
    }

    /**
     * An installation access token, asked for with a JWT of the app signed by the PKCS#8 PEM key in the secrets
     * folder file named secretName; null on failure.
     */
    public String getInstallationAccessToken(ScmLogContext logContext, String installationId, String appId, String secretName) {
        try {
            // Strips the PEM header and footer lines and all whitespace, leaving the bare base64
            // body. Only a PKCS#8 body decodes into a key below; a PKCS#1 RSA key fails with
            // InvalidKeySpecException, which the catch turns into null.
            String pem = Files.readString(secretsFolder.resolve(secretName)).replaceAll("-----[A-Z ]+-----|\\s", "");
            // Invalid base64 throws IllegalArgumentException, and the catch below covers it.
            RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            Instant now = Instant.now();
            // The JWT spans 600 seconds, from now minus 60 to now plus 540. The backdated issue
            // time tolerates a local clock running slightly ahead of GitHub's.
            String jwt = JWT.create().withIssuer(appId).withIssuedAt(now.minusSeconds(60)).withExpiresAt(now.plusSeconds(540))
                    .sign(Algorithm.RSA256(null, key));
            // This call authenticates with the JWT as a Bearer header, not with send's token
            // scheme. The answer's token field is the installation token.
            String token = JsonHttp.send("POST", apiUrl + "/app/installations/" + installationId + "/access_tokens", null,
                    "Authorization", "Bearer " + jwt).path("token").asText(null);
            if (token == null) {
                logger.error(logContext, "GitHub gave no installation access token");
            }
            return token;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException | JWTCreationException e) {
            logger.error(logContext, "Failed to sign the GitHub App JWT with secret " + secretName, e);
            return null;
        }
    }

    /**
     * The text of a repository file at the ref, or null when it can't be read.
     */
    public String getRepositoryFile(ScmLogContext logContext, String accessToken, ScmRepoBranchIdentifiers identifiers, String path, String ref) {
        // GitHub's contents answer for a file carries its base64 content field; a directory
        // listing or an error answer has none.
        JsonNode file = send("GET", repoPath(identifiers) + "/contents/" + path + "?ref=" + ref, null, accessToken);
        if (!file.has("content")) {
            logger.warn(logContext, "Failed to read " + path);
            return null;
        }
        // The MIME decoder accepts the line breaks GitHub puts inside the base64 text, which the
        // basic decoder rejects; the bytes are read as UTF-8.
        return new String(Base64.getMimeDecoder().decode(file.get("content").asText()), StandardCharsets.UTF_8);
    }

    /**
     * The new comment's id, or null on failure.
     */
    public String createIssueComment(ScmLogContext logContext, String accessToken, ScmRepoBranchIdentifiers identifiers, String issueNumber,
                                     CommentPublishModel comment) {
        // GitHub returns the id as a number, and asText gives its digits as a string.
        return send("POST", repoPath(identifiers) + "/issues/" + issueNumber + "/comments", Map.of("body", comment.getMarkdown()), accessToken)
                .path("id").asText(null);
    }

    public void updateIssueComment(ScmLogContext logContext, String accessToken, ScmRepoBranchIdentifiers identifiers, String commentId,
                                   CommentPublishModel comment) {
        // A failed update is only logged; the caller is not told.
        if (send("PATCH", repoPath(identifiers) + "/issues/comments/" + commentId, Map.of("body", comment.getMarkdown()), accessToken).isMissingNode()) {
            logger.error(logContext, "Failed to update comment " + commentId);
        }
    }

    /**
     * Whether the user may write to the repository: GitHub's permission admin or write (maintain counts as write).
     */
    public boolean hasWritePermission(ScmLogContext logContext, String accessToken, ScmRepoBranchIdentifiers identifiers, Account user) {
        // A null user skips the call and counts as having no permission.
        String permission = user == null ? null : send("GET", repoPath(identifiers) + "/collaborators/" + user.getName() + "/permission", null,
                accessToken).path("permission").asText(null);
        // read, none, any other value or a missing field give false.
        return "admin".equals(permission) || "write".equals(permission);
    }

    /**
     * The requests the token has left, or -1 when GitHub can't tell.
     */
    public int getRemainingRateLimit(ScmLogContext logContext, String accessToken) {
        // Reads resources.core.remaining, the core REST budget; if any step of that path is
        // missing, the result is -1.
        return send("GET", "/rate_limit", null, accessToken).path("resources").path("core").path("remaining").asInt(-1);
    }

    private String repoPath(ScmRepoBranchIdentifiers identifiers) {
        return "/repos/" + identifiers.getOwner() + "/" + identifiers.getRepo();
    }

    private JsonNode send(String method, String path, Object body, String accessToken) {
        // Installation tokens go in the Authorization header under the token scheme.
        return JsonHttp.send(method, apiUrl + path, body, "Authorization", "token " + accessToken);
    }
}
