/*
 * Fetches the news feed and, depending on its cards, the savings and spending data for the user's
 * first weekly goal. Each request is a Volley GsonRequest queued on the app's shared RequestQueue.
 * Each successful response is turned back into JSON with Gson and stored through Preferences, so
 * other code can read the cached copy instead of going to the network. The news feed callback
 * drives the chain: it saves the feed, may start the two goal requests, then sends the
 * "real_news_feed_downloaded" broadcast. Feed failures are retried by calling getNewsFeed again,
 * while goal request failures are ignored.
 */
package com.qualeza.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.qualeza.QualezaApp;
import com.qualeza.model.GoalPerfomanceCurrentWeekResponseModel;
import com.qualeza.model.NewsFeed;
import com.qualeza.model.SavingsCenterModel;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;

import java.util.List;

public class IORequestHelper implements AppConstants {

	/**
	 * Shared by every getNewsFeed call and its retries. Only a successful feed response sets it
	 * back to zero.
	 */
	private static int retryCountForNewsFeed = 0;

	/**
	 * When invokedAfterSignup is true, the card check and the goal requests are skipped. The feed
	 * is still saved and the broadcast is still sent.
	 */
	public static void getNewsFeed(final Context context,
			final boolean invokedAfterSignup) {
		Log.e("getNewsFeed");
		RequestQueue mRequestQueue = QualezaApp.getRequestQueue(context);
		String url = Preferences.getBaseUrl(context) + "news_feed?"
				+ "user_token=" + Preferences.getUserToken(context)
				+ "&api_key=" + Preferences.getApiKey(context);
		GsonRequest<NewsFeed> mRequest = new GsonRequest<NewsFeed>(context,
				url, NewsFeed.class, Request.Method.GET, null, null,
				new Response.Listener<NewsFeed>() {
					@Override
					public void onResponse(NewsFeed newsFeed) {
						Log.e("received response getNewsFeed");
						// Resetting here gives a later failure a fresh set of retries.
						retryCountForNewsFeed = 0;
						Gson gson = new Gson();
						Log.e("IORequestHelper - saving news feed response");
						Preferences.setNewsFeedResponse(context,
								gson.toJson(newsFeed));
						if (!invokedAfterSignup) {
							// The goal requests run unless some card has type "card_with_link" and
							// app action "com.qualeza.action.EDIT_DEBT_GOAL", both compared
							// ignoring case. One such card among many is enough to clear the flag.
							boolean isSpendingCenterCallNeeded = true;
							for (NewsFeed.Data.Card card : newsFeed.getData()
									.getCards()) {
								// Cards whose type is null or empty are skipped before any
								// comparison.
								if (!TextUtils.isEmpty(card.getCardType())) {
									if (card.getCardType().equalsIgnoreCase(
											"card_with_link")) {
										if (card.getAppAction()
												.equalsIgnoreCase(
														"com.qualeza.action.EDIT_DEBT_GOAL")) {
											isSpendingCenterCallNeeded = false;
										}
									}
								}
							}

							if (isSpendingCenterCallNeeded) {
								List<UserResponseModel.Data.WeeklyGoals> goals = UserDetails
										.getUserDetails(context).getData()
										.getWeeklyGoals();
								// Only the id of the first weekly goal is used. Nothing is
								// requested unless the list passes AppUtils.isNotEmpty.
								if (AppUtils.isNotEmpty(goals)) {
									int goalId = goals.get(0).getId();
									IORequestHelper.getSavingsCenterInfo(
											context, goalId);
									IORequestHelper.getSpendingCenterInfo(
											context, goalId);
								}

							}
						}

						// Sent as soon as the feed is saved, before the goal requests started
						// above have answered. Receivers therefore see the new feed but may still
						// read older savings or spending data.
						context.sendBroadcast(new Intent("real_news_feed_downloaded"));

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Each failure re-issues the whole request. Starting from 0 this allows 5
						// retries, 6 attempts in total, after which the error is dropped without
						// notice.
						if (retryCountForNewsFeed < 5) {
							retryCountForNewsFeed++;
							getNewsFeed(context, invokedAfterSignup);
						}
					}
				});

		mRequestQueue.add(mRequest);

	}

	public static void getSavingsCenterInfo(final Context context,
			int financialGoalId) {
		RequestQueue mRequestQueue = QualezaApp.getRequestQueue(context);

		GsonRequest<SavingsCenterModel> savingsCenterRequest = new GsonRequest<>(
				context, Preferences.getBaseUrl(context) + "weekly_goals/"
						+ financialGoalId + "/savings_center",
				SavingsCenterModel.class, Request.Method.GET, null, null,
				new Response.Listener<SavingsCenterModel>() {
					@Override
					public void onResponse(SavingsCenterModel responseModel) {

						// The response is cached only when it is non-null, its status code equals
						// "success" ignoring case, and it carries data. Otherwise the previously
						// cached value stays.
						if (responseModel != null) {
							if (responseModel.getStatusCode().equalsIgnoreCase(
									"success")) {
								if (responseModel.getData() != null) {
									Gson gson = new Gson();
									Preferences
											.setSavingCenterResponse(context,
													gson.toJson(responseModel));

								}
							}
						}

					}
				}, new Response.ErrorListener() {

					// Errors are ignored, leaving whatever savings data was cached before.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		mRequestQueue.add(savingsCenterRequest);
	}

	/**
	 * Follows the same flow as getSavingsCenterInfo, but reads the goal_performance_current_week
	 * endpoint and caches the result through setSpendingCenterResponse.
	 */
	public static void getSpendingCenterInfo(final Context context,
			int financialGoalId) {
		RequestQueue mRequestQueue = QualezaApp.getRequestQueue(context);

		GsonRequest<GoalPerfomanceCurrentWeekResponseModel> goalPerformanceRequest = new GsonRequest<>(
				context, Preferences.getBaseUrl(context) + "weekly_goals/"
						+ financialGoalId + "/goal_performance_current_week",
				GoalPerfomanceCurrentWeekResponseModel.class, Request.Method.GET, null, null,
				new Response.Listener<GoalPerfomanceCurrentWeekResponseModel>() {
					@Override
					public void onResponse(
							GoalPerfomanceCurrentWeekResponseModel responseModel) {

						if (responseModel != null) {
							if (responseModel.getStatusCode()
									.equalsIgnoreCase("success")) {
								if (responseModel.getData() != null) {
									Gson gson = new Gson();
									Preferences
											.setSpendingCenterResponse(
													context,
													gson.toJson(responseModel));
								}
							}
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		mRequestQueue.add(goalPerformanceRequest);
	}

}
