/*
 * Base of the webhook events. The constructor takes OrgManager, ScmService and ConfigManager from
 * the container, and subclasses implement the check-then-run pair that WebhookHandlerModule calls.
 * shouldHandleEvent may throw RateLimitException to stop the event, while handleEvent declares no
 * checked exception. shouldIgnoreRepository is a shared helper that checks the repository name
 * against the global ignore list.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.logs.ScmLogger;
import com.valsanor.bolt.manager.ConfigManager;
import com.valsanor.bolt.manager.OrgManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.settings.GlobalSettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.WhiteSourceIdentifiersService;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;

/**
 * One GitHub webhook event: checked by shouldHandleEvent, then run by handleEvent. A new one serves each request.
 */
public abstract class GhEvent {
    /**
     * Named after the concrete subclass, so log lines show which event wrote them.
     */
    protected final ScmLogger logger = new ScmLogger(getClass());
    protected WhiteSourceIdentifiersService wsIdentifiersService;
    protected ScanManager scanManager;
    protected OrgManager orgManager;
    protected ScmService scmService;
    protected ConfigManager configManager;

    protected GhEvent(IocContainer ioc) {
        this.orgManager = ioc.get(OrgManager.class);
        this.scmService = ioc.get(ScmService.class);
        this.configManager = ioc.get(ConfigManager.class);
    }

    public abstract <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException;

    public abstract <T extends Model> void handleEvent(ScmLogContext logContext, T payload);

    protected boolean shouldIgnoreRepository(ScmLogContext logContext, Repository repository, GlobalSettings globalSettings) {
        // Compares the bare repository name exactly, not owner/name, so listing x skips repository
        // x under every owner.
        if (globalSettings.getIgnoredRepositories().contains(repository.getName())) {
            logger.info(logContext, "Repository " + repository.getName() + " is ignored - skipping event");
            return true;
        }
        return false;
    }
}
