/*
 * Static helpers that keep the user's UserResponseModel in Preferences. Each update method reads
 * the stored model, replaces one field of its Data and writes the whole model back. Every update
 * is therefore a full read, change and write of the stored copy.
 */
package com.qualeza.model;

import android.content.Context;

import com.qualeza.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class UserDetails {
	private UserDetails(){
		
	}
	
	public static UserResponseModel getUserDetails(Context c) {
		UserResponseModel userModel = Preferences.getUserDetails(c);
		// With nothing stored, a new model with an empty Data is returned, so callers never get
		// null here.
		if (null == userModel) {
			userModel = new UserResponseModel();
			userModel.setData(new UserResponseModel.Data());
		}
		return userModel;
	}

	public static void setUserDetails(Context c, UserResponseModel userModel) {
		Preferences.setUserDetails(c, userModel);
	}
	
	public static void updateBankInformation(Context c, ArrayList<LinkedBanks.Data> banks) {
		
		UserResponseModel userModel = getUserDetails(c);
		
		// Data can still be null when a stored model was saved without one; the model is then
		// written back unchanged.
		if(userModel.getData() != null) {
			userModel.getData().setBanks(banks);
		}
		
		setUserDetails(c, userModel);
	}

	public static void updateWeeklyGoalInfo(Context c,
			List<UserResponseModel.Data.WeeklyGoals> goals) {
		
		UserResponseModel userModel = getUserDetails(c);
		
		if(userModel.getData() != null) {
			userModel.getData().setWeeklyGoals(goals);
		}
		
		setUserDetails(c, userModel);
	}
	
	public static void updateBaselineSpendingInfo(Context c,
			GetAverageSpendResponseModel.Data avgData) {
		
		UserResponseModel userModel = getUserDetails(c);
		
		if(userModel.getData() != null) {
			userModel.getData().setBaselineRestaurantSpending(avgData);
		}
		
		setUserDetails(c, userModel);
	}
	
	public static void updateUserGoalInfo(Context c, List<UserResponseModel.Data.UserGoal> goals) {
		
		UserResponseModel userModel = getUserDetails(c);
		
		if(userModel.getData() != null) {
			userModel.getData().setUserGoals(goals);
		}
		
		setUserDetails(c, userModel);
	}

	public static void updateCategories(Context c, String[] categories) {
		
		UserResponseModel userModel = getUserDetails(c);
		
		if(userModel.getData() != null) {
			userModel.getData().setCategories(categories);
		}
		
		setUserDetails(c, userModel);

	}

}
