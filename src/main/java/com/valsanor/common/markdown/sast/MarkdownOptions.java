/*
 * Holds the settings for rendering markdown, with Lombok generating accessors, a builder, equality
 * and toString.
 */
package com.valsanor.common.markdown.sast;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-args constructor is package-private, so code elsewhere creates instances through the
 * builder; fields left unset on the builder default to false or null.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter
@Builder
@EqualsAndHashCode
@ToString
public class MarkdownOptions {
    String commitUrl;
    String resultsUrl;
    String branchName;

    boolean suppressionEnabled;
    boolean suppressionRequestEnabled;
    boolean applyRemediationUsingCommit;
    boolean noRemediationPreview;
    boolean includeDateColumn;
    boolean codeTrainingEnabled;
    boolean commentActionsEnabled;
    boolean omitFindingUuidInComments;

}
