/*
 * Turns a newly created comment whose first line is a /mend code suppress command into a
 * suppression of one SAST finding. shouldHandleEvent filters the event, then resolves account
 * identifiers, an installation access token and integration settings and caches them in instance
 * fields. handleEvent, parseMendCommand and processMendCommand read those fields, so
 * shouldHandleEvent must run first on the same instance and return true. Processing parses the
 * command and fetches the finding. It then posts an in-progress comment and rewrites it with
 * success or error after a direct suppression or an approval request, depending on the
 * finding-suppressions setting.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.WhiteSourceIdentifiers;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;
import com.valsanor.bolt.op.webhook.handler.WebhookHandlerModule;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.WhiteSourceIdentifiersParameters;
import com.valsanor.bolt.service.WhiteSourceIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.ObjectUtils;

public class GhIssueCommentEvent extends ScmEventImpl {
    private final SastManager sastManager;
    /**
     * Set by shouldHandleEvent; later supplies the SAST connection data and, on the approval path,
     * the URL, user key and admin email.
     */
    private WhiteSourceIdentifiers wsIdentifiers;
    /**
     * Installation access token obtained in shouldHandleEvent and reused for every SCM call made
     * while processing the command.
     */
    private String ghAccessToken;
    /**
     * Loaded in shouldHandleEvent; parseMendCommand reads the SAST issue mode from it and
     * processMendCommand reads the finding-suppressions value, so it must be set before either
     * runs.
     */
    private IntegrationSettings integrationSettings;

    public GhIssueCommentEvent(IocContainer iocContainer) {
        super(iocContainer);
        // wsIdentifiersService and scanManager are not declared in this class, so these assign
        // inherited fields; sastManager is this class's own final field.
        this.wsIdentifiersService = iocContainer.get(WhiteSourceIdentifiersService.class);
        this.scanManager = new ScanManager(iocContainer);
        this.sastManager = new SastManager(iocContainer);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        // A cast of null succeeds, so a missing payload reaches the null check below instead of
        // failing here.
        IssueCommentPayload commentPayload = (IssueCommentPayload) payload;

        if (commentPayload == null) {
            logger.error(logContext, "Issue Comment event payload is empty");
            return false;
        }

        // Sets installation, owner and repository on the log context before any filtering, so
        // every later log line for this event carries them.
        updateLogContext(logContext, commentPayload);

        // The text checks run before any service lookup below, so a comment that is not a command
        // costs no token or settings request.
        if (!shouldProcessMendCommand(commentPayload)) {
            return false;
        }

        Repository repository = commentPayload.getRepository();
        String owner = repository.getAccount().getName();
        String accountId = repository.getAccount().getId();
        // Example: wsOrgToken abc and account id 42 give the key abc_42.
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        wsIdentifiers =
                wsIdentifiersService.getWhiteSourceIdentifiers(
                        logContext,
                        WhiteSourceIdentifiersParameters.multiOrgGetByAccount(owner, uniqueAccountId));
        // The token fetched here feeds validateRateLimit and configManager, and is the same value
        // handleEvent later passes on.
        ghAccessToken =
                scmService.getInstallationAccessToken(
                        logContext, commentPayload.getInstallationId(), ghApplicationId, secretName);
        validateRateLimit(logContext, ghAccessToken, commentPayload.getInstallationId());
        integrationSettings =
                configManager.getIntegrationSettings(
                        logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), null);
        // A stop-workflow flag in the settings rejects the event before the repository ignore
        // check runs.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }
        // Only the global settings decide whether this repository is ignored.
        return !shouldIgnoreRepository(
                logContext, commentPayload.getRepository(), integrationSettings.getGlobalSettings());
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        IssueCommentPayload commentPayload = (IssueCommentPayload) payload;

        // The command check is repeated, so handleEvent does nothing for a comment
        // shouldHandleEvent would reject; the token and identifiers passed on are the ones cached
        // by shouldHandleEvent.
        if (shouldProcessMendCommand(commentPayload)) {
            processMendCommand(logContext, commentPayload, ghAccessToken, wsIdentifiers);
        }
    }

    private void updateLogContext(ScmLogContext logContext, IssueCommentPayload commentPayload) {
        // The installation and the repository's account are dereferenced without null checks, so
        // the payload must carry them.
        logContext.setInstallationId(commentPayload.getInstallation().getId());
        logContext.setOwner(commentPayload.getRepository().getAccount().getName());
        logContext.setRepo(commentPayload.getRepository().getName());
    }

    private boolean shouldProcessMendCommand(IssueCommentPayload commentPayload) {
        // Only the created action counts; any other action value is ignored even when the body
        // holds a command.
        return WebhookHandlerModule.ActionTypes.CREATED.value().equals(commentPayload.getAction())
                && isBodyNotEmpty(commentPayload)
                && hasBodyMendCommand(commentPayload);
    }

    private boolean isBodyNotEmpty(IssueCommentPayload commentPayload) {
        // The && order guards against a missing comment object before its body is read, and
        // hasBodyMendCommand relies on a non-empty body because it calls trim on it.
        return !ObjectUtils.isEmpty(commentPayload.getComment())
                && !ObjectUtils.isEmpty(commentPayload.getComment().getBody());
    }

    private boolean hasBodyMendCommand(IssueCommentPayload commentPayload) {
        String commentBody = commentPayload.getComment().getBody().trim();
        // Only the first line, split on CRLF or LF, is parsed; later lines are free text and never
        // read.
        String[] lines = commentBody.split("\\r?\\n");
        String firstLine = lines[0];
        // Tokens split on runs of whitespace and are compared case-sensitively, so /Mend or
        // Suppress fails.
        String[] parts = firstLine.split("\\s+");

        // Need at least: /mend code suppress <suppression-type>
        if (parts.length < 4) {
            return false;
        }

        // Validate the basic command structure: /mend code suppress <suppression-type>
        boolean isBasicCommand = "/mend".equals(parts[0])
                && "code".equals(parts[1])
                && "suppress".equals(parts[2])
                && ("false-positive".equals(parts[3]) || "acceptable-risk".equals(parts[3]));

        if (!isBasicCommand) {
            return false;
        }

        // For pull request comments only: require UUID as the 5th argument
        if (isPullRequestComment(commentPayload)) {
            // Example: on a pull request, /mend code suppress false-positive
            // 123e4567-e89b-12d3-a456-426614174000 passes while the same line without the id
            // fails; on a plain issue four tokens pass, and parseMendCommand decides later whether
            // an id is needed.
            return parts.length >= 5 && isValidUuid(parts[4]);
        }

        // For repository/issue comments: UUID can be optional (derived from issue body)
        return true;
    }

    private boolean isValidUuid(String uuid) {
        if (ObjectUtils.isEmpty(uuid)) {
            return false;
        }
        try {
            // Validity means UUID.fromString accepts the string; its IllegalArgumentException is
            // the only failure signal used.
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void processMendCommand(
            ScmLogContext logContext,
            IssueCommentPayload commentPayload,
            String ghAccessToken,
            WhiteSourceIdentifiers wsIdentifiers) {
        logger.info(logContext, "Processing Mend comment command for finding suppression");

        // Parse failures, missing connection data, disabled suppressions and unusable findings all
        // return with only a log entry, before anything is posted to the issue.
        Optional<MendCommandData> mendCommandOpt = parseMendCommand(commentPayload);
        if (mendCommandOpt.isEmpty()) {
            logger.error(logContext, "Failed to parse Mend comment command");
            return;
        }

        MendCommandData mendCommand = mendCommandOpt.get();

        // Get SAST API connection data
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            return;
        }

        // Check if suppressions are enabled
        String suppressionsConfig = integrationSettings
                .getRepositorySettings()
                .getSASTSettings()
                .getFindingSuppressions();

        // disabled stops here, requireApproval selects the request path below, and any other
        // value, including null since equalsIgnoreCase returns false for it, leads to direct
        // suppression.
        if ("disabled".equalsIgnoreCase(suppressionsConfig)) {
            logger.warn(logContext, "Finding suppressions are disabled for this repository");
            return;
        }

        // The snapshot id taken from the command is the lookup key.
        Optional<SastFinding> findingOpt =
                sastManager.getFinding(logContext, connectionData, mendCommand.getFindingSnapshotId());

        if (findingOpt.isEmpty()) {
            logger.warn(
                    logContext,
                    String.format(
                            "Failed to retrieve SAST finding with snapshotId: %s", mendCommand.getFindingSnapshotId()));
            return;
        }

        // A finding that is suppressed, has a pending request or had one rejected is skipped, so
        // repeating the command does not create a second request.
        SastFinding finding = findingOpt.get();

        // Check if the finding is already suppressed
        if (finding.isSuppressed()
                || finding.isSuppressionRequested()
                || finding.isSuppressionRejected()) {
            logger.warn(
                    logContext,
                    String.format(
                            "Finding %s is already suppressed or has pending/rejected suppression request",
                            finding.getId()));
            return;
        }

        // Create in-progress comment
        CommentPublishModel inProgressCommentMarkdown =
                new CommentPublishModel(
                        CommentMarkdownType.SAST_IN_PROGRESS_COMMENT, logContext.getLogContext());
        // The in-progress comment is posted on the issue number, which also addresses a pull
        // request; its id is kept so every outcome below edits this comment instead of adding
        // another.
        String commentId =
                scmService.createIssueComment(
                        logContext,
                        ghAccessToken,
                        commentPayload.getScmRepoBranchIdentifiers(),
                        commentPayload.getIssue().getNumber().toString(),
                        inProgressCommentMarkdown);

        // Without a comment id there is nothing to update with the result, so processing stops
        // before touching the finding.
        if (ObjectUtils.isEmpty(commentId)) {
            logger.error(
                    logContext, "Failed to create in-progress comment for Mend comment command");
            return;
        }

        // The catch below turns any exception into the error message on the same comment, so a
        // failure still replaces the in-progress text.
        try {
            // The finding's id, scan id and project id are what both the request and the direct
            // suppression use to address it.
            SastFindingDataInput sastFindingDataInput =
                    SastFindingDataInput.builder()
                            .findingId(finding.getId())
                            .scanId(finding.getScanId())
                            .projectId(finding.getProjectId())
                            .build();

            // The reason text is built once and sent on whichever path the configuration selects.
            String suppressionReason =
                    getMendSuppressionReason(commentPayload.getSender(), mendCommand, suppressionsConfig);

            // Create suppression request based on configuration
            if ("requireApproval".equalsIgnoreCase(suppressionsConfig)) {
                logger.info(
                        logContext,
                        String.format("Creating suppression request for finding %s", finding.getId()));

                // The approval path calls the API with the URL, admin email and user key from
                // wsIdentifiers rather than with connectionData.
                String wssUrl = wsIdentifiers.getWssUrl();
                String userKey = wsIdentifiers.getUserKey();
                String userEmail = wsIdentifiers.getAdminEmail();
                // A missing sender gives an empty name here, while the reason text simply omits
                // its by-clause.
                String senderName =
                        commentPayload.getSender() != null ? commentPayload.getSender().getName() : "";

                // Determine branch type: PullRequest = FEATURE, otherwise BASE
                String branchType = getBranchType(commentPayload);

                String result =
                        sastManager.requestSuppressFinding(
                                logContext,
                                wssUrl,
                                userEmail,
                                userKey,
                                branchType,
                                sastFindingDataInput,
                                senderName,
                                suppressionReason);

                // A null result is a failed request, CREATED is a new request, and any other
                // string is read as the status of an existing request and also ends in the error
                // comment.
                if (result == null) {
                    logger.error(
                            logContext,
                            String.format(
                                    "Failed to create suppression request for SAST finding %s via Mend comment command",
                                    finding.getId()));

                    CommentPublishModel errorCommentMarkdown =
                            new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
                    scmService.updateIssueComment(
                            logContext,
                            ghAccessToken,
                            commentPayload.getScmRepoBranchIdentifiers(),
                            commentId,
                            errorCommentMarkdown);

                } else if ("CREATED".equals(result)) {
                    logger.info(
                            logContext,
                            String.format(
                                    "Successfully created suppression request for SAST finding %s via Mend comment command",
                                    finding.getId()));
                    // This model carries the finding so the success message can refer to it.
                    SastFindingCommentPublishModel suppressionRequestCommentMarkdown =
                            new SastFindingCommentPublishModel(
                                    CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_REQUEST_COMMENT,
                                    logContext.getLogContext());
                    suppressionRequestCommentMarkdown.setFinding(finding);
                    scmService.updateIssueComment(
                            logContext,
                            ghAccessToken,
                            commentPayload.getScmRepoBranchIdentifiers(),
                            commentId,
                            suppressionRequestCommentMarkdown);

                } else {
                    logger.info(
                            logContext,
                            String.format(
                                    "Suppression request already exists with status %s for finding %s",
                                    result, finding.getId()));

                    CommentPublishModel errorCommentMarkdown =
                            new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
                    scmService.updateIssueComment(
                            logContext,
                            ghAccessToken,
                            commentPayload.getScmRepoBranchIdentifiers(),
                            commentId,
                            errorCommentMarkdown);
                }

            } else {
                // Direct suppression, for a sender who may write to the repository

                boolean isSuccess =
                        scmService.hasWritePermission(
                                        logContext,
                                        ghAccessToken,
                                        commentPayload.getScmRepoBranchIdentifiers(),
                                        commentPayload.getSender())
                                && sastManager.suppressFinding(
                                        logContext, connectionData, sastFindingDataInput, suppressionReason);

                // isSuccess is false both when the sender lacks write permission and when
                // suppressFinding fails; the && skips suppressFinding for senders without
                // permission, and both cases produce the same error comment.
                if (isSuccess) {
                    logger.info(
                            logContext,
                            String.format(
                                    "Successfully suppressed SAST finding %s via Mend comment command",
                                    finding.getId()));
                    SastFindingCommentPublishModel suppressionCommentMarkdown =
                            new SastFindingCommentPublishModel(
                                    CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_COMMENT,
                                    logContext.getLogContext());
                    suppressionCommentMarkdown.setFinding(finding);
                    scmService.updateIssueComment(
                            logContext,
                            ghAccessToken,
                            commentPayload.getScmRepoBranchIdentifiers(),
                            commentId,
                            suppressionCommentMarkdown);
                } else {
                    logger.error(
                            logContext,
                            String.format(
                                    "Failed to suppress SAST finding %s via Mend comment command", finding.getId()));

                    CommentPublishModel errorCommentMarkdown =
                            new CommentPublishModel(
                                    CommentMarkdownType.SAST_ERROR_COMMENT,
                                    logContext.getLogContext());
                    scmService.updateIssueComment(
                            logContext,
                            ghAccessToken,
                            commentPayload.getScmRepoBranchIdentifiers(),
                            commentId,
                            errorCommentMarkdown);
                }
            }

        } catch (Exception ex) {
            logger.error(
                    logContext, "Error occurred while processing Mend comment command for finding suppression", ex);
            CommentPublishModel errorCommentMarkdown =
                    new CommentPublishModel(
                            CommentMarkdownType.SAST_ERROR_COMMENT,
                            logContext.getLogContext());
            scmService.updateIssueComment(
                    logContext,
                    ghAccessToken,
                    commentPayload.getScmRepoBranchIdentifiers(),
                    commentId,
                    errorCommentMarkdown);
        }
    }

    /**
     * Returns FEATURE only for a pull request comment whose pull request URL is non-blank; issue
     * comments and pull request objects with a blank URL give BASE. The value is passed only to
     * requestSuppressFinding.
     */
    private String getBranchType(IssueCommentPayload commentPayload) {
        // For pull request comments, return FEATURE
        if (isPullRequestComment(commentPayload)
                && StringUtils.isNotBlank(commentPayload.getIssue().getPullRequest().getUrl())) {
            return "FEATURE";
        }

        // For issue and commit comments, return BASE
        return "BASE";
    }

    /**
     * A comment belongs to a pull request when its issue carries a pull request object; a null
     * issue counts as not a pull request.
     */
    private static boolean isPullRequestComment(final IssueCommentPayload commentPayload) {
        return Objects.nonNull(commentPayload.getIssue())
                && Objects.nonNull(commentPayload.getIssue().getPullRequest());
    }

    /**
     * Repeats the structural checks of hasBodyMendCommand on the same first line, then picks the
     * snapshot id according to the repository's SAST issue mode.
     */
    private Optional<MendCommandData> parseMendCommand(IssueCommentPayload commentPayload) {
        String commentBody = commentPayload.getComment().getBody().trim();
        String[] lines = commentBody.split("\\r?\\n");
        String firstLine = lines[0];
        String[] parts = firstLine.split("\\s+");

        // Validate: /mend code suppress <suppression-type> [finding-snapshot-id] [optional-comment]
        if (parts.length < 4) {
            return Optional.empty();
        }

        if (!"/mend".equals(parts[0])
                || !"code".equals(parts[1])
                || !"suppress".equals(parts[2])) {
            return Optional.empty();
        }

        String suppressionType = parts[3];
        if (!"false-positive".equals(suppressionType) && !"acceptable-risk".equals(suppressionType)) {
            return Optional.empty();
        }

        // Check if issue finding/repository mode
        SastIssueSettings issueSettings =
                integrationSettings.getRepositorySettings().getIssueSettingsSAST();

        String findingSnapshotId;
        // Issue-per-repo mode and pull request comments are tested first, so a pull request
        // comment needs an explicit id even when issue-per-finding is set; with neither mode set,
        // an issue comment is rejected.
        if (issueSettings.isIssuePerRepo() || isPullRequestComment(commentPayload)) {
            // Pull request comments and issue-per-repo mode: the finding snapshot ID is mandatory
            if (parts.length < 5) {
                return Optional.empty();
            }
            findingSnapshotId = parts[4];
            if (!isValidUuid(findingSnapshotId)) {
                return Optional.empty();
            }
        } else if (issueSettings.isIssuePerFinding()) {
            // Issue-per-finding mode: the finding snapshot ID is taken from the issue body
            findingSnapshotId =
                    IssueUtils.getFindingSnapshotIdFromIssueBody(
                            commentPayload.getIssue().getBody());

            // An id that is missing from the issue body or does not parse as a UUID rejects the
            // command.
            if (!isValidUuid(findingSnapshotId)) {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }

        // Example: /mend code suppress acceptable-risk followed by a valid id and "legacy   code
        // path" on a pull request gives "legacy code path", since the tokens are rejoined with
        // single spaces; in issue-per-finding mode any fifth token, even a UUID, starts the
        // comment.
        String optionalComment = "";
        if (issueSettings.isIssuePerRepo() || isPullRequestComment(commentPayload)) {
            // findingSnapshotId was parts[4], optional comment starts at parts[5]
            if (parts.length > 5) {
                optionalComment =
                        String.join(" ", Arrays.copyOfRange(parts, 5, parts.length));
            }
        } else if (parts.length > 4) {
            // findingSnapshotId is derived from the issue body, optional comment starts at parts[4]
            optionalComment =
                    String.join(" ", Arrays.copyOfRange(parts, 4, parts.length));
        }

        return Optional.of(new MendCommandData(suppressionType, findingSnapshotId, optionalComment));
    }

    /**
     * Example: requireApproval, acceptable-risk, sender named dev1 and comment "legacy code" give
     * "Suppression requested as acceptable risk by dev1: legacy code"; any other config, such as
     * null, starts with "Suppressed", and a missing sender or empty comment drops that part.
     */
    private String getMendSuppressionReason(
            Account sender, MendCommandData mendCommand, String suppressionConfig) {
        StringBuilder reason = new StringBuilder();

        if (!"requireApproval".equalsIgnoreCase(suppressionConfig)) {
            reason.append("Suppressed");
        } else {
            reason.append("Suppression requested");
        }

        // Add suppression type
        String suppressionType = mendCommand.getSuppressionType();
        if ("false-positive".equals(suppressionType)) {
            reason.append(" as false positive");
        } else if ("acceptable-risk".equals(suppressionType)) {
            reason.append(" as acceptable risk");
        }

        if (sender != null) {
            reason.append(String.format(" by %s", sender.getName()));
        }

        // Add optional comment if provided
        String optionalComment = mendCommand.getOptionalComment();
        if (!ObjectUtils.isEmpty(optionalComment)) {
            reason.append(": ").append(optionalComment);
        }

        return reason.toString();
    }

    @Getter
    @AllArgsConstructor
    private static class MendCommandData {
        private final String suppressionType;
        private final String findingSnapshotId;
        private final String optionalComment;
    }
}
