package com.eldelia.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldelia.workspace.config.RestConfig;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deploys MgmtRest as the Launcher does and calls its endpoints over HTTP.
 */
public class MgmtRestTest {
	private static Vertx vertx;

	@BeforeClass
	public static void deploy() throws Exception {
		vertx = Vertx.vertx();
		CompletableFuture<String> deployed = new CompletableFuture<>();
		vertx.deployVerticle(MgmtRest.class.getName(), result -> {
			if (result.succeeded()) {
				deployed.complete(result.result());
			} else {
				deployed.completeExceptionally(result.cause());
			}
		});
		deployed.get(30, TimeUnit.SECONDS);
	}

	@AfterClass
	public static void close() {
		vertx.close();
	}

	private static JsonObject get(String path) throws Exception {
		URL url = new URL("http://localhost:" + RestConfig.listenPort + RestConfig.endPointBase + path);
		try (InputStream in = url.openStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JsonObject(body.next());
		}
	}

	@Test
	public void statusListsProcessesWithTheOutputKeys() throws Exception {
		JsonObject response = get("/mgmt/status");
		assertTrue(response.getBoolean("success"));
		JsonObject data = response.getJsonObject("data");
		assertEquals("Main Process is " + data.getString("status"), response.getString("message"));
		assertTrue(data.getString("status").matches("RUNNING|STOPPED"));
		JsonArray processes = data.getJsonArray("processes");
		assertFalse(processes.isEmpty());
		for (Object process : processes) {
			JsonObject entry = (JsonObject) process;
			for (String key : RestConfig.getValue("linux.process.list.output").split(",")) {
				assertNotNull(key, entry.getString(key));
			}
			assertNotNull(entry.getString("status"));
		}
	}
}
