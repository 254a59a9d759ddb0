/*
 * The texts of the comments posted while a suppression command runs.
 * SastFindingCommentPublishModel fills the %s with the finding's id.
 */
package com.valsanor.bolt.model.markdown.comment;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The comments the service posts; a text with %s names the finding.
 */
@Getter
@AllArgsConstructor
public enum CommentMarkdownType {
    /**
     * Texts without %s need no finding, and CommentPublishModel returns them as they stand.
     */
    SAST_IN_PROGRESS_COMMENT("Processing the code finding suppression command..."),
    SAST_ERROR_COMMENT("The code finding could not be suppressed, or a suppression request for it already exists."),
    SAST_SUCCESS_SUPPRESSION_COMMENT("Code finding %s was suppressed."),
    SAST_SUCCESS_SUPPRESSION_REQUEST_COMMENT("A suppression request for code finding %s was created and waits for approval.");

    private final String text;
}
