/*
 * Handles issue-comment webhooks whose first line is a "/mend code suppress" command, turning the
 * comment into a direct suppression or a suppression request for a SAST finding. shouldHandleEvent
 * filters the payload, resolves the installation's identifiers, checks that the org integration is
 * enabled, then fetches an access token and integration settings and keeps them in instance
 * fields. handleEvent relies on those fields, so it must run on the same instance after
 * shouldHandleEvent returned true. processMendCommand parses the command, looks up the finding,
 * posts an in-progress comment and later edits that same comment into a success or error result.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.WhiteSourceIdentifiers;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.service.WhiteSourceIdentifiersParameters;
import com.valsanor.bolt.service.WhiteSourceIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.bolt.webhook.handler.WebhookHandlerModule;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.ObjectUtils;

public class IssueCommentEvent extends GhEvent {

    private final SastManager sastManager;
    /**
     * These three fields are written only by shouldHandleEvent and read by handleEvent,
     * processMendCommand and parseMendCommand; each stays null until a shouldHandleEvent call
     * reaches the step that sets it.
     */
    private WhiteSourceIdentifiers wsIdentifiers;
    private String ghAccessToken;
    private IntegrationSettings integrationSettings;

    /**
     * The identifiers service comes from the container, while the scan and SAST managers are built
     * fresh for each event instance from the same container.
     */
    public IssueCommentEvent(IocContainer ioc) {
        super(ioc);
        this.wsIdentifiersService = ioc.get(WhiteSourceIdentifiersService.class);
        this.scanManager = new ScanManager(ioc);
        this.sastManager = new SastManager(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        IssueCommentPayload commentPayload = (IssueCommentPayload) payload;
        // A null payload is rejected here because updateLogContext below dereferences the
        // installation and repository without further checks.
        if (commentPayload == null) {
            logger.error(logContext, "Issue Comment event payload is empty");
            return false;
        }
        // The log context is filled before any filtering, so every later log line, including the
        // rejection messages, carries installation, owner and repo.
        updateLogContext(logContext, commentPayload);

        // Only process Mend comment commands
        if (!shouldProcessMendCommand(commentPayload)) {
            return false;
        }

        String ghInstallId = commentPayload.getInstallation().getId();
        wsIdentifiers = wsIdentifiersService.getWhiteSourceIdentifiers(logContext, WhiteSourceIdentifiersParameters.byInstallationId(ghInstallId));
        // Rejects when no identifiers exist, multi-org mode is ERROR, or registration is not
        // SUCCESS; the constant is compared first, so a null status also fails.
        if (wsIdentifiers == null || wsIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR || RegistrationStatus.SUCCESS != wsIdentifiers.getRegistrationStatus()) {
            logger.info(logContext, "Installation " + ghInstallId + " does not exist or registration process has not ended - skipping comment event");
            return false;
        }

        String wssUrl = wsIdentifiers.getWssUrl();
        String wssToken = wsIdentifiers.getServiceUserKey();
        String wssOrgToken = wsIdentifiers.getOrgToken();
        // The enabled check uses the org URL, the service user key and the org token resolved just
        // above.
        if (!orgManager.isIntegrationEnabled(logContext, wssUrl, wssToken, wssOrgToken)) {
            logger.info(logContext, "Comment hook blocked because Mend integration is disabled for the organization");
            return false;
        }

        // The token and settings are stored in fields because handleEvent and the suppression flow
        // need them later without repeating these calls.
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, wsIdentifiers.getScmAppId(), wsIdentifiers.getScmSecretName());
        integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), null);
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        // The last gate applies the repository ignore rules from the global settings; a repository
        // that passes every earlier check can still be skipped here.
        return !shouldIgnoreRepository(logContext, commentPayload.getRepository(), integrationSettings.getGlobalSettings());
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        IssueCommentPayload commentPayload = (IssueCommentPayload) payload;
        // The command is checked again on the payload handed to handleEvent, while the token and
        // identifiers come from the fields set by shouldHandleEvent.
        if (shouldProcessMendCommand(commentPayload)) {
            processMendCommand(logContext, commentPayload, ghAccessToken, wsIdentifiers);
        }
    }

    private void updateLogContext(ScmLogContext logContext, IssueCommentPayload commentPayload) {
        logContext.setInstallationId(commentPayload.getInstallation().getId());
        logContext.setOwner(commentPayload.getRepository().getAccount().getName());
        logContext.setRepo(commentPayload.getRepository().getName());
    }

    private boolean shouldProcessMendCommand(IssueCommentPayload commentPayload) {
        // All three must hold: the action is the created value, comment and body are non-empty,
        // and the first line is a valid command; the && short-circuit keeps hasBodyMendCommand
        // from ever reading a null body.
        return WebhookHandlerModule.ActionTypes.CREATED.value().equals(commentPayload.getAction()) && isBodyNotEmpty(commentPayload) && hasBodyMendCommand(commentPayload);
    }

    private boolean isBodyNotEmpty(IssueCommentPayload commentPayload) {
        return !ObjectUtils.isEmpty(commentPayload.getComment()) && !ObjectUtils.isEmpty(commentPayload.getComment().getBody());
    }

    private boolean hasBodyMendCommand(IssueCommentPayload commentPayload) {
        String commentBody = commentPayload.getComment().getBody().trim();
        // Only the first line counts, so "/mend code suppress false-positive <uuid>" followed by
        // further lines is judged on its first line alone and the rest is ignored.
        String firstLine = commentBody.split("\\r?\\n")[0]; // Split by new line to get the first line only

        // split with 1 or more whitespaces
        String[] parts = firstLine.split("\\s+");
        if (parts.length < 4) {
            return false;
        }

        // The tokens are compared case-sensitively, so "/Mend" or "False-Positive" is not treated
        // as a command.
        boolean isBasicCommand = "/mend".equals(parts[0]) && "code".equals(parts[1]) && "suppress".equals(parts[2]) && ("false-positive".equals(parts[3]) || "acceptable-risk".equals(parts[3]));

        if (!isBasicCommand) {
            return false;
        }

        // For PR comments, check if UUID is included
        if (isPullRequestComment(commentPayload)) {
            // A comment on a pull request needs a fifth token that parses as a UUID; a plain issue
            // comment passes with four tokens, since the finding id may be read from the issue
            // body later.
            return parts.length >= 5 && isValidUuid(parts[4]);
        }

        return true;
    }

    /**
     * Returns false for a null or empty string or when UUID.fromString throws
     * IllegalArgumentException; any string that method accepts counts as valid.
     */
    private boolean isValidUuid(String uuid) {
        if (ObjectUtils.isEmpty(uuid)) {
            return false;
        }
        try {
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void processMendCommand(ScmLogContext logContext, IssueCommentPayload commentPayload, String ghAccessToken,
                                    WhiteSourceIdentifiers wsIdentifiers) {
        logger.info(logContext, "Processing Mend comment command for finding suppression");

        // Parse the mend command
        Optional<MendCommandData> mendCommandOpt = parseMendCommand(commentPayload);
        // Parsing can fail even after hasBodyMendCommand passed, for example an issue comment
        // without an id token while the repository uses one issue per repo.
        if (mendCommandOpt.isEmpty()) {
            logger.error(logContext, "Failed to parse Mend comment command");
            return;
        }
        MendCommandData mendCommand = mendCommandOpt.get();

        // Get SAST connection data
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        // The same connection data serves both the finding lookup and the direct suppression call
        // below.
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            return;
        }

        // If Finding Suppressions set to disabled - prevent suppression request
        String suppressionsConfig = integrationSettings.getRepositorySettings().getSASTSettings().getFindingSuppressions();
        if ("disabled".equalsIgnoreCase(suppressionsConfig)) {
            logger.warn(logContext, "Finding suppressions are disabled for this repository");
            return;
        }

        // Find the SAST finding by snapshot ID
        Optional<SastFinding> findingOpt = sastManager.getFinding(logContext, connectionData, mendCommand.getFindingSnapshotId());
        if (findingOpt.isEmpty()) {
            logger.warn(logContext, String.format("Failed to retrieve SAST finding with snapshotId: %s", mendCommand.getFindingSnapshotId()));
            return;
        }

        SastFinding finding = findingOpt.get();
        // A finding that is already suppressed, or whose request is pending or rejected, stops
        // processing without posting any comment.
        if (finding.isSuppressed() || finding.isSuppressionRequested() || finding.isSuppressionRejected()) {
            logger.warn(logContext, String.format("Finding %s is already suppressed or has pending/rejected suppression request", finding.getId()));
            return;
        }

        // Create the In Progress GitHub comment
        CommentPublishModel inProgressCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_IN_PROGRESS_COMMENT, logContext.getLogContext());
        // The in-progress comment goes onto the issue or pull request number and its id is kept,
        // so every later outcome edits this one comment; without an id there is nothing to update,
        // so nothing is suppressed.
        String commentId = scmService.createIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentPayload.getIssue().getNumber().toString(), inProgressCommentMarkdown);
        if (ObjectUtils.isEmpty(commentId)) {
            logger.error(logContext, "Failed to create in-progress comment for Mend comment command");
            return;
        }

        // Everything after the in-progress comment exists is wrapped so that any exception still
        // replaces that comment with the error markdown instead of leaving it in progress.
        try {
            // Prepare the suppression input
            SastFindingDataInput input = SastFindingDataInput.builder().findingId(finding.getId()).scanId(finding.getScanId()).projectId(finding.getProjectId()).build();

            // get Reason to mend suppression and add sender and comment (if value)
            String suppressionReason = getMendSuppressionReason(commentPayload.getSender(), mendCommand, suppressionsConfig);

            // Process based on suppressionsConfig
            if ("requireApproval".equalsIgnoreCase(suppressionsConfig)) {
                logger.info(logContext, String.format("Creating suppression request for finding %s", finding.getId()));
                String wssUrl = wsIdentifiers.getWssUrl();
                // The request path uses the user key and admin email rather than the service user
                // key, and a missing sender becomes an empty name.
                String userKey = wsIdentifiers.getUserKey();
                String userEmail = wsIdentifiers.getAdminEmail();

                // build sender + determine branch type
                String senderName = commentPayload.getSender() != null ? commentPayload.getSender().getName() : "";
                String branchType = getBranchType(commentPayload);

                // The result is read three ways: null means failure, "CREATED" means a new request
                // was made, and any other string is the status of an existing request, which is
                // also answered with the error comment.
                String result = sastManager.requestSuppressFinding(logContext, wssUrl, userEmail, userKey, branchType, input, senderName, suppressionReason);

                if (result == null) {
                    logger.error(logContext, String.format("Failed to create suppression request for SAST finding %s via Mend comment command", finding.getId()));
                    CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
                    scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
                } else if ("CREATED".equals(result)) {
                    logger.info(logContext, String.format("Successfully created suppression request for SAST finding %s via Mend comment command", finding.getId()));
                    SastFindingCommentPublishModel suppressionRequestCommentMarkdown = new SastFindingCommentPublishModel(CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_REQUEST_COMMENT, logContext.getLogContext());
                    suppressionRequestCommentMarkdown.setFinding(finding);
                    scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, suppressionRequestCommentMarkdown);
                } else {
                    // Suppression request already exists with some status
                    logger.info(logContext, String.format("Suppression request already exists with status %s for finding %s", result, finding.getId()));
                    CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
                    scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
                }
            } else {
                // For "enabled" setting - suppress directly, for a sender who may write to the repository
                boolean isSuccess = scmService.hasWritePermission(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentPayload.getSender())
                        && sastManager.suppressFinding(logContext, connectionData, input, suppressionReason);
                if (isSuccess) {
                    logger.info(logContext, String.format("Successfully suppressed SAST finding %s via Mend comment command", finding.getId()));
                    SastFindingCommentPublishModel suppressionCommentMarkdown = new SastFindingCommentPublishModel(CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_COMMENT, logContext.getLogContext());
                    suppressionCommentMarkdown.setFinding(finding);
                    scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, suppressionCommentMarkdown);
                } else {
                    logger.error(logContext, String.format("Failed to suppress SAST finding %s via Mend comment command", finding.getId()));
                    CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
                    scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
                }
            }
        } catch (Exception ex) {
            logger.error(logContext, "Error occurred while processing Mend comment command for finding suppression", ex);
            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
        }
    }

    // Helper methods
    private String getBranchType(IssueCommentPayload commentPayload) {
        // FEATURE is returned only for pull request comments whose pull request object has a
        // non-blank URL; every other comment maps to BASE.
        if (isPullRequestComment(commentPayload) && StringUtils.isNotBlank(commentPayload.getIssue().getPullRequest().getUrl())) {
            return "FEATURE";
        }

        return "BASE";
    }

    /**
     * Comments on a pull request arrive with a pull request object inside the issue, which is what
     * distinguishes them from plain issue comments here.
     */
    private static boolean isPullRequestComment(IssueCommentPayload commentPayload) {
        return commentPayload.getIssue() != null && commentPayload.getIssue().getPullRequest() != null;
    }

    /**
     * Repeats the tokenizing and checks of hasBodyMendCommand, then also decides where the finding
     * id and the free-text comment come from.
     */
    private Optional<MendCommandData> parseMendCommand(IssueCommentPayload commentPayload) {
        String commentBody = commentPayload.getComment().getBody().trim();
        String firstLine = commentBody.split("\\r?\\n")[0]; // Split by new line to get the first line only

        // split with 1 or more whitespaces
        String[] parts = firstLine.split("\\s+");
        if (parts.length < 4) {
            return Optional.empty();
        }

        // Check for basic mend command structure
        if (!("/mend".equals(parts[0]) && "code".equals(parts[1]) && "suppress".equals(parts[2]))) {
            return Optional.empty();
        }

        // Get the suppression type
        String suppressionType = parts[3];
        if (!"false-positive".equals(suppressionType) && !"acceptable-risk".equals(suppressionType)) return Optional.empty();
        String findingId;
        String optionalComment;
        SastIssueSettings issueSettings = integrationSettings.getRepositorySettings().getIssueSettingsSAST();
        // In per-repo mode or on a pull request the id is the fifth token and the rest is rejoined
        // with single spaces, so "/mend code suppress false-positive <uuid> test   data" gives the
        // comment "test data".
        if (issueSettings.isIssuePerRepo() || isPullRequestComment(commentPayload)) {
            if (parts.length < 5) return Optional.empty();

            findingId = parts[4];
            if (!isValidUuid(findingId)) return Optional.empty();

            optionalComment = "";
            if (parts.length > 5) {
                optionalComment = String.join(" ", Arrays.copyOfRange(parts, 5, parts.length));
            }
            return Optional.of(new MendCommandData(suppressionType, findingId, optionalComment));
        } else if (issueSettings.isIssuePerFinding()) {
            findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(commentPayload.getIssue().getBody());
            if (!isValidUuid(findingId)) return Optional.empty();

            optionalComment = "";
            if (parts.length > 4) {
                optionalComment = String.join(" ", Arrays.copyOfRange(parts, 4, parts.length));
            }
            return Optional.of(new MendCommandData(suppressionType, findingId, optionalComment));
        }

        return Optional.empty();
    }

    /**
     * Builds the reason text from the config, the type, the sender and the comment; for example,
     * with requireApproval, acceptable-risk, sender "dev1" and comment "legacy code" it yields
     * "Suppression requested as acceptable risk by dev1: legacy code".
     */
    private String getMendSuppressionReason(Account sender, MendCommandData mendCommand, String suppressionConfig) {
        StringBuilder reason = new StringBuilder();
        if (!"requireApproval".equalsIgnoreCase(suppressionConfig)) {
            reason.append("Suppressed");
        } else {
            reason.append("Suppression requested");
        }

        String suppressionType = mendCommand.getSuppressionType();
        if ("false-positive".equals(suppressionType)) {
            reason.append(" as false positive");
        } else if ("acceptable-risk".equals(suppressionType)) {
            reason.append(" as acceptable risk");
        }

        // Add the GitHub action sender
        if (sender != null) {
            reason.append(String.format(" by %s", sender.getName()));
        }

        // Add the optional comment if provided
        String optionalComment = mendCommand.getOptionalComment();
        if (!ObjectUtils.isEmpty(optionalComment)) {
            reason.append(": ").append(optionalComment);
        }

        return reason.toString();
    }

    /**
     * Lombok generates getters and a constructor taking the fields in declaration order (type,
     * snapshot id, comment), which is the argument order parseMendCommand uses.
     */
    @Getter
    @AllArgsConstructor
    private static class MendCommandData {
        private final String suppressionType;
        private final String findingSnapshotId;
        private final String optionalComment;
    }
}
