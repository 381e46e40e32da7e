/*
 * Serializable holder for one week's spending figures. Its fields are bound to snake_case JSON
 * keys through Gson's SerializedName, so Gson can fill it straight from a response.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeeklyStats implements Serializable {

	/**
	 * Fixed version id, so serialized copies keep matching this class as long as its fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	@SerializedName("total_spend") private double totalSpend;
	@SerializedName("average_transaction_amount") private double averageTransactionAmount;
	@SerializedName("transaction_count") private int transactionCount;
	/**
	 * Kept as the raw JSON string; it is not parsed into a date here.
	 */
	@SerializedName("week_of") private String weekOf;
	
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
	public int getTransactionCount() {
		return transactionCount;
	}
	public void setTransactionCount(int transactionCount) {
		this.transactionCount = transactionCount;
	}
	public String getWeekOf() {
		return weekOf;
	}
	public void setWeekOf(String weekOf) {
		this.weekOf = weekOf;
	}
	
}
