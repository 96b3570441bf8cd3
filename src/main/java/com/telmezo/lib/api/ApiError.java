package com.telmezo.lib.api;

/** An error answer of the API, or status 0 when the server could not be reached. */
public class ApiError {
	private final int _status;
	private final String _message;

	public ApiError(int status, String message) {
		_status = status;
		_message = message;
	}

	public String getMessage() {
		return _message;
	}

	public boolean isUnauthorized() {
		return _status == 401 || _status == 403;
	}
}
