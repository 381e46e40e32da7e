/*
 * Maps error codes to message text. The String overload turns server status codes into strings
 * read from app resources, and the int overload turns three HTTP status codes into fixed English
 * text. Both return null for any code they do not recognise, so callers need their own fallback.
 */
package com.qualeza.util;

import android.content.Context;

import com.qualeza.android.client.R;

public class MessageHelper {

	public static final String INVALID_PASSWORD = "invalid_password";
	public static final String INVALID_CREDENTIALS = "invalid_credentials";
	public static final String LOGIN_FAILED = "login_failed";
	public static final String ACCOUNT_LOCKED = "account_locked";
	public static final String ACCOUNT_NOT_SUPPORTED = "account_not_supported";
	public static final String CONTACT_FI = "contact_fi";
	public static final String TEMP_ISSUE_RETRY = "temp_issue_retry";
	public static final String RETRY_LATER = "retry_later";
	public static final String BAD_EMAIL_ADDRESS = "bad_email_address";
	public static final String NOT_JSON_PAYLOAD = "not_json_payload";
	public static final String NOT_JSON_HEADER = "not_json_header";
	public static final String INVALID_API_KEY = "invalid_api_key";
	public static final String ACCESS_DENIED = "access_denied";
	public static final String USERNAME_EXISTS = "username_exists";

	private MessageHelper() {
	}

	/**
	 * statusCode must not be null, because a switch on a null String throws NullPointerException.
	 * Matching is exact and case-sensitive, so "Invalid_Password" returns null.
	 */
	public static String getErrorMessage(Context context, String statusCode) {
		String msg = null;
		switch (statusCode) {
		case INVALID_CREDENTIALS:
			msg = context.getString(R.string.external_invalid_credentials_onboarding);
			break;

		case INVALID_PASSWORD:
			msg = context.getString(R.string.invalid_password_msg);
			break;

		case LOGIN_FAILED:
			msg = context.getString(R.string.login_failed);
			break;

		case ACCOUNT_LOCKED:
			msg = context.getString(R.string.external_account_locked);
			break;

		case ACCOUNT_NOT_SUPPORTED:
			msg = context.getString(R.string.external_account_not_supported);
			break;

		case CONTACT_FI:
			msg = context.getString(R.string.external_contact_fi);
			break;

		case TEMP_ISSUE_RETRY:
			msg = context.getString(R.string.external_temp_issue_retry);
			break;

		case RETRY_LATER:
			msg = context.getString(R.string.external_retry_later);
			break;

		case BAD_EMAIL_ADDRESS:
			msg = context.getString(R.string.bad_email_address);
			break;

		// These four codes all share the same onboarding message.
		case NOT_JSON_PAYLOAD:
		case NOT_JSON_HEADER:
		case INVALID_API_KEY:
		case ACCESS_DENIED:
			msg = context.getString(R.string.error_onboarding);
			break;

		case USERNAME_EXISTS:
			msg = context.getString(R.string.username_exists);
			break;

		default:
			msg = null;
			break;
		}

		return msg;
	}

	/**
	 * Only 401, 404 and 500 have messages; any other code, such as 403, returns null. The text is
	 * hard-coded rather than read from resources, so it is not translated.
	 */
	public static String getErrorMessage(int statusCode) {
		String msg = null;
		switch (statusCode) {
		case 401:
			msg = "Session Expired - Please logout and login again";
			break;
		case 500:
			msg = "500 - Internal Server Error";
			break;
		case 404:
			msg = "404 - API Not Found";
			break;

		default:
			msg = null;
			break;
		}
		return msg;
	}
}
