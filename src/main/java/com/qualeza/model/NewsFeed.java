/*
 * Gson-mapped news feed response: a status envelope around Data, whose Cards each carry display
 * text, an image URL, an action, places and feedback questions. Card also works out which feedback
 * questions to show. hasAnyExposedQuestions scans them, skips those AppUtils lists as answered,
 * and records the positions it keeps, which getExposedQuestionPosList then returns.
 */
package com.qualeza.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.qualeza.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsFeed implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String description;
	private String reason;
	private Data data;

	@SerializedName("status_code")
	private String statusCode;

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

	public void setData(Data data)
	{
		this.data = data;
	}

	public Data getData()
	{
		return data;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public static class Data implements Serializable {
		private ArrayList<Card> cards;

		public void setCards(ArrayList<Card> cards) {
			this.cards = cards;
		}

		public ArrayList<Card> getCards() {
			return cards;
		}

		public static class Card implements Serializable
		{
			private static final long serialVersionUID = 1L;

			/**
			 * Height comes as text from the JSON and is not converted here.
			 */
			private String height;

			@SerializedName("feedback_questions")
			private Feedback.FeedbackQuestion[] feedbackQuestions;

			@SerializedName("sub_type")
			private String cardSubType;

			/**
			 * Has no JSON key of its own. It starts empty and is refilled by each
			 * hasAnyExposedQuestions call, so read it only after that call.
			 */
			private ArrayList<Integer> exposedQuestionPosList = new ArrayList<Integer>();

			@SerializedName("subtext")
			private String subText;

			@SerializedName("card_type")
			private String cardType;

			@SerializedName("app_action")
			private String appAction;

			/**
			 * Mapped separately from feedbackQuestions under its own key; hasAnyExposedQuestions
			 * looks only at feedbackQuestions.
			 */
			@SerializedName("questions")
			private Feedback.FeedbackQuestion[] questions;

			@SerializedName("image_url")
			private String imageUrl;

			/**
			 * The JSON key contains a hyphen, so the field needs the mapping. The pair is kept as
			 * one unparsed string.
			 */
			@SerializedName("lat-long")
			private String latLong;

			@SerializedName("action_title")
			private String actionTitle;

			private String body;

			private String header;

			private AlertData.Data.Places[] places;

			public String getCardType()
			{
				return cardType;
			}

			public String getCardSubType()
			{
				// Returns "" for a null or empty sub type, so comparisons need no null check.
				return TextUtils.isEmpty(cardSubType) ? "" : cardSubType;
			}

			public Feedback.FeedbackQuestion[] getFeedbackQuestions()
			{
				return feedbackQuestions;
			}

			/**
			 * Clears and rebuilds exposedQuestionPosList on each call. With expose flags [true,
			 * false, true] and the third already answered, the list becomes [0] and the result is
			 * true.
			 */
			public boolean hasAnyExposedQuestions()
			{
				boolean has = false;

				// Cleared first so indexes from an earlier call never linger, even when the array
				// is empty and nothing is added.
				exposedQuestionPosList.clear();

				if(AppUtils.isNotEmpty(feedbackQuestions))
				{
					int exposedQuestions = 0;

					for(int i=0; i<feedbackQuestions.length; i++)
					{
						Feedback.FeedbackQuestion feedbackQuestion = feedbackQuestions[i];

						// A question counts only if it is exposed and its "type_identifier" key,
						// such as "rating_7", is not in the answered list. The index i is stored,
						// not the question.
						if(feedbackQuestion.isExpose() && !AppUtils.getAnsweredExposedQuestionList().contains(feedbackQuestion.getType() + "_" + feedbackQuestion.getIdentifier()))
						{
							exposedQuestionPosList.add(i);
							exposedQuestions++;
						}
					}

					if(exposedQuestions != 0)
					{
						has = true;
					}
				}

				return has;
			}

			public void setCardType(String cardType) {
				this.cardType = cardType;
			}

			public String getAppAction() {
				return appAction;
			}

			public void setAppAction(String appAction) {
				this.appAction = appAction;
			}

			public String getLatLong() {
				return latLong;
			}

			public void setLatLong(String latLong) {
				this.latLong = latLong;
			}

			public String getActionTitle() {
				return actionTitle;
			}

			public void setActionTitle(String actionTitle) {
				this.actionTitle = actionTitle;
			}

			public String getSubText() {
				return subText;
			}

			public void setSubText(String subText) {
				this.subText = subText;
			}

			public String getBody() {
				return body;
			}

			public void setBody(String body) {
				this.body = body;
			}

			public String getHeader() {
				return header;
			}

			public void setHeader(String header) {
				this.header = header;
			}

			public AlertData.Data.Places[] getPlaces() {
				return places;
			}

			public void setPlaces(AlertData.Data.Places[] places) {
				this.places = places;
			}

			public ArrayList<Integer> getExposedQuestionPosList()
			{
				return exposedQuestionPosList;
			}

			public void setExposedQuestionPosList(ArrayList<Integer> exposedQuestionPosList)
			{
				this.exposedQuestionPosList = exposedQuestionPosList;
			}

			public Feedback.FeedbackQuestion[] getQuestions() {
				return questions;
			}

			public String getImageUrl() {
				return imageUrl;
			}

			public String getHeight() {
				return height;
			}

			public void setHeight(String height) {
				this.height = height;
			}
		}
	}
}
