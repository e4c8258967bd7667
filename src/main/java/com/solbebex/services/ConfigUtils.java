package com.solbebex.services;

public class ConfigUtils {

	public enum TrackerName {
		APP_TRACKER
	}

	/* In-app product ids: the first removes the ads, the others are consumables */
	public static final String[] IAPpks = { "remove_ads", "coins_500" };
}
