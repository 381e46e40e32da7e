/*
 * Gson-mapped response for goal performance in the current week: the usual status code,
 * description and reason around Data. Data holds the weekly goal caps, with visits as an int and
 * dollars as a double. It also holds a SpendingData block with overall and weekly stats and the
 * first and last transaction dates as strings. Every class here is Serializable with a fixed
 * serialVersionUID.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoalPerfomanceCurrentWeekResponseModel implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	
	private String	description;
	private String	reason;

	private Data	data;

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
	 * Static nested, unlike SpendingData, so it is built without an outer response.
	 */
	public static class Data implements Serializable
	{
		private static final long	serialVersionUID	= 1L;

		/**
		 * A key missing from the JSON leaves this at 0, which cannot be told apart from a real
		 * zero goal.
		 */
		@SerializedName("weekly_goal_max_visits")
		private int weeklyGoalMaxVisits;

		/**
		 * Held as a double, so dollar amounts keep cents (for example 45.5) but carry binary
		 * rounding.
		 */
		@SerializedName("weekly_goal_max_dollar")
		private double weeklyGoalMaxDollar;

		@SerializedName("spending_data")
		private SpendingData spendingData;

		public int getWeeklyGoalMaxVisits() {
			return weeklyGoalMaxVisits;
		}

		public void setWeeklyGoalMaxVisits(int weeklyGoalMaxVisits) {
			this.weeklyGoalMaxVisits = weeklyGoalMaxVisits;
		}

		public double getWeeklyGoalMaxDollar() {
			return weeklyGoalMaxDollar;
		}

		public void setWeeklyGoalMaxDollar(double weeklyGoalMaxDollar) {
			this.weeklyGoalMaxDollar = weeklyGoalMaxDollar;
		}

		public SpendingData getSpendingData() {
			return spendingData;
		}

		public void setSpendingData(SpendingData spendingData) {
			this.spendingData = spendingData;
		}

		/**
		 * Non-static inner class, so each instance is tied to an enclosing Data, and Java
		 * serialization writes that Data along with it.
		 */
		public class SpendingData implements Serializable {
			private static final long	serialVersionUID	= 1L;
			
			/**
			 * Same keys and types as GetAverageSpendResponseModel.Data, so the same JSON block
			 * maps into either.
			 */
			@SerializedName("overall_stats")
			private OverallStats overallStats;
			
			@SerializedName("first_txn_date")
			private String firstTxnDate;
			
			@SerializedName("last_txn_date")
			private String lastTxnDate;
			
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
}
