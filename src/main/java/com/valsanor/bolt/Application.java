/*
 * Reads the service's properties and wires its shared services into one IocContainer, then starts
 * an HTTP server with two webhook contexts. main loads the file named by args[0] and passes the
 * Properties to start. start registers the Properties, ScmService, identifiers service,
 * ConfigManager and OrgManager before it creates the handlers, because the handlers look these up
 * through the container. Both contexts share the one container, so they also share the same
 * instances.
 */
package com.valsanor.bolt;

import com.sun.net.httpserver.HttpServer;
import com.valsanor.bolt.manager.ConfigManager;
import com.valsanor.bolt.manager.OrgManager;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.WhiteSourceIdentifiersService;
import com.valsanor.bolt.webhook.handler.WebhookHandlerModule;
import com.valsanor.common.ioccontainer.IocContainer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Starts the webhook service with the properties file named by the first argument.
 */
public class Application {
    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        // args[0] is required; running with no argument throws ArrayIndexOutOfBoundsException
        // before anything starts.
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            properties.load(reader);
        }
        HttpServer server = start(properties);
        System.out.println("Listening on port " + server.getAddress().getPort());
    }

    public static HttpServer start(Properties properties) throws IOException {
        IocContainer ioc = new IocContainer();
        ScmService scmService = new ScmService(properties);
        ioc.register(Properties.class, properties);
        ioc.register(ScmService.class, scmService);
        ioc.register(WhiteSourceIdentifiersService.class, new WhiteSourceIdentifiersService(Path.of(properties.getProperty("identifiers.file"))));
        // ConfigManager gets the ScmService instance registered above, not a second copy.
        ioc.register(ConfigManager.class, new ConfigManager(properties, scmService));
        ioc.register(OrgManager.class, new OrgManager());

        // parseInt throws NumberFormatException when port is unset or not a number. A backlog of 0
        // lets the system pick the queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(properties.getProperty("port"))), 0);
        server.createContext("/webhook", new WebhookHandlerModule(ioc));
        server.createContext("/op/webhook", new com.valsanor.bolt.op.webhook.handler.WebhookHandlerModule(ioc));
        server.start();
        return server;
    }
}
