/*
 * Holds only public static final String constants and no behaviour. Because each field is a
 * compile-time constant, javac copies its value into every class that reads it, so a changed value
 * takes effect there only after those classes are recompiled. Most values are PascalCase words,
 * some joined by an underscore into two parts. The EVENT_ and TAG_ groups instead hold words
 * separated by spaces.
 */
package com.qualeza.util;

public class LocalyticsTags {

	public final static String APPINSTALLED = "AppInstalled";
	/**
	 * The value is "ContactQualeza", which differs from the field name, so any search for the
	 * stored text must use the value.
	 */
	public final static String CONTACTMONEYWORKS = "ContactQualeza";
	public final static String MFA = "MFA";
	public final static String NEWSFEED = "NewsFeed";
	/**
	 * Values of the NEWSFEED_ fields begin with "Newsfeed_" with a lowercase f, while NEWSFEED
	 * itself is "NewsFeed". String.equals treats the two spellings as different.
	 */
	public final static String NEWSFEED_SELECTDEAL = "Newsfeed_SelectDeal";
	public final static String TRANSACTIONS = "Transactions";
	public final static String SAVINGSCENTER = "SavingsCenter";

	public final static String SPENDINGCENTER = "SpendingCenter";
	public final static String NEWSFEED_CREATESAVINGSPLAN = "Newsfeed_CreateSavingsPlan";

	public final static String ADDED_BANK_ACCOUNT = "AddedBankAccount";
	public final static String BANK_CREDENTIALS = "BankCredentials";
	public final static String CHANGEPASSWORD = "ChangePassword";
	public final static String CARD_NOT_LISTED = "CardNotListed";
	public final static String CARD_INTRO = "CardIntro";
	public final static String DEALDETAIL = "DealDetail";
	public final static String EDITDEBTPAYOFFGOAL = "EditDebtPayoffGoal";
	public final static String HOW_IT_WORKS = "HowItWorks";
	public final static String LEGAL = "Legal";
	public final static String LINKEDBANKACCOUNTS = "LinkedBankAccounts";
	/**
	 * This value is "Listview", while LISTVIEW_GOTODEAL below uses "ListView_" with a capital V.
	 */
	public final static String LISTVIEW = "Listview";
	public final static String MAPVIEW = "MapView";
	public final static String NEWSFEED_MAXIMIZESEARCH = "Newsfeed_MaximizeSearch";
	public final static String NEWSFEED_CUSTOMIZECATEGORIES = "Newsfeed_CustomizeCategories";
	public final static String DEVELOPERCONFIGURESETTINGS = "DeveloperConfigureSettings";
	public final static String EDITDEALCATEGORIES = "EditDealCategories";
	public final static String LOGIN = "Login";
	public final static String REPORTBUG = "ReportBug";
	public final static String SELECTBANK = "SelectBank";
	public final static String SELECTDEALPROVIDERS = "SelectDealProviders";
	public final static String SETTINGS = "Settings";
	public final static String SIGNUP = "SignUp";
	public final static String USERREGISTERED = "UserRegistered";
	/**
	 * Each of these three values is a base word plus "_GoToDeal"; for example, DEALDETAIL's
	 * "DealDetail" becomes "DealDetail_GoToDeal".
	 */
	public final static String DEALDETAIL_GOTODEAL = "DealDetail_GoToDeal";
	public final static String LISTVIEW_GOTODEAL = "ListView_GoToDeal";
	public final static String MAPVIEW_GOTODEAL = "MapView_GoToDeal";

	public final static String YOURDEBTPLAN = "YourDebtPlan";

	/**
	 * Within each of these groups every value ends in the same suffix, "_PersonalDeals",
	 * "_SaveMoney" or "_PersonalBeautyDeals", and only the prefix varies.
	 */
	public final static String SUPERPERFECTDEALS_PERSONALDEALS = "SuperPerfectDeals_PersonalDeals";
	public final static String TOURCONCLUSION_PERSONALDEALS = "TourConclusion_PersonalDeals";
	public final static String INTRO_PERSONALDEALS = "Intro_PersonalDeals";
	public final static String FINDDEALS_PERSONALDEALS = "FindDeals_PersonalDeals";

	public final static String SAVINGISEASY_SAVEMONEY = "SavingIsEasy_SaveMoney";
	public final static String FINDDEALS_SAVEMONEY = "FindDeals_SaveMoney";
	public final static String INTRO_SAVEMONEY = "Intro_SaveMoney";
	public final static String TOURCONCLUSION_SAVEMONEY = "TourConclusion_SaveMoney";

	public final static String CARDINSIGHTS_PERSONALBEAUTYDEALS = "CardInsights_PersonalBeautyDeals";
	public final static String CARDINSIGHTS_PERSONALDEALS = "CardInsights_PersonalDeals";
	public final static String CARDINSIGHTS_SAVEMONEY = "CardInsights_SaveMoney";
	public final static String FINDDEALSFORYOU_PERSONALBEAUTYDEALS = "FindDealsForYou_PersonalBeautyDeals";
	public final static String SUPERPERFECTDEALS_PERSONALBEAUTYDEALS = "SuperPerfectDeals_PersonalBeautyDeals";
	public final static String TOURCONCLUSION_PERSONALBEAUTYDEALS = "TourConclusion_PersonalBeautyDeals";
	public final static String INTRO_PERSONALBEAUTYDEALS = "Intro_PersonalBeautyDeals";

	public final static String SELECT_BRANDS = "SelectBrands";
	public final static String NEWSFEED_SEARCH_RESTAURANT = "Newsfeed_Search_Restaurant";
	public final static String SELECT_FOOD = "SelectFood";
	public final static String NEWSFEED_SEARCH_MASSAGE = "Newsfeed_Search_Massage";
	public final static String NEWSFEED_SEARCH_MANICURES = "Newsfeed_Search_Manicures";
	public final static String NEWSFEED_SEARCH_FITNESS = "Newsfeed_Search_Fitness";
	public final static String NEWSFEED_SEARCH_HAIRCUTANDSTYLE = "Newsfeed_Search_HaircutAndStyle";

	/**
	 * The EVENT_ values are spaced phrases rather than PascalCase words.
	 */
	public final static String EVENT_LOCATION_MEASUREMENT_INSTRUCTION = "Get Location At Instruction";
	public final static String EVENT_SKIP_CARD_ADDITION = "Skip Card Addition";
	/**
	 * This value begins with a space, so any exact match against it must include that space.
	 */
	public final static String EVENT_LOCATION_EVENT_API_CALL = " Location Event API";

	/**
	 * The TAG_ values are spaced phrases as well. TAG_FB holds a full word rather than the field's
	 * abbreviation.
	 */
	public final static String TAG_API_FAILED = "API Failed";
	public final static String TAG_LOCATION_NOT_ENABLED = "Location Not Enabled";
	public final static String TAG_USER_PROFILE_ID = "Profile ID";
	public final static String TAG_ADDITIONAL_INFO = "Additional Info";
	public final static String TAG_NO_INTERNET = "No Internet";
	public final static String TAG_TYPE = "Type";
	public final static String TAG_EMAIL = "Email";
	public final static String TAG_API_CALLED = "API Called";
	public final static String TAG_API_CALL_STATUS = "API Call Status";
	public final static String TAG_API_CALL_RESULT = "API Call Result";
	public final static String TAG_STATUS_CODE = "Status Code";
	public final static String TAG_FB = "Facebook";
}
