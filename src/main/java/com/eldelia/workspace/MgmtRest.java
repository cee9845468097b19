/*
 * Starts a Vert.x HTTP server exposing GET endpoints that start, stop and report on a managed
 * process. main passes this class to the Vert.x Launcher, which deploys it and calls start; start
 * builds the router and binds the port from RestConfig, which loads rest.properties on first use.
 */
package com.eldelia.workspace;

import com.eldelia.workspace.config.RestConfig;
import com.eldelia.workspace.handler.MgmtHandler;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Launcher;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MgmtRest extends AbstractVerticle {
	private static final Logger logger = LoggerFactory.getLogger(MgmtRest.class);

	public static void main(String... args) {
		new MgmtRest().process();
	}

	public void process() {
		Launcher.main(new String[] { "run", MgmtRest.class.getName() });
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			logger.info("[mgmt-rest::stop] Shutdown Hooked...");
			//TODO Close any opened files or DB connections. 
			//TODO even Stop full stack log when container is shutdown.
		}));
	}

	@Override
	public void start(Future<Void> startFuture) {
		Router router = Router.router(vertx);
		// Registered on every route before the endpoints so request bodies are buffered for all of
		// them.
		router.route().handler(BodyHandler.create());
		
		routeMgmtHandler(router);

		vertx.createHttpServer().requestHandler(router::accept).listen(RestConfig.listenPort, result -> {
			if (result.succeeded()) {
				logger.info("[mgmt-rest::start] Startup tasks are completed!");
				startFuture.complete();
			} else {
				startFuture.fail(result.cause());
			}
		});

		// Logged as soon as listen is requested; the bind outcome is reported later, in the
		// callback above.
		logger.info("[mgmt-rest::start] started with port : " + RestConfig.listenPort);
	}

	private void routeMgmtHandler(Router router) {
		// Blocking handlers run on worker threads because each handler waits on shell commands;
		// ordered false lets concurrent requests run in parallel instead of one after another per
		// context.
		router.get(RestConfig.endPointBase + "/mgmt/start").blockingHandler(MgmtHandler::startMainProcess, false);
		router.get(RestConfig.endPointBase + "/mgmt/status").blockingHandler(MgmtHandler::statusContainerProcess, false);
		router.get(RestConfig.endPointBase + "/mgmt/stop").blockingHandler(MgmtHandler::stopMainAndSubProcesses, false);
	}

	@Override
	public void stop(Future<Void> stopFuture) throws Exception {
		logger.info("[mgmt-rest::stop] Http server stopping...");

		//TODO Close any opened files or DB connections. 
		//TODO even Stop full stack log when container is shutdown.

		super.stop(stopFuture);

		logger.info("[mgmt-rest::stop] Http server is now stopped!");
	}
}
