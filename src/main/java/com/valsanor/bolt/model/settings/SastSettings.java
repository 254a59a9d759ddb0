/*
 * The suppression mode, which stays disabled unless the repository's file sets it.
 */
package com.valsanor.bolt.model.settings;

import lombok.Data;

@Data
public class SastSettings {
    /** disabled, enabled or requireApproval */
    private String findingSuppressions = "disabled";
}
