/*
 * Jackson maps GitHub's issue_comment payload onto this class and its nested types. The two
 * helpers pull out the installation id and the repository identifiers that the handlers pass to
 * GitHub calls.
 */
package com.valsanor.bolt.model.gh;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valsanor.bolt.model.Model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The payload of GitHub's issue_comment webhook.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class IssueCommentPayload extends Model {
    private String action;
    private Comment comment;
    private Issue issue;
    private Repository repository;
    private Account sender;
    private Installation installation;

    public String getInstallationId() {
        // Throws NullPointerException when the payload has no installation object.
        return installation.getId();
    }

    public ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers() {
        // The branch is always the repository's default branch, which ConfigManager uses when it
        // gets no ref.
        return new ScmRepoBranchIdentifiers(repository.getAccount().getName(), repository.getName(), repository.getDefaultBranch());
    }

    @Data
    public static class Comment {
        private String body;
    }

    @Data
    public static class Issue {
        private Integer number;
        private String body;
        /**
         * GitHub sets pull_request only when the commented issue is a pull request, so null marks
         * a plain issue.
         */
        @JsonProperty("pull_request")
        private PullRequest pullRequest;
    }

    @Data
    public static class PullRequest {
        private String url;
    }

    @Data
    public static class Installation {
        private String id;
    }
}
