/*
 * A repository's code settings, which Jackson reads from the JSON keys sastSettings and
 * issueSettingsSast.
 */
package com.valsanor.bolt.model.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;

/**
 * A repository's settings, read from the .bolt.json file at its root.
 */
public class RepositorySettings {
    @JsonProperty("sastSettings")
    private SastSettings sastSettings = new SastSettings();
    @JsonProperty("issueSettingsSast")
    private SastIssueSettings issueSettingsSast = new SastIssueSettings();

    public SastSettings getSASTSettings() {
        return sastSettings;
    }

    public SastIssueSettings getIssueSettingsSAST() {
        return issueSettingsSast;
    }
}
