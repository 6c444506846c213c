package com.quabelia.psgn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small replacement for the PSGN SDK. Its client logic (properties, launch intent, actions, data
 * and game player data) is done for real. Plain stand-ins take the place of its game server (files
 * under the URL or folder that the system property psgn.server names, by default stubs/server),
 * its billing (unpaid), its licence server (always refuses), its Facebook sign-in (never signed in)
 * and its screens (a dialog titled with the action).
 */
public class PSGN {
	private static final JSONObject _properties = new JSONObject();
	private static PSGNHandler _userChangeHandler;
	private static PSGNHandler _dialogClosedHandler;
	private static PSGNHandler _dialogOpenedHandler;
	private static PSGNBillingInterface _billing;
	private static boolean _billingPaid = false;
	private static Activity _activity;
	private static View _icon;
	private static String _launchScreen;
	private static String _launchAction;
	private static JSONObject _gamePlayerData = new JSONObject();
	private static int _activeActivities = 0;

	/** A null value removes the key. */
	public static void setProperty(String key, String value, Context ctx) {
		try {
			_properties.put(key, value);
		} catch (JSONException e) {
		}
	}

	public static JSONObject getProperties() {
		return _properties;
	}

	public static void setUserChangeHandler(PSGNHandler handler) {
		_userChangeHandler = handler;
	}

	public static void setDialogClosedHandler(PSGNHandler handler) {
		_dialogClosedHandler = handler;
	}

	public static void setDialogOpenedHandler(PSGNHandler handler) {
		_dialogOpenedHandler = handler;
	}

	public static void setBilling(PSGNBillingInterface billing) {
		_billing = billing;
	}

	/** The billing stand-in answers unpaid; only a test's own call sets it to paid. */
	public static void setBillingPaid(boolean paid) {
		_billingPaid = paid;
	}

	/** The extras PSGN_LAUNCH_SCREEN and PSGN_LAUNCH_ACTION name the launch screen and action. */
	public static void setLaunchIntent(Intent intent, Activity activity) {
		_activity = activity;
		_launchScreen = intent.getStringExtra("PSGN_LAUNCH_SCREEN");
		_launchAction = intent.getStringExtra("PSGN_LAUNCH_ACTION");
	}

	public static String getAndClearLaunchScreen() {
		String screen = _launchScreen;
		_launchScreen = null;
		return screen;
	}

	public static void doQueuedLaunchAction() {
		String action = _launchAction;
		_launchAction = null;
		if (action != null)
			doAction(action);
	}

	/** Without an active session the launch action stays queued. */
	public static void doLaunchAction(boolean activeSessionCreated, Activity activity) {
		_activity = activity;
		if (activeSessionCreated)
			doQueuedLaunchAction();
	}

	public static void init(Activity activity, final PSGNHandler handler) {
		_activity = activity;
		if (_properties.optString(PSGNConst.PROPERTY_SECRET_KEY).isEmpty()) {
			handler.onFail(error("no secret key"));
			return;
		}
		getData(PSGNConst.PSGN_PLAYER, new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> map) {
				if (PSGNConst.PROPERTY_VALUE_ICON_SHOW.equals(_properties.optString(PSGNConst.PROPERTY_ICON)))
					doAction(PSGNConst.PSGN_SHOW_ICON);
				handler.onComplete(map);
				_userChangeHandler.onComplete(map);
			}

			@Override
			public void onFail(HashMap<String, Object> map) {
				handler.onFail(map);
			}
		});
	}

	public static void doAction(String action) {
		doAction(action, new HashMap<String, Object>());
	}

	public static void doAction(String action, HashMap<String, Object> data) {
		doAction(action, data, null);
	}

	/** The chained action runs once the first has finished: its screen closed, or at once. */
	public static void doAction(String action, HashMap<String, Object> data, final String chainedAction) {
		Log.d("PSGN", "doAction " + action);
		if (action.equals(PSGNConst.PSGN_SHOW_ICON) || action.equals(PSGNConst.PSGN_HIDE_ICON)) {
			if (_icon != null)
				((ViewGroup) _icon.getParent()).removeView(_icon);
			_icon = null;
			if (action.equals(PSGNConst.PSGN_SHOW_ICON)) {
				// The floating icon is a plain solid square.
				_icon = new View(_activity);
				_icon.setBackgroundColor(Color.rgb(255, 140, 0));
				_activity.addContentView(_icon, new FrameLayout.LayoutParams(96, 96,
						_properties.optInt(PSGNConst.PROPERTY_ICON_GRAVITY, Gravity.TOP | Gravity.END)));
			}
		} else if (action.equals(PSGNConst.PSGN_PURCHASE)) {
			HashMap<String, Object> answer = new HashMap<String, Object>();
			answer.put("id", data.get("id"));
			if (_billingPaid) {
				_billing.onSuccess(answer);
			} else {
				answer.put("error", "not paid");
				_billing.onFail(answer);
			}
		} else if (action.equals(PSGNConst.PSGN_RESTORE)) {
			HashMap<String, Object> answer = new HashMap<String, Object>();
			answer.put("purchases", new JSONArray());
			_billing.onRestore(answer);
		} else {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("action", action);
			AlertDialog dialog = new AlertDialog.Builder(_activity).setTitle(action).create();
			dialog.setOnShowListener(d -> _dialogOpenedHandler.onComplete(map));
			dialog.setOnDismissListener(d -> {
				_dialogClosedHandler.onComplete(map);
				if (chainedAction != null)
					doAction(chainedAction);
			});
			dialog.show();
			return;
		}
		if (chainedAction != null)
			doAction(chainedAction);
	}

	public static void getData(String key, PSGNHandler handler) {
		getData(key, new HashMap<String, Object>(), handler);
	}

	/** Reads "key[/value...].json" from the game server; its entries are the map handed on. */
	public static void getData(String key, HashMap<String, Object> data, PSGNHandler handler) {
		for (Object value : data.values())
			key += "/" + value;
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject obj = readServer(key + ".json");
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String name = it.next();
				map.put(name, obj.get(name));
			}
		} catch (IOException | JSONException e) {
			handler.onFail(error(e.toString()));
			return;
		}
		handler.onComplete(map);
	}

	public static void getRemoteGamePlayerData(PSGNHandler handler) {
		getData("PSGN_GAME_PLAYER_DATA", handler);
	}

	public static JSONObject getGamePlayerData() {
		return _gamePlayerData;
	}

	public static void setGamePlayerData(JSONObject data) {
		_gamePlayerData = data;
	}

	/** The licence server stand-in always refuses. */
	public static void checkLicense(PSGNHandler handler) {
		handler.onFail(error("licence refused"));
	}

	/** The Facebook sign-in stand-in: never signed in. */
	public static boolean fbConnected() {
		return false;
	}

	public static void incrementActivity(Activity activity) {
		++_activeActivities;
	}

	public static void decrementActivity(Activity activity) {
		--_activeActivities;
	}

	public static int getActiveActivities() {
		return _activeActivities;
	}

	/** A file of the game server stand-in, under the URL or folder that psgn.server names. */
	public static URL server(String path) throws IOException {
		return new URL(new File("").toURI().toURL(), System.getProperty("psgn.server", "stubs/server") + "/" + path);
	}

	public static JSONObject readServer(String path) throws IOException, JSONException {
		try (InputStream in = server(path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static HashMap<String, Object> error(String message) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("error", message);
		return map;
	}
}
