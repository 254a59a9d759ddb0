/*
 * Overrides getText so the finding's id replaces %s in the type's text.
 */
package com.valsanor.bolt.model.markdown.comment;

import com.valsanor.bolt.model.sast.SastFinding;

import lombok.Setter;

/**
 * A comment about one code finding, named by its id.
 */
@Setter
public class SastFindingCommentPublishModel extends CommentPublishModel {
    private SastFinding finding;

    public SastFindingCommentPublishModel(CommentMarkdownType type, String logContext) {
        super(type, logContext);
    }

    @Override
    protected String getText() {
        // finding must be set through the setter before getMarkdown, or this throws
        // NullPointerException. A text without %s simply ignores the id.
        return String.format(getType().getText(), finding.getId());
    }
}
