/*
 * Maps the JSON of the user calls onto plain objects through Gson: statusCode, reason and
 * description describe the outcome, and the nested Data carries the payload with its own weekly
 * and user goal types. The login screen checks the reason before it reads the token from Data.
 * Setters on Data let local code replace banks, goals, the spending baseline, categories and the
 * enrolment date in place. Each class is Serializable with a pinned serialVersionUID, so the same
 * object graph also passes through Java serialization.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Response envelope of the user calls (users, login, user_goals, weekly_goals, logout...). The
 * whole model is also kept as Gson JSON in the USER_DETAILS preference, so the fields written
 * locally are Gson fields too.
 */
public class UserResponseModel implements Serializable {

	/**
	 * Pinned so that Java serialization keeps reading objects after compatible field changes,
	 * instead of deriving a new id from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("status_code")
	private String statusCode;
	private String reason;
	private String description;
	/**
	 * Gson leaves a field at its Java default when its key is absent, so this is null when the
	 * JSON has no data object.
	 */
	private Data data;

	public String getStatusCode() {
		return statusCode;
	}

	public String getReason() {
		return reason;
	}

	public String getDescription() {
		return description;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 1L;

		@SerializedName("user_token")
		private String userToken;

		/**
		 * An absent key reads as false, the primitive default.
		 */
		@SerializedName("returning_user")
		private boolean returningUser;

		/**
		 * Values are untyped: Gson reads a JSON number under Object as a Double, so a tag of 3
		 * comes back as 3.0.
		 */
		private Map<String, Object> tags;

		@SerializedName("profile_id")
		private String profileId;

		private ArrayList<LinkedBanks.Data> banks;

		@SerializedName("weekly_goals")
		private List<WeeklyGoals> weeklyGoals;

		@SerializedName("user_goals")
		private List<UserGoal> userGoals;

		/**
		 * Local cache of the transactions/summary data.
		 */
		@SerializedName("baseline_restaurant_spending")
		private GetAverageSpendResponseModel.Data baselineRestaurantSpending;

		private String[] categories;

		/**
		 * yyyy-MM-dd, set locally at signup.
		 */
		@SerializedName("enrolment_date")
		private String enrolmentDate;

		public String getUserToken() {
			return userToken;
		}

		public boolean isReturningUser() {
			return returningUser;
		}

		public Map<String, Object> getTags() {
			return tags;
		}

		public String getProfileId() {
			return profileId;
		}

		public ArrayList<LinkedBanks.Data> getBanks() {
			return banks;
		}

		public void setBanks(ArrayList<LinkedBanks.Data> banks) {
			this.banks = banks;
		}

		public List<WeeklyGoals> getWeeklyGoals() {
			return weeklyGoals;
		}

		public void setWeeklyGoals(List<WeeklyGoals> weeklyGoals) {
			this.weeklyGoals = weeklyGoals;
		}

		public List<UserGoal> getUserGoals() {
			return userGoals;
		}

		public void setUserGoals(List<UserGoal> userGoals) {
			this.userGoals = userGoals;
		}

		public GetAverageSpendResponseModel.Data getBaselineRestaurantSpending() {
			return baselineRestaurantSpending;
		}

		public void setBaselineRestaurantSpending(GetAverageSpendResponseModel.Data baselineRestaurantSpending) {
			this.baselineRestaurantSpending = baselineRestaurantSpending;
		}

		public void setCategories(String[] categories) {
			this.categories = categories;
		}

		public void setEnrolmentDate(String enrolmentDate) {
			this.enrolmentDate = enrolmentDate;
		}

		public static class WeeklyGoals implements Serializable {

			private static final long serialVersionUID = 1L;

			private int id;

			@SerializedName("max_dollar")
			private double maxDollar;

			private String label;

			/**
			 * yyyy-MM-dd.
			 */
			@SerializedName("start_date")
			private String startDate;

			public int getId() {
				return id;
			}

			public double getMaxDollar() {
				return maxDollar;
			}
		}

		public static class UserGoal implements Serializable {

			private static final long serialVersionUID = 1L;

			private int id;

			private String label;

			/**
			 * Both are ints, so Gson rejects a fractional JSON value such as 2.5 with a parse
			 * error rather than rounding it.
			 */
			@SerializedName("current_balance")
			private int currentBalance;

			@SerializedName("interest_rate")
			private int interestRate;

			public int getId() {
				return id;
			}

			public int getCurrentBalance() {
				return currentBalance;
			}

			public void setCurrentBalance(int currentBalance) {
				this.currentBalance = currentBalance;
			}

			public void setLabel(String label) {
				this.label = label;
			}

			public void setInterestRate(int interestRate) {
				this.interestRate = interestRate;
			}
		}
	}
}
