/*
 * Serves the /op/webhook context. It keeps the base handler's request flow and only swaps the
 * issue_comment event for the Enterprise variant.
 */
package com.valsanor.bolt.op.webhook.handler;

import com.valsanor.bolt.op.webhook.handler.events.ghe.GhIssueCommentEvent;
import com.valsanor.bolt.webhook.handler.events.GhEvent;
import com.valsanor.common.ioccontainer.IocContainer;

/**
 * Receives the webhooks of a GitHub Enterprise server.
 */
public class WebhookHandlerModule extends com.valsanor.bolt.webhook.handler.WebhookHandlerModule {
    public WebhookHandlerModule(IocContainer ioc) {
        super(ioc);
    }

    @Override
    protected GhEvent createIssueCommentEvent() {
        // Called once per request, so each request gets a new event.
        return new GhIssueCommentEvent(ioc);
    }
}
