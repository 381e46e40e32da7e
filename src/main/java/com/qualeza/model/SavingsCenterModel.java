/*
 * Models a response made of a status code, a reason, a description and a Data payload holding
 * debt-free dates, weekly spend figures and a week-by-week savings series, all filled by Gson.
 * Where the JSON name differs from the field name, a @SerializedName value fixes the key. A Java
 * field can therefore be renamed safely, but editing an annotation value changes which key fills
 * it. Nothing here validates or computes, and absent keys leave fields at null or zero.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SavingsCenterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The JSON key is status_code; reason, description and data have no annotation, so Gson looks
     * them up under their field names.
     */
    @SerializedName(value = "status_code")
	private String statusCode;
	private String reason;
	private String description;

	private Data data;

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String status_code) {
		this.statusCode = status_code;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	/**
	 * Data is a non-static inner class, so each Data instance refers to an enclosing
	 * SavingsCenterModel, and Java serialization of a Data also writes that enclosing object.
	 */
	public class Data implements Serializable {
		
		private static final long serialVersionUID = 1L;

	    @SerializedName(value = "debt_free_date_without_mw")
	    private String debtFreeDateWithoutMw;

	    @SerializedName(value = "debt_free_date_with_mw")
		private String debtFreeDateWithMw;

	    /**
	     * Stays null when the key is absent, so check it before iterating.
	     */
	    @SerializedName(value = "cumulative_savings_by_week")
		private CumulativeSavings[] cumulativeSavingsByWeek;

	    /**
	     * The baseline is a double but current_spend_per_week is held as a String, so comparing
	     * the two requires parsing the current value first.
	     */
	    @SerializedName(value = "baseline_spend_per_week")
		private double baselineSpend;

	    @SerializedName(value = "current_spend_per_week")
		private String currentAverageSpend;

        @SerializedName(value = "projected_saving_per_week")
        private double projectedSavingPerWeek;

        public double getProjectedSavingPerWeek() {
            return projectedSavingPerWeek;
        }

        public void setProjectedSavingPerWeek(double projectedSavingPerWeek) {
            this.projectedSavingPerWeek = projectedSavingPerWeek;
        }

        public String getDebtFreeDateWithoutMw() {
			return debtFreeDateWithoutMw;
		}

		public void setDebtFreeDateWithoutMw(String debtFreeDateWithoutMw) {
			this.debtFreeDateWithoutMw = debtFreeDateWithoutMw;
		}
		
		
		public String getCurrentAverageSpend() {
			return currentAverageSpend;
		}

		public void setCurrentAverageSpend(String currentAverageSpend) {
			this.currentAverageSpend = currentAverageSpend;
		}

		public double getBaselineSpend() {
			return baselineSpend;
		}

		public void setBaselineSpend(double baselineSpend) {
			this.baselineSpend = baselineSpend;
		}

		public String getDebtFreeDateWithMw() {
			return debtFreeDateWithMw;
		}

		public void setDebtFreeDateWithMw(String debtFreeDateWithMw) {
			this.debtFreeDateWithMw = debtFreeDateWithMw;
		}

		public CumulativeSavings[] getCumulativeSavingsByWeek() {
			return cumulativeSavingsByWeek;
		}

		public void setCumulativeSavingsByWeek(
				CumulativeSavings[] cumulativeSavingsByWeek) {
			this.cumulativeSavingsByWeek = cumulativeSavingsByWeek;
		}

        /**
         * One row of the weekly series. The week start is kept as the raw date text and both
         * savings values are read as given; nothing here checks that the cumulative figure agrees
         * with the weekly ones.
         */
        public class CumulativeSavings implements Serializable {
			
			private static final long serialVersionUID = 1L;

            @SerializedName(value = "week_start_date")
			private String weekStartDate;

            @SerializedName(value = "cumulative_saving")
			private double cumulativeSaving;

            @SerializedName(value = "weekly_saving")
			private double weeklySaving;

			public String getWeekStartDate() {
				return weekStartDate;
			}

			public void setWeekStartDate(String weekStartDate) {
				this.weekStartDate = weekStartDate;
			}

			public double getCumulativeSaving() {
				return cumulativeSaving;
			}

			public void setCumulativeSaving(double cumulativeSaving) {
				this.cumulativeSaving = cumulativeSaving;
			}

			public double getWeeklySaving() {
				return weeklySaving;
			}

			public void setWeeklySaving(double weeklySaving) {
				this.weeklySaving = weeklySaving;
			}

		}
	}
}
