/*
 * Writes JSON success and error replies to a Vert.x HTTP response, building bodies with
 * ResponseMessage; every method ends the response.
 */
package com.eldelia.workspace.response;

import io.vertx.core.http.HttpServerResponse;

public class ResponseBuilder {

	private static final String DEFAULT_CHARSET = "UTF-8";

	public static void sendSuccess(String message, HttpServerResponse response) {
		sendSuccess(message, response, null);
	}

	public static void sendSuccess(String message, HttpServerResponse response, Object data) {
		sendSuccess(message, response, data, DEFAULT_CHARSET);
	}

	/**
	 * No status code is set here, so the reply keeps the response's current status, 200 by
	 * default; charSet fills the header and encodes the body.
	 */
	public static void sendSuccess(String message, HttpServerResponse response, Object data, String charSet) {
		response.putHeader("content-type", "application/json").putHeader("Accept-Charset", charSet).end(ResponseMessage.getJsonResponseMessage(message, data), charSet);
	}

	public static void sendError(int statusCode, HttpServerResponse response, Throwable e) {
		response.putHeader("content-type", "application/json").setStatusCode(statusCode).end(ResponseMessage.getJsonErrorMessage(e));
	}

	/**
	 * The message goes only into the HTTP reason phrase, and the body is empty and not JSON.
	 */
	public static void sendError(int statusCode, HttpServerResponse response, String message) {
		response.setStatusCode(statusCode).setStatusMessage(message).end();
	}

}
