/*
 * Gson-mapped response for average spend: a status code, description and reason around Data, which
 * holds overall and weekly stats plus the first and last transaction dates. The dates and the day
 * count stay as the strings received, and nothing here parses them. Serializable, so it can be
 * passed whole between components.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetAverageSpendResponseModel implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	
	private String	description;
	private String	reason;

	private Data	data;

	/**
	 * Kept as a String; Gson also reads a JSON number into it as text.
	 */
	@SerializedName("status_code")
	private String	statusCode;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	public Data getData()
	{
		return data;
	}

	public void setData(Data data)
	{
		this.data = data;
	}
	

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Static nested, so Gson and serialization need no outer response instance. A missing key
	 * leaves a field null.
	 */
	public static class Data implements Serializable {
		private static final long	serialVersionUID	= 1L;
		
		@SerializedName("overall_stats")
		private OverallStats overallStats;
		
		@SerializedName("first_txn_date")
		private String firstTxnDate;
		
		@SerializedName("last_txn_date")
		private String lastTxnDate;
		
		/**
		 * Held as text; nothing here converts it to a number.
		 */
		@SerializedName("days_between_first_and_last")
		private String daysBetweenFirstAndLast;
		
		@SerializedName("weekly_stats")
		private WeeklyStats[] weeklyStats;

		public WeeklyStats[] getWeeklyStats() {
			return weeklyStats;
		}

		public void setWeeklyStats(WeeklyStats[] weeklyStats) {
			this.weeklyStats = weeklyStats;
		}

		public String getLastTxnDate() {
			return lastTxnDate;
		}

		public void setLastTxnDate(String lastTxnDate) {
			this.lastTxnDate = lastTxnDate;
		}

		public OverallStats getOverallStats() {
			return overallStats;
		}

		public void setOverallStats(OverallStats overallStats) {
			this.overallStats = overallStats;
		}

		public String getFirstTxnDate() {
			return firstTxnDate;
		}

		public void setFirstTxnDate(String firstTxnDate) {
			this.firstTxnDate = firstTxnDate;
		}

		public String getDaysBetweenFirstAndLast() {
			return daysBetweenFirstAndLast;
		}

		public void setDaysBetweenFirstAndLast(String daysBetweenFirstAndLast) {
			this.daysBetweenFirstAndLast = daysBetweenFirstAndLast;
		}
	}
}
