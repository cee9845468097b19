/*
 * Turns process data into Vert.x JSON: one object per listed process keyed by the configured
 * column names, wrapped with the command's status, command and exit code.
 */
package com.eldelia.workspace.process;

import com.eldelia.workspace.config.RestConfig;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessDataResponse {
	private static final Logger logger = LoggerFactory.getLogger(ProcessDataResponse.class);

	// Config value exists in rest.properties
	private static final String[] OUTPUT_KEYS = RestConfig.getValue("linux.process.list.output").split(",");

	public JsonArray processStatusData(Map<Integer, List<String>> processInfo) {
		JsonArray data = new JsonArray();
		for (Integer pid : processInfo.keySet()) {
			JsonObject process = new JsonObject();
			List<String> info = processInfo.get(pid);

			final int size = OUTPUT_KEYS.length;
			// Each row needs at least keys+1 entries, the extra one being the status; with keys
			// pid,args a row [42, java -jar a.jar, RUNNING] gives {pid:42, args:java -jar a.jar,
			// status:RUNNING}.
			for (int i = 0; i < size; i++) {
				process.put(OUTPUT_KEYS[i], info.get(i));
			}

			process.put("status", info.get(size));

			data.add(process);
		}
		return data;
	}
	
	public JsonObject processData(ProcessExecData execData) {
		// For callers with no process list; processes becomes an empty array.
		return processData(execData, new JsonArray());
	}
	
	public JsonObject processData(ProcessExecData execData, JsonArray processStatus) {
		JsonObject data = new JsonObject();
		data.put("status", execData.getStatus());
		data.put("command", execData.getExecCommand());
		data.put("exitCode", execData.getExitCode());
		data.put("processes", processStatus);
		return data;
	}
}
