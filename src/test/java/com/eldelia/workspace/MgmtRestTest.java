/*
 * Integration tests that deploy the MgmtRest verticle on a fresh Vert.x instance and call its
 * start, status and stop endpoints over plain HTTP, parsing each body as a JSON object. The static
 * Vertx is shared: it is deployed once before all tests and closed after them. Tests that touch
 * the real main process act on the same process, so startStatusStopStatus shuts it down in its
 * finally block. Other tests reach ProcessMgmt.exec through reflection and
 * ResponseBuilder.sendError through a separate server on a free port.
 */
package com.eldelia.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldelia.workspace.config.RestConfig;
import com.eldelia.workspace.process.ProcessExecData;
import com.eldelia.workspace.process.ProcessMgmt;
import com.eldelia.workspace.response.ResponseBuilder;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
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
		// Blocks until deployment finishes, so no test runs against a half-started server; a
		// failed deploy surfaces as an ExecutionException and a slow one as a TimeoutException
		// after 30 seconds.
		deployed.get(30, TimeUnit.SECONDS);
	}

	@AfterClass
	public static void close() {
		vertx.close();
	}

	private static JsonObject get(String path) throws Exception {
		// Targets the configured listen port and puts the configured endpoint base before the
		// given path, such as "/mgmt/status".
		return get(RestConfig.listenPort, RestConfig.endPointBase + path);
	}

	private static JsonObject get(int port, String path) throws Exception {
		URLConnection connection = new URL("http://localhost:" + port + path).openConnection();
		connection.setReadTimeout(20000);
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole body
		// as one token; the 20 second read timeout keeps a hung endpoint from stalling the test
		// forever.
		try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JsonObject(body.next());
		}
	}

	@Test
	public void statusListsProcessesWithTheOutputKeys() throws Exception {
		JsonObject response = get("/mgmt/status");
		assertTrue(response.getBoolean("success"));
		JsonObject data = response.getJsonObject("data");
		// The message must echo the status held in data, so the two can never disagree.
		assertEquals("Main Process is " + data.getString("status"), response.getString("message"));
		assertTrue(data.getString("status").matches("RUNNING|STOPPED"));
		JsonArray processes = data.getJsonArray("processes");
		assertFalse(processes.isEmpty());
		for (Object process : processes) {
			JsonObject entry = (JsonObject) process;
			// Every key in the comma-separated linux.process.list.output setting must be present
			// as a string in each listed entry.
			for (String key : RestConfig.getValue("linux.process.list.output").split(",")) {
				assertNotNull(key, entry.getString(key));
			}
			assertNotNull(entry.getString("status"));
		}
	}

	/** The listed entry of the main process's stand-in, or null. */
	private static JsonObject mainProcess(JsonObject response) {
		for (Object process : response.getJsonObject("data").getJsonArray("processes")) {
			JsonObject entry = (JsonObject) process;
			// Matching is a substring test on the args column, so the first process whose command
			// line contains the configured name is returned.
			if (entry.getString("args").contains(RestConfig.getValue("main.process.name"))) {
				return entry;
			}
		}
		return null;
	}

	@Test
	public void startStatusStopStatus() throws Exception {
		try {
			JsonObject started = get("/mgmt/start");
			assertTrue(started.getBoolean("success"));
			assertEquals("RUNNING", started.getJsonObject("data").getString("status"));
			assertEquals(0, (int) started.getJsonObject("data").getInteger("exitCode"));

			JsonObject running = get("/mgmt/status");
			assertEquals("Main Process is RUNNING", running.getString("message"));
			assertEquals("RUNNING", mainProcess(running).getString("status"));

			JsonObject stopped = get("/mgmt/stop");
			assertEquals("STOPPED", stopped.getJsonObject("data").getString("status"));
			assertEquals("STOPPED", mainProcess(stopped).getString("status"));

			JsonObject after = get("/mgmt/status");
			assertEquals("Main Process is STOPPED", after.getString("message"));
			// The stop response still listed the main process as STOPPED, but a later status no
			// longer lists it at all.
			assertNull(mainProcess(after));
		} finally {
			// Runs even when an assertion fails, so a started main process does not carry over
			// into later tests.
			new ProcessMgmt().shutdownMain();
		}
	}

	@Test
	public void statusAnswersWhileStopWaitsForTheMainProcess() throws Exception {
		// A main process that ignores SIGTERM keeps the shutdown command, and so the stop request, waiting
		Process stubborn = new ProcessBuilder("sh", "-c", "trap '' TERM; while :; do sleep 1; done", RestConfig.getValue("main.process.name")).start();
		CompletableFuture<JsonObject> stopped = new CompletableFuture<>();
		try {
			new Thread(() -> {
				try {
					stopped.complete(get("/mgmt/stop"));
				} catch (Exception e) {
					stopped.completeExceptionally(e);
				}
			}).start();
			// Polls every 100 ms until a process matching the configured shutdown command exists;
			// until then, the stop request must not have returned.
			while (new ProcessBuilder("pgrep", "-f", RestConfig.getValue("main.process.shutdown.shall")).start().waitFor() != 0) {
				assertFalse(stopped.isDone());
				Thread.sleep(100);
			}
			// A status answer while stop is still blocked shows that the stop request does not
			// hold up other requests.
			assertEquals("Main Process is RUNNING", get("/mgmt/status").getString("message"));
		} finally {
			// SIGKILL cannot be trapped, so the shutdown command can finish and release the stop
			// request.
			stubborn.destroyForcibly().waitFor();
		}
		assertEquals("STOPPED", mainProcess(stopped.get(30, TimeUnit.SECONDS)).getString("status"));
	}

	@Test(timeout = 30000)
	public void commandFillingTheStderrPipeReturnsAllItsErrorOutput() throws Exception {
		// exec is private, so it is reached through reflection.
		Method exec = ProcessMgmt.class.getDeclaredMethod("exec", ProcessExecData.class);
		exec.setAccessible(true);
		ProcessExecData execData = new ProcessExecData();
		// 20000 lines of "warning\n" are 160000 bytes on stderr, well over a 64 KiB pipe buffer;
		// the test timeout fails it if exec blocks on the full pipe.
		execData.setExecCommand("yes warning | head -n 20000 >&2; exit 3");
		exec.invoke(new ProcessMgmt(), execData);
		assertEquals(3, execData.getExitCode());
		assertEquals(20000, execData.getOutput().size());
	}

	@Test
	public void handlerErrorAnswersTheJsonErrorBody() throws Exception {
		IllegalStateException failure = new IllegalStateException("boom");
		CompletableFuture<HttpServer> listening = new CompletableFuture<>();
		vertx.createHttpServer().requestHandler(request -> ResponseBuilder.sendError(200, request.response(), failure))
				.listen(0, result -> listening.complete(result.result()));
		JsonObject response = get(listening.get(30, TimeUnit.SECONDS).actualPort(), "/");
		assertFalse(response.getBoolean("success"));
		assertEquals("boom", response.getString("message"));
		assertEquals(failure.toString(), response.getJsonObject("data").getString("errorMessage"));
		// The error body holds one stackTrace element for each frame of the exception.
		assertEquals(failure.getStackTrace().length, response.getJsonObject("data").getJsonArray("stackTrace").size());
	}
}
