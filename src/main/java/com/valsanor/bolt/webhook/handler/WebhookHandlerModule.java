/*
 * Handles each request to its context by reading the X-GitHub-Event header. Only issue_comment
 * bodies are parsed, into IssueCommentPayload, and given to a fresh event from
 * createIssueCommentEvent, which subclasses override. The event's shouldHandleEvent decides
 * whether handleEvent runs, synchronously on the server thread. Every request that reaches the end
 * gets 202 with no body.
 */
package com.valsanor.bolt.webhook.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.logs.ScmLogger;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.webhook.handler.events.GhEvent;
import com.valsanor.bolt.webhook.handler.events.IssueCommentEvent;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;

import java.io.IOException;

/**
 * Receives GitHub's webhooks: runs each issue_comment event, answers and ignores the others.
 */
public class WebhookHandlerModule implements HttpHandler {
    protected final IocContainer ioc;
    /**
     * getClass() names the logger after the subclass actually in use.
     */
    private final ScmLogger logger = new ScmLogger(getClass());

    public WebhookHandlerModule(IocContainer ioc) {
        this.ioc = ioc;
    }

    /**
     * GitHub payload action names; CREATED holds the created action's text.
     */
    public enum ActionTypes {
        CREATED("created");

        private final String value;

        ActionTypes(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    protected GhEvent createIssueCommentEvent() {
        return new IssueCommentEvent(ioc);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ScmLogContext logContext = new ScmLogContext();
        if ("issue_comment".equals(exchange.getRequestHeaders().getFirst("X-GitHub-Event"))) {
            IssueCommentPayload payload = JsonHttp.MAPPER.readValue(exchange.getRequestBody(), IssueCommentPayload.class);
            GhEvent event = createIssueCommentEvent();
            try {
                if (event.shouldHandleEvent(logContext, payload)) {
                    event.handleEvent(logContext, payload);
                }
            } catch (RateLimitException e) {
                // A rate limit is only logged as a warning, and the webhook is still acknowledged
                // with 202.
                logger.warn(logContext, e.getMessage());
            }
        }
        // A length of -1 sends the headers with no response body.
        exchange.sendResponseHeaders(202, -1);
        exchange.close();
    }
}
