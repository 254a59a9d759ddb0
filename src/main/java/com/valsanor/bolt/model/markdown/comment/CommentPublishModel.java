/*
 * Builds the markdown of a posted comment from a CommentMarkdownType and a log context string.
 */
package com.valsanor.bolt.model.markdown.comment;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A comment to post: its text, then the log context as a hidden HTML comment.
 */
@Getter
@AllArgsConstructor
public class CommentPublishModel {
    private final CommentMarkdownType type;
    private final String logContext;

    protected String getText() {
        return type.getText();
    }

    public String getMarkdown() {
        // For example, text T and context C give T, a blank line, then <!-- C -->, which GitHub's
        // markdown does not render.
        return getText() + "\n\n<!-- " + logContext + " -->";
    }
}
