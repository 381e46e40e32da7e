package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Response of GET transactions. A new instance already holds an empty, mutable transaction list,
 * so callers can build one and add to it.
 */
public class TransactionResponseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("status_code")
	private String statusCode;
	private String reason;
	private String description;
	private Data data = new Data();

	public String getStatusCode() {
		return statusCode;
	}

	public Data getData() {
		return data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 1L;

		private ArrayList<Transaction> transactions = new ArrayList<Transaction>();

		public ArrayList<Transaction> getTransactions() {
			return transactions;
		}

		public void addTransaction(Transaction transaction) {
			transactions.add(transaction);
		}

		public static class Transaction implements Serializable {

			private static final long serialVersionUID = 1L;

			/**
			 * yyyy-MM-dd as received; date header rows hold the formatted day instead.
			 */
			@SerializedName("transaction_date")
			private String transactionDate;

			private String description;

			private String category;

			private String amount;

			/**
			 * Row kind set by the client, not a JSON field: 1 = date header, 0 = transaction.
			 */
			private transient int type;

			public String getTransactionDate() {
				return transactionDate;
			}

			public void setTransactionDate(String transactionDate) {
				this.transactionDate = transactionDate;
			}

			public int getType() {
				return type;
			}

			public void setType(int type) {
				this.type = type;
			}

			public String getDescription() {
				return description;
			}

			public String getCategory() {
				return category;
			}

			public String getAmount() {
				return amount;
			}
		}
	}
}
