/*
 * Gson-mapped feedback questions. Each FeedbackQuestion carries its text, type, identifier, answer
 * options and current answers, and NewsFeed cards pick out the questions whose expose flag is set.
 * FeedbackTag bundles list and card positions with the card or alert data they came from.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Feedback implements Serializable
{
	/**
	 * Named to match the JSON key directly, so it needs no SerializedName.
	 */
	private FeedbackQuestion[] feedback_questions;

	@Override
	public String toString(){
        return "ClassPojo [feedback_questions = "+Arrays.toString(feedback_questions)+"]";
    }

	public class AnswerOptions implements Serializable
	{
		private String text;
		private String value;

		public String getText() {
			return text;
		}

		public String getValue()
		{
			return value;
		}

		@Override
		public String toString() {
			return "AnswerOptions [text = " + text + ", value = " + value + "]";
		}
	}

	public class FeedbackQuestion implements Serializable
	{
		@SerializedName("expose")
		private boolean expose;

		@SerializedName("question_text")
		private String questionText;

		private String type;

		@SerializedName("answer_options")
		private AnswerOptions[] answerOptions;

		@SerializedName("current_answer")
		private ArrayList<String> currentAnswer;

		/**
		 * Joined with type as "type_identifier" to key answered questions, so type "rating" with
		 * identifier 7 gives "rating_7".
		 */
		private int identifier;

		public boolean isExpose() {
			return expose;
		}

		public String getQuestionText() {
			return questionText;
		}

		public String getType() {
			return type;
		}

		public AnswerOptions[] getAnswerOptions() {
			return answerOptions;
		}

		public int getIdentifier() {
			return identifier;
		}

		public void setExpose(boolean expose) {
			this.expose = expose;
		}

		public ArrayList<String> getCurrentAnswer() {
			return currentAnswer;
		}

		@Override
		public String toString(){
			return "FeedbackQuestion [expose = " + expose + ", question_text = " + questionText + ", type = " + type + ", answer_options = " + answerOptions + ", identifier = "+identifier+"]";
		}
	}

	public static class FeedbackTag
	{
		public int currentPos;
		public int cardPos;
		public NewsFeed.Data.Card card;
		public AlertData.Data data;

		/**
		 * Fills card or data but never both; the other one stays null.
		 */
		public FeedbackTag(int currentPos, int cardPos, NewsFeed.Data.Card card)
		{
			this.currentPos = currentPos;
			this.cardPos = cardPos;
			this.card = card;
		}

		public FeedbackTag(int currentPos, int cardPos, AlertData.Data data)
		{
			this.currentPos = currentPos;
			this.cardPos = cardPos;
			this.data = data;
		}

		/**
		 * Sets cardPos to -1 to mark that no card position was given.
		 */
		public FeedbackTag(int currentPos, NewsFeed.Data.Card card)
		{
			this.currentPos = currentPos;
			this.cardPos = -1;
			this.card = card;
		}
	}
}
