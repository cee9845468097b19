/*
 * Serves the three management endpoints, each building a fresh ProcessMgmt, running shell
 * commands, shaping the result with ProcessDataResponse and writing it via ResponseBuilder. Any
 * Throwable, including the IllegalStateException raised for a nonzero exit code, is caught and
 * passed to sendError with 200.
 */
package com.eldelia.workspace.handler;

import com.eldelia.workspace.config.RestConfig;
import com.eldelia.workspace.process.ProcessDataResponse;
import com.eldelia.workspace.process.ProcessExecData;
import com.eldelia.workspace.process.ProcessMgmt;
import com.eldelia.workspace.response.ResponseBuilder;

import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MgmtHandler {
	private static final Logger logger = LoggerFactory.getLogger(MgmtHandler.class);
	
	private static final String MAIN_PROC_SHALL = RestConfig.getValue("main.process.startup.shall");

	public static void startMainProcess(RoutingContext context) {
		try {
			logger.info("▶ [startMainProcess] process start up >>>>>>>>>>>>>>>>>>>>");
			ProcessMgmt mgmt = new ProcessMgmt();
			ProcessExecData out = mgmt.startup();
			// A nonzero exit means the command failed; its output then holds stderr lines, which
			// go into the exception message.
			if (out.getExitCode() != 0)
				throw new IllegalStateException("startup command exited with " + out.getExitCode() + ": " + out.getOutput());
			
			// Set status of Main Process
			out.setStatus("RUNNING");
			
			ProcessDataResponse response = new ProcessDataResponse();
			
			// Sub-processes are listed after startup, so the response shows what the startup
			// command left running.
			ResponseBuilder.sendSuccess("succeed in starting Main process.", context.response(), response.processData(out, response.processStatusData(mgmt.listSubProcesses())));
		} catch (Throwable th) {
			logger.warn("▶ [startMainProcess] Error ", th);
			ResponseBuilder.sendError(200, context.response(), th);
		}
	}

	public static void stopMainAndSubProcesses(RoutingContext context) {
		try {
			logger.info("▶ [stopMainAndSubProcesses] All processes in the container will be stopped >>>>>>>>>>>>>>>>>>>>");
			ProcessMgmt mgmt = new ProcessMgmt();
			
			// The snapshot is taken before shutdown so processes that end can still be reported.
			Map<Integer, List<String>> processInfo = mgmt.listSubProcesses();
			
			ProcessExecData out = mgmt.shutdownMain();
			if (out.getExitCode() != 0)
				throw new IllegalStateException("shutdown command exited with " + out.getExitCode() + ": " + out.getOutput());
			out.setStatus("STOPPED");
			
			for (Integer pid : processInfo.keySet()) {
				if(!mgmt.isAlive(pid)){
					List<String> info = processInfo.get(pid);
					// Inserting at size-1 puts STOPPED before the trailing RUNNING: with three
					// columns, [pid, user, args, RUNNING] becomes [pid, user, args, STOPPED,
					// RUNNING], and processStatusData reads index 3, so STOPPED is shown. The
					// lists are LinkedLists, so insertion works.
					info.add(info.size() - 1, "STOPPED");
					if (logger.isTraceEnabled())
						logger.trace("process info: " + info);
				}
			}

			ProcessDataResponse response = new ProcessDataResponse();
			ResponseBuilder.sendSuccess("succeed in stopping all processes. ", context.response(), response.processData(out, response.processStatusData(processInfo)));
		} catch (Throwable th) {
			logger.warn("▶ [stopMainAndSubProcesses] Error ", th);
			ResponseBuilder.sendError(200, context.response(), th);
		}
	}

	public static void statusContainerProcess(RoutingContext context) {
		try {
			ProcessDataResponse response = new ProcessDataResponse();
			ProcessMgmt mgmt = new ProcessMgmt();
			
			// Two listings run here: one inside stateOfMainProcess for the status, a second for
			// the process array.
			ProcessExecData execData = mgmt.stateOfMainProcess();
			Map<Integer, List<String>> processInfo = mgmt.listSubProcesses();
			ResponseBuilder.sendSuccess("Main Process is " + execData.getStatus(), context.response(), response.processData(execData, response.processStatusData(processInfo)));
		} catch (Throwable th) {
			logger.warn("▶ [Restful-Info] Error ", th);
			ResponseBuilder.sendError(200, context.response(), th);
		}

	}
	
	/**
	 * Returns the text after the last slash, e.g. /opt/app/start.sh gives start.sh; without a
	 * slash the whole string comes back.
	 */
	private static String mainProcessName() {
		return MAIN_PROC_SHALL.substring(MAIN_PROC_SHALL.lastIndexOf("/") + 1);
	}
}
