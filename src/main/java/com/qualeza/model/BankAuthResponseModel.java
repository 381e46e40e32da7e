package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Response of site_credentials (POST and PUT) and change_password. The status code is "success",
 * "site_requires_mfa" or an error code.
 */
public class BankAuthResponseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("status_code")
	private String statusCode;
	private String reason;
	private String description;
	private Data data;

	public String getStatusCode() {
		return statusCode;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * Spelled as its caller writes it.
	 */
	public String getDecription() {
		return description;
	}

	public Data getData() {
		return data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 1L;

		@SerializedName("error_code")
		private String errorCode;

		/**
		 * The MFA question text.
		 */
		@SerializedName("mfa_label")
		private String mfaLabel;

		public String getErrorCode() {
			return errorCode;
		}

		public String getMfaLabel() {
			return mfaLabel;
		}
	}
}
