/*
 * Runs shell commands for the managed process and parses the process table. Every command goes
 * through exec, which runs it with /bin/sh -c, stores the exit code and keeps stdout on success or
 * stderr on failure in the same ProcessExecData it was given. Command strings and the column list
 * are read from RestConfig once at class load; listSubProcesses turns listing output into a
 * pid-ordered map that stateOfMainProcess and the handlers reuse, while isAlive checks one pid.
 */
package com.eldelia.workspace.process;

import com.eldelia.workspace.config.RestConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessMgmt {
	private static final Logger logger = LoggerFactory.getLogger(ProcessMgmt.class);

	private static final String LIST_CMD_BASE = RestConfig.getValue("linux.process.list.command");
	// Config value exists in rest.properties
	private static final String LIST_CMD_OUT = RestConfig.getValue("linux.process.list.output");
	private static final String MAIN_START_UP_SHALL = RestConfig.getValue("main.process.startup.shall");
	private static final String MAIN_SHUT_DOWN_SHALL = RestConfig.getValue("main.process.shutdown.shall");
	private static final String MAIN_PROC_NAME = RestConfig.getValue("main.process.name");
	
	/**
	 * OUTPUT_KEYS counts the same columns that listCommand passes to -o, so each row is split into
	 * exactly that many fields; the first column must be a numeric pid.
	 */
	private static final String[] OUTPUT_KEYS = RestConfig.getValue("linux.process.list.output").split(",");

	public ProcessExecData startup() throws IOException, InterruptedException {
		if (logger.isTraceEnabled())
			logger.trace("startup called...");
		ProcessExecData execData = new ProcessExecData();
		execData.setExecCommand(MAIN_START_UP_SHALL);
		return exec(execData);
	}
	
	public Map<Integer, List<String>> listSubProcesses() throws IOException, InterruptedException {
		Map<Integer, List<String>> processInfo = new TreeMap<Integer, List<String>>();
		ProcessExecData execData = new ProcessExecData();
		
		execData.setExecCommand(listCommand());
		// skip(1) drops the header row the listing prints first.
		exec(execData).getOutput().stream().skip(1).forEach(line -> {
			String[] values = line.trim().split("\\s+");

			String[] converted = new String[OUTPUT_KEYS.length];
			for (int i = 0; i < converted.length; i++) {
				// Only the last field absorbs surplus tokens, each followed by a space: with three
				// keys, tokens 42 root java -jar a.jar give 42, root and "java -jar a.jar " with a
				// trailing space. Each row needs at least as many tokens as keys.
				if ((i + 1) == converted.length && (values.length - converted.length) > 0) {
					StringBuilder sb = new StringBuilder();
					for (int j = i; j < values.length; j++) {
						sb.append(values[j]);
						sb.append(" ");
					}
					converted[i] = sb.toString();
				} else {
					converted[i] = values[i];
				}
			}
			List<String> info = new LinkedList<>(Arrays.asList(converted));
			int pid = Integer.parseInt(values[0]);
			// The pid 1 row is kept out of the map; every other row gets RUNNING appended as its
			// status.
			if(pid != 1) {
				info.add("RUNNING");
				processInfo.put(pid, info);	
			}
		});
		
		return processInfo;
	}
	
	private String[] converted(String[] org) {
		String[] converted = new String[OUTPUT_KEYS.length];
		for (int i = 0; i < converted.length; i++) {
			if ((i + 1) == converted.length && (org.length - converted.length) > 0) {
				StringBuilder sb = new StringBuilder();
				for (int j = i; j < org.length; j++) {
					sb.append(org[j]);
					sb.append(" ");
				}
				converted[i] = sb.toString();
			} else {
				converted[i] = org[i];
			}
		}
		return converted;
	}

	/**
	 * Only an output line equal to the pid counts, so empty output or error text gives false.
	 */
	public boolean isAlive(Integer pid) throws IOException, InterruptedException {
		boolean isAlive = false;
		ProcessExecData execData = new ProcessExecData();
		execData.setExecCommand(grepPIDCommand(pid));
		List<String> out = exec(execData).getOutput();
		
		for(String p : out) {
			if(p.trim().equals(String.valueOf(pid))){
				isAlive = true;
				break;
			}
		}
		if (logger.isTraceEnabled())
			logger.trace("isAlive: " + isAlive);
		
		return isAlive;
	}
	
	/**
	 * The listing command is recorded for the response and the exit code set to 0; status is
	 * RUNNING when any row's last column contains the configured process name as a substring, and
	 * rows with pid 1 are never considered.
	 */
	public ProcessExecData stateOfMainProcess() throws IOException, InterruptedException {
		ProcessExecData execData = new ProcessExecData();
		execData.setExecCommand(listCommand());

		Map<Integer, List<String>> processInfo = listSubProcesses();

		execData.setExitCode(0);

		String status = "STOPPED";
		
		for (List<String> out : processInfo.values()) {
			if (out.get(OUTPUT_KEYS.length-1).contains(MAIN_PROC_NAME)) {
				status = "RUNNING";
				break;
			}
		}
		execData.setStatus(status);
		
		return execData;
	}

	public ProcessExecData shutdownMain() throws IOException, InterruptedException {
		if (logger.isTraceEnabled())
			logger.trace("shutdown start...");
		ProcessExecData execData = new ProcessExecData();
		execData.setExecCommand(MAIN_SHUT_DOWN_SHALL);
		return exec(execData);
	}
	
	public ProcessExecData killByPid(Integer pid) throws IOException, InterruptedException {
		if (logger.isTraceEnabled())
			logger.trace("shutdown start...");
		ProcessExecData execData = new ProcessExecData();
		// kill without a signal sends SIGTERM; killByForce sends SIGKILL.
		execData.setExecCommand("kill " + pid);
		return exec(execData);
	}
	
	public ProcessExecData killByForce(Integer pid) throws IOException, InterruptedException {
		if (logger.isTraceEnabled())
			logger.trace("shutdown by force start...");
		ProcessExecData execData = new ProcessExecData();
		execData.setExecCommand("kill -9 " + pid);
		return exec(execData);
	}

	private ProcessExecData exec(ProcessExecData exec) throws IOException, InterruptedException {
		String command = exec.getExecCommand();
		// Running through sh -c lets configured commands use pipes, redirects and arguments in one
		// string.
		String[] commands = {"/bin/sh", "-c", command};
		
		if (logger.isTraceEnabled())
			logger.trace("exec command: " + Arrays.deepToString(commands));

		ProcessBuilder pb = new ProcessBuilder(commands);

		Process process = pb.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));

		// stderr is read beside stdout, so that a child filling the stderr pipe does not block
		List<String> errorOutput = new ArrayList<>();
		Thread errorReader = new Thread(() -> err.lines().forEach(errorOutput::add));
		errorReader.start();
		List<String> successOutput = convStreamToList(in);
		// join waits until stderr reaches end of file, so errorOutput is complete before it is
		// read below.
		errorReader.join();
		err.close();

		// Both streams are drained before waitFor, so the child cannot stall on a full pipe while
		// this thread waits.
		process.waitFor();
		int code = process.exitValue();
		exec.setExitCode(code);

		if (logger.isTraceEnabled()) {
			logger.trace("exit code: " + code);
			logger.trace("success output: " + successOutput);
			logger.trace("error output: " + errorOutput);
		}

		List<String> out = null;
		if (code == 0) {
			out = successOutput;
		} else {
			out = errorOutput;
		}

		exec.setOutput(out);
		if (logger.isDebugEnabled())
			logger.debug(String.format("exec output: %s", out));

		return exec;
	}
	
	private List<String> convStreamToList(BufferedReader in) throws IOException {
		List<String> conv = new ArrayList<>();
		// lines() reads until the child closes stdout, normally when it exits.
		in.lines().forEach(line -> conv.add(line));
		in.close();
		return conv;
	}
	
	private String listCommand() {
		// With a base of ps -e and columns pid,args this yields ps -e -o pid,args.
		return LIST_CMD_BASE + " -o " + LIST_CMD_OUT;
	}
	
	private String grepPIDCommand(Integer pid) {
		return "ps -p " + pid + " -o pid --no-headers";
	}
	
	private String mainProcessName() {
		return MAIN_START_UP_SHALL.substring(MAIN_START_UP_SHALL.lastIndexOf("/") + 1);
	}
}
