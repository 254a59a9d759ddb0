/*
 * Base for Enterprise events, which take their organization token, GitHub App id and key file name
 * from the service's properties instead of a per-installation registration. The constructor reads
 * these once per event, after GhEvent has fetched the shared services. validateRateLimit lets a
 * subclass stop before it makes further GitHub calls.
 */
package com.valsanor.bolt.op.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.webhook.handler.events.GhEvent;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Properties;

/**
 * An event of a GitHub Enterprise server, whose GitHub App and organization are the service's own settings.
 */
public abstract class ScmEventImpl extends GhEvent {
    protected final String wsOrgToken;
    protected final String ghApplicationId;
    protected final String secretName;

    protected ScmEventImpl(IocContainer ioc) {
        super(ioc);
        Properties properties = ioc.get(Properties.class);
        this.wsOrgToken = properties.getProperty("op.org.token");
        this.ghApplicationId = properties.getProperty("op.github.app.id");
        // Each of the three fields is null when its property is unset.
        this.secretName = properties.getProperty("op.secret.name");
    }

    protected void validateRateLimit(ScmLogContext logContext, String accessToken, String installationId) throws RateLimitException {
        // Only exactly zero stops the event; -1, meaning GitHub gave no figure, lets it go on.
        if (scmService.getRemainingRateLimit(logContext, accessToken) == 0) {
            throw new RateLimitException("GitHub rate limit reached for installation " + installationId);
        }
    }
}
