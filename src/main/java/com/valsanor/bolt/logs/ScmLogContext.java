/*
 * Holds the installation, owner and repository of one webhook and formats them as the bracketed
 * prefix of its log lines; fields never set print as null.
 */
package com.valsanor.bolt.logs;

import lombok.Setter;

/**
 * What a log line of one webhook names: its installation, owner and repository.
 */
@Setter
public class ScmLogContext {
    private String installationId;
    private String owner;
    private String repo;

    public String getLogContext() {
        return String.format("[installationId=%s, owner=%s, repo=%s]", installationId, owner, repo);
    }
}
