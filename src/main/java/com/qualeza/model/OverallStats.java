/*
 * Holds aggregate spending figures that Gson fills from a JSON object, with each field bound to a
 * snake_case key by its @SerializedName value. Getters and setters are plain, with no logic or
 * checks. Implementing Serializable with a fixed serialVersionUID lets instances pass through Java
 * serialization.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OverallStats implements Serializable {
	
	private static final long serialVersionUID = 1L;

    @SerializedName(value = "total_spend")
	private double totalSpend;

    @SerializedName(value = "total_transaction_count")
	private int totalTransactionCount;

    @SerializedName(value = "average_transaction_amount")
	private double averageTransactionAmount;

    /**
     * The two weekly averages are Strings while the totals are numbers, so whatever value the JSON
     * holds for them is kept as text, and callers must parse it before doing arithmetic.
     */
    @SerializedName(value = "average_weekly_spend")
	private String averageWeeklySpend;

    @SerializedName(value = "average_weekly_transaction_count")
	private String averageWeeklyTransactionCount;

	public double getTotalSpend() {
		return totalSpend;
	}

	public void setTotalSpend(double totalSpend) {
		this.totalSpend = totalSpend;
	}

	public double getAverageTransactionAmount() {
		return averageTransactionAmount;
	}

	public void setAverageTransactionAmount(double averageTransactionAmount) {
		this.averageTransactionAmount = averageTransactionAmount;
	}

	public String getAverageWeeklySpend() {
		return averageWeeklySpend;
	}

	public void setAverageWeeklySpend(String averageWeeklySpend) {
		this.averageWeeklySpend = averageWeeklySpend;
	}

	public String getAverageWeeklyTransactionCount() {
		return averageWeeklyTransactionCount;
	}

	public void setAverageWeeklyTransactionCount(
			String averageWeeklyTransactionCount) {
		this.averageWeeklyTransactionCount = averageWeeklyTransactionCount;
	}

	public int getTotalTransactionCount() {
		return totalTransactionCount;
	}

	public void setTotalTransactionCount(int totalTransactionCount) {
		this.totalTransactionCount = totalTransactionCount;
	}

}
