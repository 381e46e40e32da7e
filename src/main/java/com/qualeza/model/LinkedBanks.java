/*
 * Gson model of the linked bank sites: a status envelope and a list of Data entries, one per site.
 * Data exposes only getSiteId for reading. Its other fields have setters only, so entries can be
 * built in code as well as parsed.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Response of site_credentials?only_active=true. Data is also the element type of the banks kept
 * in UserResponseModel.Data.
 */
public class LinkedBanks implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("status_code")
	private String statusCode;
	private String reason;
	private String description;
	/**
	 * The JSON array becomes an ArrayList; it is null when the key is absent.
	 */
	private ArrayList<Data> data;

	public String getStatusCode() {
		return statusCode;
	}

	public String getReason() {
		return reason;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<Data> getData() {
		return data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 1L;

		@SerializedName("site_id")
		private String siteId;

		/**
		 * Kept as the raw strings received, with no conversion to boolean or date.
		 */
		private String active;

		@SerializedName("error_code")
		private String errorCode;

		private String status;

		@SerializedName("updated_datetime")
		private String updatedDatetime;

		public String getSiteId() {
			return siteId;
		}

		public void setSiteId(String siteId) {
			this.siteId = siteId;
		}

		public void setActive(String active) {
			this.active = active;
		}

		public void setErrorCode(String errorCode) {
			this.errorCode = errorCode;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setUpdatedDatetime(String updatedDatetime) {
			this.updatedDatetime = updatedDatetime;
		}
	}
}
