/*
 * Builds the settings a webhook runs with by pairing global settings, parsed once from the
 * properties, with the repository's own settings, fetched from GitHub on each call. The global
 * part is shared by every call. The repository part is read through ScmService and parsed with
 * Jackson, and a missing or unparsable file yields null for it.
 */
package com.valsanor.bolt.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.logs.ScmLogger;
import com.valsanor.bolt.model.gh.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.GlobalSettings;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.RepositorySettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.http.JsonHttp;

import java.util.List;
import java.util.Properties;

/**
 * The settings a webhook runs with: the global ones from the service's properties, the repository's own from the
 * .bolt.json file at its root.
 */
public class ConfigManager {
    public static final String SETTINGS_FILE = ".bolt.json";

    private final ScmLogger logger = new ScmLogger(ConfigManager.class);
    private final ScmService scmService;
    private final GlobalSettings globalSettings;

    public ConfigManager(Properties properties, ScmService scmService) {
        this.scmService = scmService;
        // The list is split on commas with the whitespace around them dropped, so "a, b ,c" gives
        // [a, b, c]; List.of makes it unmodifiable.
        this.globalSettings = new GlobalSettings(List.of(properties.getProperty("ignored.repositories", "").split("\\s*,\\s*")));
    }

    /**
     * The repository's settings are read at the ref, or at the identifiers' branch when the ref is null.
     */
    public IntegrationSettings getIntegrationSettings(ScmLogContext logContext, String accessToken, ScmRepoBranchIdentifiers identifiers, String ref) {
        // Payload identifiers carry the default branch, so a null ref reads the settings file from
        // the default branch.
        String content = scmService.getRepositoryFile(logContext, accessToken, identifiers, SETTINGS_FILE, ref != null ? ref : identifiers.getBranch());
        RepositorySettings repositorySettings = null;
        if (content != null) {
            try {
                repositorySettings = JsonHttp.MAPPER.readValue(content, RepositorySettings.class);
            } catch (JsonProcessingException e) {
                // A parse failure is logged and then treated like a missing file, so
                // shouldStopWorkFlow reports both the same way.
                logger.error(logContext, "Failed to parse " + SETTINGS_FILE, e);
            }
        }
        return new IntegrationSettings(globalSettings, repositorySettings);
    }
}
