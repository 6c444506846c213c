/*
 * Holds the property, action and map keys that the SDK code reads from properties, action names
 * and server data.
 */
package com.quabelia.psgn;

/** Part of the PSGN SDK replacement: each constant's value is its own name. */
public class PSGNConst {
	public static final String PROPERTY_TEST_MODE = "PROPERTY_TEST_MODE";
	public static final String PROPERTY_PLAY_MARKET_PUB_KEY = "PROPERTY_PLAY_MARKET_PUB_KEY";
	public static final String PROPERTY_ICON_GRAVITY = "PROPERTY_ICON_GRAVITY";
	public static final String PROPERTY_ICON = "PROPERTY_ICON";
	public static final String PROPERTY_VALUE_ICON_SHOW = "PROPERTY_VALUE_ICON_SHOW";
	public static final String PROPERTY_SECRET_KEY = "PROPERTY_SECRET_KEY";
	public static final String PSGN_SHOW_ICON = "PSGN_SHOW_ICON";
	public static final String PSGN_HIDE_ICON = "PSGN_HIDE_ICON";
	public static final String PSGN_PURCHASE = "PSGN_PURCHASE";
	public static final String PSGN_RESTORE = "PSGN_RESTORE";
	public static final String PSGN_PLAYER = "PSGN_PLAYER";
	public static final String PSGN_FRIENDS = "PSGN_FRIENDS";
	public static final String PSGN_GET_IAP_DETAILS = "PSGN_GET_IAP_DETAILS";
	public static final String PSGN_GET_LEADERBOARD_DATA = "PSGN_GET_LEADERBOARD_DATA";
	public static final String DATA_PLAYER_ID = "DATA_PLAYER_ID";
	public static final String HASH_VALUES_PLAYER_DATA = "HASH_VALUES_PLAYER_DATA";
	public static final String HASH_VALUES_FRIEND_DATA = "HASH_VALUES_FRIEND_DATA";
	public static final String HASH_VALUES_IAP_DETAILS = "HASH_VALUES_IAP_DETAILS";
	public static final String HASH_VALUES_LEADERBOARD_ID = "HASH_VALUES_LEADERBOARD_ID";
	public static final String HASH_VALUES_LEADERBOARDS = "HASH_VALUES_LEADERBOARDS";
}
