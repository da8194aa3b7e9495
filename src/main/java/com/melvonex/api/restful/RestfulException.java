/*
 * Exception that carries the HTTP status code alongside the server's response message.
 */
package com.melvonex.api.restful;

public class RestfulException extends Exception {

	private int status;

	public RestfulException(String detailMessage, int status) {
		super(detailMessage);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

}
