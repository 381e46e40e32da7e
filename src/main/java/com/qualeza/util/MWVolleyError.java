/*
 * A VolleyError that keeps a NetworkResponse in its own field. The constructors that take a
 * response store it, the others set the field to null, and setNetworkResponse can replace it
 * later.
 */
package com.qualeza.util;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Volley error carrying the network response sent from the server.
 */
public class MWVolleyError extends VolleyError {

	private static final long serialVersionUID = 1L;

	/**
	 * Hides the networkResponse field inherited from VolleyError, so getNetworkResponse returns
	 * this field, not the inherited one.
	 */
	private NetworkResponse networkResponse;

	public MWVolleyError() {
		this.networkResponse = null;
	}

	public MWVolleyError(NetworkResponse response) {
		this.networkResponse = response;
	}

	public MWVolleyError(NetworkResponse response, Throwable cause) {
		super(cause);
		this.networkResponse = response;
	}

	public MWVolleyError(String exceptionMessage) {
		super(exceptionMessage);
		this.networkResponse = null;
	}

	public MWVolleyError(String exceptionMessage, Throwable reason) {
		super(exceptionMessage, reason);
		this.networkResponse = null;
	}

	public MWVolleyError(Throwable cause) {
		super(cause);
		this.networkResponse = null;
	}

	public NetworkResponse getNetworkResponse() {
		return networkResponse;
	}

	public void setNetworkResponse(NetworkResponse response) {
		this.networkResponse = response;
	}

}
