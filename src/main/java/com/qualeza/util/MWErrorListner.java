package com.qualeza.util;

import com.android.volley.Response;

/**
 * Extending Response.ErrorListener to add an onErrorResponse overload.
 * MWVolleyError with the response from the server can be trapped in that method.
 */
public interface MWErrorListner extends Response.ErrorListener {
	
	/**
	 * Implementers must also implement the inherited onErrorResponse(VolleyError). Which overload
	 * runs depends on the static type of the argument at the call site.
	 */
	public void onErrorResponse(MWVolleyError error);
}
