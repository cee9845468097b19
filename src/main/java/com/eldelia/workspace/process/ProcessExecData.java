package com.eldelia.workspace.process;

import java.util.List;

/**
 * A command run by ProcessMgmt: the command line, its exit code, its output and the status the
 * handlers report.
 */
public class ProcessExecData {
	/**
	 * exitCode stays 0 and output stays null until the handlers set them, so an unset entry reads
	 * as a successful run with no output.
	 */
	private String execCommand;
	private int exitCode;
	private String status;
	private List<String> output;

	public String getExecCommand() {
		return execCommand;
	}

	public void setExecCommand(String execCommand) {
		this.execCommand = execCommand;
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<String> getOutput() {
		return output;
	}

	public void setOutput(List<String> output) {
		this.output = output;
	}
}
