/*
 * Gson model of the favorite_categories response: a status envelope plus a Data holding three
 * lists of string ids. Only data has a getter; the envelope fields are filled by Gson but are not
 * read through this class.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Response of favorite_categories (GET and POST). The Data keys are those of the POST body.
 */
public class FavoriteCategories implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("status_code")
	private String statusCode;
	private String reason;
	private String description;
	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Each list stays null when its key is missing from the JSON, because no field is
		 * initialised to an empty list.
		 */
		@SerializedName("high_level_category_ids")
		private ArrayList<String> highLevelCategoryIds;

		@SerializedName("category_ids")
		private ArrayList<String> categoryIds;

		@SerializedName("category_group_ids")
		private ArrayList<String> categoryGroupIds;

		public ArrayList<String> getHighLevelCategoryIds() {
			return highLevelCategoryIds;
		}

		public ArrayList<String> getCategoryIds() {
			return categoryIds;
		}

		public ArrayList<String> getCategoryGroupIds() {
			return categoryGroupIds;
		}
	}
}
