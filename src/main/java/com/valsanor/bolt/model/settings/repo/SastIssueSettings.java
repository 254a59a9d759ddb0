/*
 * Two flags read from issueSettingsSast; both are false when the file leaves them out.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Data;

/**
 * Whether code finding issues are opened one per repository or one per finding.
 */
@Data
public class SastIssueSettings {
    private boolean issuePerRepo;
    private boolean issuePerFinding;
}
