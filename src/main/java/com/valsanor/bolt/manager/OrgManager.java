/*
 * Asks the scanning platform whether an organization, named by its token, has the integration
 * enabled.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.common.http.JsonHttp;

public class OrgManager {
    /**
     * False when the scanning platform says no or can't be reached.
     */
    public boolean isIntegrationEnabled(ScmLogContext logContext, String wssUrl, String userKey, String orgToken) {
        // A missing node, or an answer without an enabled field, reads as false.
        return JsonHttp.send("GET", wssUrl + "/api/v1/orgs/" + orgToken + "/integration", null, "userKey", userKey)
                .path("enabled").asBoolean(false);
    }
}
