/*
 * Connects the PSGN SDK to a Unity game. The constructor reads manifest metadata into SDK
 * properties, registers event handlers and billing, and then starts SDK init. Asynchronous results
 * are stored in a shared map under an increasing message id, and the game is told of each one
 * through UnitySendMessage as "id taskId". The game then reads the stored value with
 * getResultJson, getResultMapValue or getReceivedExpansion and frees it with clearResult.
 * Expansion lists from the server are also merged into a known-expansion list, which findExpansion
 * falls back on.
 */
package com.quabelia.psgn.unityadapter;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNBillingInterface;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.expansion.ExpansionReceiver;
import com.quabelia.psgn.expansion.ExpansionUtils;
import com.quabelia.psgn.expansion.PSGNExpansion;
import com.quabelia.psgn.expansion.URLDownloader;
import com.quabelia.psgn.expansion.Usage;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because this class implements PSGNBillingInterface and is passed to PSGN.setBilling, billing
 * outcomes come in through onSuccess, onFail, onCancel and onRestore and travel the same
 * reportResult path as every other event.
 */
public class UnityAdapter implements PSGNBillingInterface {
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage call; each event name sent
	 * here must be a method on that object.
	 */
	private String _callbackObjName;

	/**
	 * Starts as true, so the "Loaded key" log for the DEBUG lookup in the constructor prints
	 * before this field is reassigned from that value.
	 */
	private boolean _verbose = true;

	static final String TAG = "QuabeLiaAndroidCallbacks";

	/**
	 * The counter is pre-incremented, so the first stored result gets id 1; -1 is left to mean
	 * that no result was stored.
	 */
	private int _messageCounter = 0;
	/**
	 * Held around both the increment and the put, so each id is handed out once and is already in
	 * the map when it is returned.
	 */
	private final Object _messageLock = new Object();
	/**
	 * Entries are removed only by clearResult, so every id the game reads stays here until it is
	 * cleared.
	 */
	private final Map<Long, Object> _resultMap = Collections.synchronizedMap(new HashMap<Long, Object>());
	/**
	 * Holds one entry per expansion ID from any server reply, with the newest copy replacing the
	 * older one; findExpansion searches it when the local lookup returns null.
	 */
	private ArrayList<PSGNExpansion> _knownServerExpansions = new ArrayList<PSGNExpansion>();

	public UnityAdapter(String callbackObjName) {
		_callbackObjName = callbackObjName;

		PSGN.setBilling(this);

		// getMetaData returns "" rather than null for a missing key, so equals cannot throw here,
		// and only the exact string "1" turns on verbose mode.
		String dbg = getMetaData("DEBUG");
		_verbose = dbg.equals("1");
		if (_verbose) {
			PSGN.setProperty("GXDEBUG", dbg, UnityPlayer.currentActivity);
			PSGN.setProperty("platform_id", getMetaData("PLATFORM_ID"), UnityPlayer.currentActivity);
			PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, "1", UnityPlayer.currentActivity);
		} else {
			// Outside verbose mode, test mode is cleared by passing null as its value.
			PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, null, UnityPlayer.currentActivity);
		}

		PSGN.setProperty(PSGNConst.PROPERTY_PLAY_MARKET_PUB_KEY, getMetaData("MARKET_PUB_KEY"), UnityPlayer.currentActivity);
		PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY, getMetaData("GRAVITY"), UnityPlayer.currentActivity);
		PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_SHOW, UnityPlayer.currentActivity);
		PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, getMetaData("SECRET_KEY"), UnityPlayer.currentActivity);

		// Each SDK handler forwards its outcome under a pair of event names, with the "Error"
		// variant used for onFail; these calls carry an empty taskId.
		PSGN.setUserChangeHandler(new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> map) {
				reportResult("onUserChanged", map);
			}

			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onUserChangedError", map);
			}
		});
		PSGN.setDialogClosedHandler(new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> map) {
				reportResult("onDialogClosed", map);
			}

			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onDialogClosedError", map);
			}
		});
		PSGN.setDialogOpenedHandler(new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> map) {
				reportResult("onDialogOpened", map);
			}

			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onDialogOpenedError", map);
			}
		});

		// The launch intent is handed over before init; once init succeeds, onInit is reported
		// first and then any queued launch action runs.
		PSGN.setLaunchIntent(UnityPlayer.currentActivity.getIntent(), UnityPlayer.currentActivity);
		PSGN.init(UnityPlayer.currentActivity, new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> map) {
				reportResult("onInit", map);
				PSGN.doQueuedLaunchAction();
			}

			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onInitError", map);			
			}
		});

	}
	
	/**
	 * Debug logging that is active only while _verbose is true.
	 */
	private void LogD(String tag, String str){
		if (_verbose)
			Log.d(tag, str);
	}

	/**
	 * Merges by linear search on expansion ID. For example, known [A(1), B(2)] plus incoming
	 * [B'(2), C(3)] gives [A, B', C]. Within a single incoming array, a repeated ID replaces the
	 * copy that was appended earlier in the same call.
	 */
	private void UpdateKnownServerExpansions(PSGNExpansion exps[]) {
		for (int i = 0; i < exps.length; ++i) {
			PSGNExpansion exp = exps[i];
			boolean found = false;
			for (int j = 0; j < _knownServerExpansions.size(); ++j) {
				PSGNExpansion e = _knownServerExpansions.get(j);
				if (e.getExpansionID() == exp.getExpansionID()) {
					found = true;
					_knownServerExpansions.set(j, exp); // update
					break;
				}
			}
			if (!found) {
				_knownServerExpansions.add(exp);
			}
		}
	}

	/**
	 * Keys get the "com.quabelia.psgn." prefix. Returns "" when the key is absent or the lookup
	 * throws, which includes a null metaData bundle. Values are turned into strings by
	 * concatenation, so an integer 1 in the manifest becomes "1".
	 */
	private String getMetaData(String key) {
		key = "com.quabelia.psgn." + key;
		try {
			ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(
					UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			// A null metaData bundle throws on containsKey; the catch below handles it, and the
			// method returns "".
			Bundle aBundle = ai.metaData;
			if (aBundle.containsKey(key)) {
				String ret = "" + aBundle.get(key);
				LogD(TAG, "Loaded key [" + key + "]");
				return ret;
			}
		} catch (Exception e) {
			LogD(TAG, "Failed to get [" + key + "]:\n" + key);
		}

		return "";
	}

	/**
	 * Uses an empty taskId, so the message ends in a trailing space, for example "5 ".
	 */
	private void reportResult(String eventName, HashMap<String, Object> result) {
		reportResult(eventName, result, "");
	}

	private void reportResult(String eventName, HashMap<String, Object> result, String taskId) {
		// The map is copied, which is a shallow HashMap copy, so later changes to the caller's map
		// do not alter the stored entry. A null result stores nothing and is sent as "-1 taskId".
		long res = storeResult(result == null ? null : new HashMap<String, Object>(result));
		LogD(TAG, eventName + "[" + res + "]: " + (result == null ? "null" : result.toString()));
		// The message arrives as "id taskId", for example "7 abc"; the game uses the id to fetch
		// the stored value.
		UnityPlayer.UnitySendMessage(_callbackObjName, eventName, res + " " + taskId);
	}

	private void reportResult(String eventName, JSONObject result, String taskId) {
		// Unlike the map overload, this one stores the JSONObject itself without a copy. A null
		// object is sent with id -1.
		long res = storeResult(result);
		LogD(TAG, eventName + "[" + res + "]: " + (result == null ? "null" : result.toString()));
		UnityPlayer.UnitySendMessage(_callbackObjName, eventName, res + " " + taskId);		
	}

	/**
	 * Returns -1 for null and leaves the counter unchanged. Otherwise it returns the new id, whose
	 * int value is widened to the long map key.
	 */
	private long storeResult(Object result) {
		long mi = -1;
		if (result != null) {
			synchronized (_messageLock) {
				mi = ++_messageCounter;
				_resultMap.put(mi, result);
			}
		}
		return mi;
	}

	@Override
	public void onCancel(HashMap<String, Object> map) {
		reportResult("onBillingCancel", map);
	}

	@Override
	public void onFail(HashMap<String, Object> failData) {
		reportResult("onBillingError", failData);
	}

	@Override
	public void onRestore(HashMap<String, Object> map) {
		reportResult("onBillingRestore", map);
	}

	@Override
	public void onSuccess(HashMap<String, Object> successData) {
		reportResult("onBillingSuccess", successData);
	}

	/**
	 * The taskId is echoed in both the pass and the error message, so the game can match the reply
	 * to its request.
	 */
	public void checkLicense(final String taskId){
		PSGN.checkLicense(new PSGNHandler() {
			@Override
			public void onComplete(HashMap<String, Object> map) {
				reportResult("onLicensePass", map, taskId);
			}

			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onLicenseError", map, taskId);
			}
		});
	}

	/**
	 * Removing an id that is not present does nothing.
	 */
	public void clearResult(long msg) {
		_resultMap.remove(msg);
	}

	public boolean deleteExpansion(PSGNExpansion expansion) {
		return ExpansionUtils.deleteExpansion(expansion);
	}

	/**
	 * Posts the action to the UI thread and returns true at once, so the return value says nothing
	 * about whether the action succeeded.
	 */
	public boolean doAction(final String json) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				PSGN.doAction(json);
			}
		});
		return true;
	}

	public boolean doAction(final String json, final HashMap<String, Object> data) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				PSGN.doAction(json, data);
			}		
		});
		return true;
	}

	public boolean doAction(final String json, final HashMap<String, Object> data, final String chainedAction) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				PSGN.doAction(json, data, chainedAction);
			}
		});
		return true;
	}

	public void doLaunchAction(boolean activeSessionCreated) {
		PSGN.doLaunchAction(activeSessionCreated, UnityPlayer.currentActivity);
	}

	/**
	 * Unlike the receiver-based calls, these messages carry the real expansion id: progress is
	 * sent as "id progress max" and completion as "id success".
	 */
	public void downloadExpansion(PSGNExpansion expansion) {
		final int id = expansion.getExpansionID();
		expansion.download(new URLDownloader.Listener() {
			
			@Override
			public void onProgress(long progress, long max) {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "" + id + " " + progress + " " + max);					
			}

			@Override
			public void onDownloadComplete(boolean success) {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "" + id + " " + success);
			}	

		});
	}

	public void downloadExpansionUnpackToDefaultLocation(PSGNExpansion exp) {
		// Passes -1 for version, with reload and alwaysDownload both true, and discards the
		// returned expansion.
		downloadToDefaultLocation(exp.getType(), exp.getName(), -1, true, true);
	}

	public PSGNExpansion downloadToDefaultLocation(String expType, String expName, int version, boolean reload, boolean alwaysDownload) {
		// Server results are merged into the known list, stored, and announced with the id alone,
		// without a taskId. Progress messages use 0 in the id position; a total of 0 or less is
		// reported as a finished download, "0 true".
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, expType, expName, version, reload, alwaysDownload, new ExpansionReceiver() {
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expArray) {
				UpdateKnownServerExpansions(expArray);
				long m = storeResult(expArray);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansion", "" + m);
			}
			
			@Override
			public void onProgress(long current, long total) {
				if (total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 " + true);
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + current + " " + total);				
				}
			}
			
			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionError", "");
			}
		});
	}

	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric input. This receiver ignores
	 * delivered lists and failures and forwards only progress.
	 */
	public PSGNExpansion findExpansion(String idStr) {
		int id = Integer.parseInt(idStr);
		PSGNExpansion exp = ExpansionUtils.getExpansion(UnityPlayer.currentActivity, id, false, new ExpansionReceiver() {
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expArray) {
			}
			
			@Override
			public void onProgress(long current, long total) {
				if (total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 " + true);
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + current + " " + total);				
				}	
			}
			
			@Override
			public void cantReceiveExpansions() {
			}
		});

		// When the lookup returns null, the first known server expansion with a matching ID is
		// returned instead.
		if (exp == null && _knownServerExpansions != null) {
			for (PSGNExpansion e : _knownServerExpansions)
				if (e.getExpansionID() == id)
					return e;
		}

		return exp;
	}

	/**
	 * The launch screen string is wrapped under the key "getLaunchScreen" and sent as
	 * "OnLaunchScreen", with a capital O. It is logged through Log.d directly, so the log appears
	 * even when not verbose.
	 */
	public void getAndClearLaunchAction(final String taskId) {
		String str = PSGN.getAndClearLaunchScreen();
		HashMap<String,Object> h = new HashMap<String,Object>();
		h.put("getLaunchScreen", str);
		Log.d("whoop", h.toString());
		reportResult("OnLaunchScreen", h, taskId);
	}

	public void getCurrentPlayerData(final String taskId) {
		PSGN.getData(PSGNConst.PSGN_PLAYER, new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onCurrentPlayerDataError", map, taskId);
			}
			
			@Override
			public void onComplete(HashMap<String, Object> map) {
				// A missing or null value under this key makes reportResult send id -1. A value
				// that is not a JSONObject throws ClassCastException here.
				JSONObject obj = (JSONObject)map.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
				reportResult("onCurrentPlayerData", obj, taskId);
			}
		});
	}

	public void getData(String key, final String taskId) {
		PSGN.getData(key, new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onDataError", map, taskId);
			}
			
			@Override
			public void onComplete(HashMap<String, Object> map) {
				reportResult("onData", map, taskId);
			}
		});
	}

	public void getData(String key, HashMap<String,Object> data, final String taskId) {
		PSGN.getData(key, data, new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onDataError", map, taskId);
			}
			
			@Override
			public void onComplete(HashMap<String, Object> map) {
				reportResult("onData", map, taskId);
			}
		});
	}

	/**
	 * Same receiver behaviour as downloadToDefaultLocation, looked up by numeric ID.
	 */
	public PSGNExpansion getExpansion(int id, boolean alwaysDownload) {
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, id, alwaysDownload, new ExpansionReceiver() {
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expArray) {
				UpdateKnownServerExpansions(expArray);
				long m = storeResult(expArray);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansion", "" + m);
			}
			
			@Override
			public void onProgress(long current, long total) {
				if (total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 " + true);
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + current + " " + total);				
				}
			}
			
			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionError", "");
			}
		});
	}

	/**
	 * Same as the ID-based lookup, but by type, name and version, with reload fixed at false.
	 */
	public PSGNExpansion getExpansion(String expType, String expName, int version, boolean alwaysDownload) {
		return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, expType, expName, version, false, alwaysDownload, new ExpansionReceiver() {
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expArray) {
				UpdateKnownServerExpansions(expArray);
				long m = storeResult(expArray);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansion", "" + m);
			}
			
			@Override
			public void onProgress(long current, long total) {
				if (total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 " + true);
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + current + " " + total);				
				}
			}
			
			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionError", "");
			}
		});
	}

	/**
	 * Uses the overload without a receiver, so no Unity messages come from this call.
	 */
	public PSGNExpansion getExpansion(String expType, String expName, boolean alwaysDownload) {
        return ExpansionUtils.getExpansion(UnityPlayer.currentActivity, expType, expName, alwaysDownload);
	}

	/**
	 * An index at or past the end, or a missing list, returns null.
	 */
	public String getExpansionContent(PSGNExpansion exp, int index) {
		String[] cont = exp.getContentList();
		if (cont == null || cont.length <= index)
			return null;
		return cont[index];
	}

	public int getExpansionContentListCount(PSGNExpansion exp) {
		String[] cont = exp.getContentList();
		return cont == null ? 0 : cont.length;
	}

	/**
	 * The icon is cast to BitmapDrawable and encoded as PNG; the quality of 100 has no effect for
	 * lossless PNG. Returns null when there is no icon.
	 */
	public byte[] getExpansionIconBytes(PSGNExpansion exp) {
		byte[] imageAsBytes = null;
		Drawable d = exp.getIcon();
		if(d != null) {
			Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			imageAsBytes = stream.toByteArray();
		}
	    return imageAsBytes; 
		
	}

	public Usage getExpansionUsage(PSGNExpansion exp, int index) {
		Usage[] us = exp.getUsages();
		if (us == null || us.length <= index)
			return null;
		return us[index];
	}

	public int getExpansionUsagesCount(PSGNExpansion exp) {
		Usage[] us = exp.getUsages();
		return us == null ? 0 : us.length;
	}

	/**
	 * Uses its own event names, onExpansionsToUpdate and onExpansionsToUpdateError, but the same
	 * progress messages as the other expansion calls.
	 */
	public void getExpansionsToUpdate(String packageNames[]) {
		ExpansionUtils.getExpansionsToUpdate(UnityPlayer.currentActivity, packageNames, new ExpansionReceiver() {
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expArray) {
				UpdateKnownServerExpansions(expArray);
				long m = storeResult(expArray);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionsToUpdate", "" + m);
			}

			@Override
			public void onProgress(long current, long total) {
				if (total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 " + true);
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + current + " " + total);				
				}
			}

			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionsToUpdateError", "");
			}
		});
	}

	public void getFriendsData(final String taskId) {
		PSGN.getData(PSGNConst.PSGN_FRIENDS, new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onFriendsDataError", map, taskId);
			}
			
			@Override
			public void onComplete(HashMap<String, Object> map) {
				JSONObject obj = (JSONObject)map.get(PSGNConst.HASH_VALUES_FRIEND_DATA);
				reportResult("onFriendsData", obj, taskId);
			}

		});
	}

	public String getGamePlayerData() {
		return PSGN.getGamePlayerData().toString();
	}

	public void getInAppProductsData(final String taskId) {
		PSGN.getData(PSGNConst.PSGN_GET_IAP_DETAILS, new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onInAppProductsError", map, taskId);
			}
			
			@Override
			public void onComplete(HashMap<String, Object> map) {
				try {
					// The details value is turned into a string and parsed as an array, then
					// re-keyed by each product's "id". For example, [{"id":"a"},{"id":"b"}]
					// becomes {"a":{...},"b":{...}}. On a JSON error the exception is only
					// printed, and no message reaches the game.
					JSONArray obj = new JSONArray(map.get(PSGNConst.HASH_VALUES_IAP_DETAILS).toString());
					JSONObject ret = new JSONObject();
					for (int i = 0; i < obj.length(); ++i) {
						JSONObject j = obj.optJSONObject(i);
						ret.put(j.optString("id"), j);
					}
					reportResult("onInAppProducts", ret, taskId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	public void getLeaderboardsData(int count, final String taskId) {
		HashMap<String,Object> data = new HashMap<String, Object>();
		// The count argument is sent under the HASH_VALUES_LEADERBOARD_ID key.
		data.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, count);
		PSGN.getData(PSGNConst.PSGN_GET_LEADERBOARD_DATA, data, new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onLeaderboardsDataError", map, taskId);
			}
			
			@Override
			public void onComplete(HashMap<String, Object> map) {
				try {
					JSONObject obj = new JSONObject(map.get(PSGNConst.HASH_VALUES_LEADERBOARDS).toString());
					reportResult("onLeaderboardsData", obj, taskId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	public PSGNExpansion getLocalExpansion(String expType, String expName, int version) {
        return ExpansionUtils.getLocalExpansion(UnityPlayer.currentActivity, expType, expName, version);
	}

	/**
	 * Works synchronously: the returned id goes straight to the caller with no Unity message. A
	 * null array gives -1; otherwise the contents are read through getReceivedExpansion and
	 * getReceivedExpansionsCount.
	 */
	public long getLocalExpansions(String expType, boolean onlyPackagesDownloaded) {
		PSGNExpansion[] ret = ExpansionUtils.getLocalExpansions(UnityPlayer.currentActivity, expType, onlyPackagesDownloaded);
		return storeResult(ret);
	}

	public void getPlayerData(String playerId, final String taskId) {
		HashMap<String,Object> data = new HashMap<String, Object>();
		data.put(PSGNConst.DATA_PLAYER_ID, playerId);
		PSGN.getData(PSGNConst.PSGN_PLAYER, data, new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onPlayerDataError", map, taskId);
			}
			
			@Override
			public void onComplete(HashMap<String, Object> map) {
				JSONObject obj = (JSONObject)map.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
				reportResult("onPlayerData", obj, taskId);
			}

		});
	}

	public String getProperties() {
		return PSGN.getProperties().toString();
	}

	/**
	 * Returns null when the id is unknown, the stored value is not an expansion array, or idx is
	 * at or past its length.
	 */
	public PSGNExpansion getReceivedExpansion(long id, int idx) {
		if (_resultMap.containsKey(id)) {
			Object res = _resultMap.get(id);
			if (res != null && res instanceof PSGNExpansion[]) {
				PSGNExpansion[] exps = (PSGNExpansion[])res;
				if (exps != null && exps.length > idx) {
					return exps[idx];
				}
			}
		}
		return null;
	}

	/**
	 * Returns 0 for an unknown id or for a stored value that is not an expansion array.
	 */
	public int getReceivedExpansionsCount(long id) {
		int ret = 0;
		if (_resultMap.containsKey(id)) {
			Object res = _resultMap.get(id);
			if (res != null && res instanceof PSGNExpansion[]) {
				PSGNExpansion[] exps = (PSGNExpansion[])res;
				if (exps != null) {
					ret = exps.length;
				}
			}
		}
		return ret;
	}

	public void getRemoteGamePlayerData(final String taskId) {
		PSGN.getRemoteGamePlayerData(new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onRemoteGamePlayerDataError", map, taskId);
			}
			
			@Override
			public void onComplete(HashMap<String, Object> map) {
				JSONObject obj = (JSONObject)map.get(PSGNConst.HASH_VALUES_PLAYER_DATA);
				reportResult("onRemoteGamePlayerData", obj, taskId);
			}
			
		});
	}

	/**
	 * Only JSONObject entries are returned here; map-based results under the same id give null,
	 * and getResultMapValue reads those instead.
	 */
	public String getResultJson(long msg) {
		if (_resultMap.containsKey(msg)) {
			Object res = _resultMap.get(msg);
			if (res != null && res instanceof JSONObject) {
				return ((JSONObject)res).toString();
			}
		}
		return null;
	}

	/**
	 * Nested JSONObject values come back as strings; all other values are returned as stored. A
	 * key that is absent or a non-map entry gives null.
	 */
	public Object getResultMapValue(long msg, String key) {
		if (_resultMap.containsKey(msg)) {
			Object res = _resultMap.get(msg);
			if (res != null && res instanceof HashMap) {
				HashMap<String,Object> data = (HashMap<String,Object>)res;
				if (data.containsKey(key)) {
					Object retVal = data.get(key);
					if (retVal instanceof JSONObject)
						return ((JSONObject)retVal).toString();
					return retVal;
				}
			}
		}
		return null;
	}

	/**
	 * The subscriptions value is cast to String, so a stored value of any other type throws
	 * ClassCastException.
	 */
	public String getResultSubscriptions(long msg) {
		if (_resultMap.containsKey(msg)) {
			Object res = _resultMap.get(msg);
			if (res != null && res instanceof HashMap) {
				HashMap<String,Object> data = (HashMap<String,Object>)res;
				if (data.containsKey("subscriptions")) {
					return (String)(data.get("subscriptions"));
				}
			}
		}
		return null;
	}

	/**
	 * Same as the other server lookups, but announced as onServerExpansions and
	 * onServerExpansionsError.
	 */
	public void getServerExpansions(String expType, boolean download) {
		ExpansionUtils.getServerExpansions(UnityPlayer.currentActivity, expType, download, new ExpansionReceiver() {
			
			@Override
			public void receiveExpansions(PSGNExpansion[] expArray) {
				UpdateKnownServerExpansions(expArray);
				long m = storeResult(expArray);
				UnityPlayer.UnitySendMessage(_callbackObjName, "onServerExpansions", "" + m);
			}
			
			@Override
			public void onProgress(long current, long total) {
				if (total <= 0) {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionDownloaded", "0 " + true);
				} else {
					UnityPlayer.UnitySendMessage(_callbackObjName, "onExpansionProgress", "0 " + current + " " + total);				
				}
			}
			
			@Override
			public void cantReceiveExpansions() {
				UnityPlayer.UnitySendMessage(_callbackObjName, "onServerExpansionsError", "");
			}
		});
	}

	public void getSubscriptions() {
		// Sends a literal key with an empty data map; the results are reported without a taskId.
		PSGN.getData("PSGN_GET_SUBSCRIPTIONS", new HashMap<String,Object>(), new PSGNHandler() {
			
			@Override
			public void onFail(HashMap<String, Object> map) {
				reportResult("onSubscriptionsError", map);
			}
			
			@Override
			public void onComplete(HashMap<String, Object> map) {
				reportResult("onSubscriptions", map);
			}
		});
	}

	public boolean isFacebookConnected() {
		return PSGN.fbConnected();
	}

	public void logProperties() {
		Log.d("Get Properties", PSGN.getProperties().toString());
		
	}

	/**
	 * Paired with onResume; each call lowers the SDK's activity count that onResume raises.
	 */
	public void onPause() {
		PSGN.decrementActivity(UnityPlayer.currentActivity);
	}

	public void onResume() {
		PSGN.incrementActivity(UnityPlayer.currentActivity);
	}

	/**
	 * Returns false only when playerData is not valid JSON; the SDK call itself is not checked.
	 */
	public boolean setGamePlayerData(String playerData) {
		try {
			PSGN.setGamePlayerData(new JSONObject(playerData));
			return true;
		} catch (JSONException e) {
		}
		return false;
	}

	/**
	 * The show flag picks between the show and hide icon actions, which run on the UI thread.
	 */
	public void showIcon(final boolean show) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				PSGN.doAction(show ? PSGNConst.PSGN_SHOW_ICON : PSGNConst.PSGN_HIDE_ICON);	
			}
		});
	}
}
