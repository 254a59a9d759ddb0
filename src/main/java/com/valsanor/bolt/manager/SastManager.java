/*
 * Reads, suppresses and requests suppression of code findings on the scanning platform.
 * getConnectionData turns a registration into the URL and credentials that getFinding and
 * suppressFinding pass through the private send. requestSuppressFinding instead takes the URL and
 * user key directly. Every answer is read as a JsonNode, and a missing node stands for failure or
 * absence.
 */
package com.valsanor.bolt.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.settings.WhiteSourceIdentifiers;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Map;
import java.util.Optional;

/**
 * Code findings on the scanning platform's REST API.
 */
public class SastManager {
    public SastManager(IocContainer ioc) {
    }

    /**
     * null without identifiers.
     */
    public SastConnectionData getConnectionData(ScmLogContext logContext, WhiteSourceIdentifiers identifiers) {
        // The connection uses the registration's serviceUserKey, not its userKey field.
        return identifiers == null ? null : new SastConnectionData(identifiers.getWssUrl(), identifiers.getServiceUserKey(), identifiers.getOrgToken());
    }

    public Optional<SastFinding> getFinding(ScmLogContext logContext, SastConnectionData connectionData, String findingSnapshotId) {
        JsonNode finding = send(connectionData, "GET", "/api/v1/sast/findings/" + findingSnapshotId, null);
        // A missing node gives an empty Optional. Otherwise Jackson converts the JSON tree into a
        // SastFinding.
        return finding.isMissingNode() ? Optional.empty() : Optional.of(JsonHttp.MAPPER.convertValue(finding, SastFinding.class));
    }

    public boolean suppressFinding(ScmLogContext logContext, SastConnectionData connectionData, SastFindingDataInput input, String reason) {
        // For example, project p1, scan s1 and finding f1 give
        // /api/v1/sast/projects/p1/scans/s1/findings/f1/suppress.
        String path = String.format("/api/v1/sast/projects/%s/scans/%s/findings/%s/suppress", input.getProjectId(), input.getScanId(), input.getFindingId());
        // Any answer other than a missing node counts as success; its content is not inspected.
        return !send(connectionData, "POST", path, Map.of("reason", reason)).isMissingNode();
    }

    /**
     * The platform's status of the request: CREATED for a new one, else that of the one already there; null on failure.
     */
    public String requestSuppressFinding(ScmLogContext logContext, String wssUrl, String userEmail, String userKey, String branchType,
                                         SastFindingDataInput input, String senderName, String reason) {
        // The body starts as the JSON form of the input's three ids, and the four request fields
        // are added to that same object.
        ObjectNode request = JsonHttp.MAPPER.valueToTree(input);
        request.put("branchType", branchType).put("requester", senderName).put("userEmail", userEmail).put("reason", reason);
        // asText(null) gives null when the answer has no status field.
        return JsonHttp.send("POST", wssUrl + "/api/v1/sast/suppression-requests", request, "userKey", userKey).path("status").asText(null);
    }

    private JsonNode send(SastConnectionData connectionData, String method, String path, Object body) {
        return JsonHttp.send(method, connectionData.getApiUrl() + path, body,
                "userKey", connectionData.getUserKey(), "orgToken", connectionData.getOrgToken());
    }
}
