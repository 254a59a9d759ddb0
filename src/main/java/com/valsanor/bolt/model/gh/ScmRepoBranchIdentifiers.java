/*
 * Immutable owner, repository and branch; ScmService builds its /repos/owner/repo paths from
 * these.
 */
package com.valsanor.bolt.model.gh;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The repository, and its branch, that a call to GitHub is about.
 */
@Getter
@AllArgsConstructor
public class ScmRepoBranchIdentifiers {
    private final String owner;
    private final String repo;
    private final String branch;
}
