/*
 * Checks the adapter's start. init sends onInit and then onUserChanged with the player data and
 * runs the intent's launch action, and DEBUG set to 1 alone turns on test mode. Without a secret
 * key init fails and the launch action waits for an active session. Result ids count up from 1,
 * and -1 marks a missing result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quabelia.psgn.unityadapter.UnityAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1, 2, 6 and 20: the start, the properties, the launch and the results. */
public class StartTest extends UnityTestBase {
	@Test
	public void startReportsThePlayerThenRunsTheLaunchAction() {
		UnityAdapter adapter = start("1", "key", "PSGN_LAUNCH_ACTION", "PSGN_SHOP");
		// Each message holds the result id and then the callback word, empty here, so onInit gets
		// id 1 and onUserChanged id 2.
		assertEquals("[1 ]", sent("onInit").toString());
		assertTrue(((String) adapter.getResultMapValue(1, "HASH_VALUES_PLAYER_DATA")).contains("\"Ann\""));
		assertEquals("[2 ]", sent("onUserChanged").toString());
		assertEquals("PSGN_SHOP", adapter.getResultMapValue(id("onDialogOpened"), "action"));
	}

	@Test
	public void debugOneAloneTurnsTestModeOn() throws Exception {
		UnityAdapter adapter = start("1", "key");
		assertEquals("1", new JSONObject(adapter.getProperties()).get("PROPERTY_TEST_MODE"));
		adapter.logProperties();
		assertEquals(adapter.getProperties(), ShadowLog.getLogsForTag("Get Properties").get(0).msg);
		adapter = start("true", "key");
		// DEBUG set to true does not turn on test mode; only the string 1 does.
		assertFalse(new JSONObject(adapter.getProperties()).has("PROPERTY_TEST_MODE"));
	}

	@Test
	public void withoutASecretKeyTheStartFailsAndTheLaunchActionWaits() {
		// An empty secret key makes init fail at once, before any player data is read.
		UnityAdapter adapter = start("1", "", "PSGN_LAUNCH_SCREEN", "shop", "PSGN_LAUNCH_ACTION", "PSGN_SHOP");
		assertEquals(1, sent("onInitError").size());
		adapter.doLaunchAction(false);
		idle();
		assertTrue(sent("onDialogOpened").isEmpty());
		adapter.doLaunchAction(true);
		idle();
		assertEquals("PSGN_SHOP", adapter.getResultMapValue(id("onDialogOpened"), "action"));
		// The first call returns the launch screen and clears it, so the second call finds null.
		adapter.getAndClearLaunchAction("t");
		assertEquals("shop", adapter.getResultMapValue(id("OnLaunchScreen"), "getLaunchScreen"));
		adapter.getAndClearLaunchAction("t");
		assertNull(adapter.getResultMapValue(id("OnLaunchScreen"), "getLaunchScreen"));
	}

	@Test
	public void resultIdsGrowFromOneANullOneIsMinusOneAndClearedOnesAreGone() throws Exception {
		UnityAdapter adapter = start("0", "key");
		adapter.getCurrentPlayerData("t");
		// Ids 1 and 2 went to onInit and onUserChanged, so this request gets 3.
		assertEquals("3 t", sent("onCurrentPlayerData").get(0));
		adapter.clearResult(3);
		assertNull(adapter.getResultJson(3));
		// An empty player file gives an empty answer, which is reported with id -1.
		server("PSGN_PLAYER.json", "{}");
		adapter.getCurrentPlayerData("u");
		assertEquals("-1 u", sent("onCurrentPlayerData").get(1));
	}
}
