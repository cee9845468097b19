/*
 * Builds the JSON body strings for replies, each an object with success, message and data keys.
 * Errors are logged with their stack trace and carry it as a list of strings under data. Success
 * data is inserted as-is when it is already JSON, and otherwise converted from a Java object.
 */
package com.eldelia.workspace.response;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseMessage {

	private final static Logger logger = LoggerFactory.getLogger(ResponseMessage.class);
	private final static String SUCCESS_KEY = "success";
	private final static String MESSAGE_KEY = "message";
	private final static String DATA_KEY = "data";

	/**
	 * The message key takes getMessage(), which may be null, while errorMessage uses toString(),
	 * which includes the exception class name.
	 */
	public static String getJsonErrorMessage(Throwable e) {
		logger.error("getJsonErrorMessage() error : ", e);
		JsonArray stackTraces = new JsonArray();
		for (StackTraceElement stackTrace : e.getStackTrace()) {
			stackTraces.add(stackTrace.toString());
		}
		JsonObject data = new JsonObject();
		data.put("errorMessage", e.toString());
		data.put("stackTrace", stackTraces);
		JsonObject response = new JsonObject();
		response.put(SUCCESS_KEY, false).put(MESSAGE_KEY, e.getMessage()).put(DATA_KEY, data);
		if (logger.isDebugEnabled()) {
			logger.info("sendError. response: \n" + response.encodePrettily());
		}
		return response.toString();
	}

	public static String getJsonResponseMessage(Object data) {
		return getJsonResponseMessage("", data);
	}

	public static String getJsonResponseMessage(String message, Object data) {
		return getJsonResponseMessage(message, data, null);
	}

	public static String getJsonResponseMessage(String message, Object data, String charSet) {
		JsonObject jsonObject = new JsonObject();
		// 배열/JsonObject 인경우 바로 사용
		if (data instanceof JsonObject || data instanceof JsonArray) {
			jsonObject.put(SUCCESS_KEY, true).put(MESSAGE_KEY, message).put(DATA_KEY, data);
		} else {
			// Any other value, such as a POJO or a Map, is converted into a JSON object with
			// JsonObject.mapFrom.
			jsonObject.put(SUCCESS_KEY, true).put(MESSAGE_KEY, message).put(DATA_KEY, JsonObject.mapFrom(data));
		}
		if (logger.isDebugEnabled()) {
			logger.info("sendSuccess. response: \n" + jsonObject.encodePrettily());
		}
		return jsonObject.toString();

	}

}
