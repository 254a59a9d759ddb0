/*
 * Pairs the global settings with the repository's own settings.
 */
package com.valsanor.bolt.model.settings;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class IntegrationSettings {
    private final GlobalSettings globalSettings;
    /** null when the repository's settings file could not be read */
    private final RepositorySettings repositorySettings;

    public boolean shouldStopWorkFlow() {
        // A null repository part, from a missing or unparsable file, is the only reason this
        // returns true.
        return repositorySettings == null;
    }
}
