/*
 * Lists the supported banks, each with a site id, a display name, strings for its username and
 * password fields and an optional pin string, and maps a site id back to its constant. Enum
 * constants are single shared instances, so every setter and addToMfaList changes state that all
 * code holding that constant sees.
 */
package com.qualeza.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum Bank {
	AMEX("amex", "American Express", "User ID", "Password", null), BOA("bofa", "Bank of America", "Online ID", "Password",
			null), CHASE("chase", "Chase Bank", "User ID", "Password", null), CITI("citi", "Citi Bank", "User ID", "Password",
			null), USAA("usaa", "USAA Bank", "Online ID", "Password", "PIN"), USBANK("usbank", "US Bank", "Personal ID", "Password",
			null), WELLS("wells", "Wells Fargo", "Username", "Password", null);

	private String			siteId;

	/**
	 * Starts empty for each constant and grows only through addToMfaList or is replaced by
	 * setMfaList. The getter hands out the live list, not a copy.
	 */
	private ArrayList<String>	mfaList	= new ArrayList<String>();
	private String				name, username, password, pin;

	Bank(String siteId, String name, String username, String password, String pin) {
		setSiteId(siteId);
		this.name = name;
		this.username = username;
		this.password = password;
		this.pin = pin;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * As declared, only USAA has a non-null pin, so only USAA returns true until setPin changes
	 * that. An empty string also counts as no pin.
	 */
	public boolean hasPin() {
		return !TextUtils.isEmpty(pin);
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public static List<Bank> getAllBanks() {
		return Arrays.asList(Bank.values());
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public ArrayList<String> getMfaList() {
		return mfaList;
	}

	public void setMfaList(ArrayList<String> mfaList) {
		this.mfaList = mfaList;
	}

	public void addToMfaList(String mfa) {
		mfaList.add(mfa);
	}

	/**
	 * Compares case-insensitively against the declared site ids, so "USAA" and "Usaa" both give
	 * USAA. Any other id returns null, and a null siteId throws NullPointerException.
	 */
	public static Bank getBankFromSiteId(String siteId) {
		if (siteId.equalsIgnoreCase("amex"))
			return Bank.AMEX;
		else if (siteId.equalsIgnoreCase("bofa"))
			return Bank.BOA;
		else if (siteId.equalsIgnoreCase("chase"))
			return Bank.CHASE;
		else if (siteId.equalsIgnoreCase("citi"))
			return Bank.CITI;
		else if (siteId.equalsIgnoreCase("usaa"))
			return Bank.USAA;
		else if (siteId.equalsIgnoreCase("usbank"))
			return Bank.USBANK;
		else if (siteId.equalsIgnoreCase("wells"))
			return Bank.WELLS;
		else
			return null;
	}

}
