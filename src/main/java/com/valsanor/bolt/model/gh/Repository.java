/*
 * A repository in a payload; the JSON owner maps to account and default_branch to defaultBranch.
 */
package com.valsanor.bolt.model.gh;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class Repository {
    private String name;
    @JsonProperty("owner")
    private Account account;
    @JsonProperty("default_branch")
    private String defaultBranch;
}
