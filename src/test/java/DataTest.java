/*
 * Checks data requests, game player data, Facebook and the activity counter through the adapter.
 * The data comes from the server files under stubs/server unless a test points psgn.server at a
 * temporary folder. Each answer is located by the result id in the last message of its event and
 * read back as JSON or as a map value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.unityadapter.UnityAdapter;

import java.util.HashMap;

import org.junit.Test;

/** Jobs 7 to 14: players, data, products, leaderboards, subscriptions, game player data, Facebook, lifecycle. */
public class DataTest extends UnityTestBase {
	@Test
	public void playersAndFriendsComeFromTheServer() {
		UnityAdapter adapter = start("1", "key");
		adapter.getCurrentPlayerData("a");
		adapter.getPlayerData("p2", "b");
		adapter.getFriendsData("c");
		assertTrue(adapter.getResultJson(id("onCurrentPlayerData")).contains("\"Ann\""));
		assertTrue(adapter.getResultJson(id("onPlayerData")).contains("\"Bob\""));
		assertTrue(adapter.getResultJson(id("onFriendsData")).contains("\"p2\""));
	}

	@Test
	public void dataIsReadByKeyAndValuesOrFails() {
		UnityAdapter adapter = start("1", "key");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DATA_PLAYER_ID", "p2");
		// The map's value p2 is appended to the key, so this reads PSGN_PLAYER/p2.json from the
		// server.
		adapter.getData("PSGN_PLAYER", data, "a");
		assertTrue(((String) adapter.getResultMapValue(id("onData"), "HASH_VALUES_PLAYER_DATA")).contains("\"Bob\""));
		// A key with no server file makes the read fail, which reaches Unity as onDataError.
		adapter.getData("PSGN_NOTHING", "b");
		assertEquals(1, sent("onDataError").size());
	}

	@Test
	public void productsAreKeyedByIdAndTheLastWins() throws Exception {
		UnityAdapter adapter = start("1", "key");
		// Writes two entries with the same id to a temporary server folder. The product map keeps
		// only the later one, with price 2.
		server("PSGN_GET_IAP_DETAILS.json", "{'HASH_VALUES_IAP_DETAILS': [{'id': 'gold', 'price': 1}, {'id': 'gold', 'price': 2}]}");
		adapter.getInAppProductsData("t");
		assertEquals("{\"gold\":{\"id\":\"gold\",\"price\":2}}", adapter.getResultJson(id("onInAppProducts")));
	}

	@Test
	public void leaderboardsAndSubscriptionsComeFromTheServer() {
		UnityAdapter adapter = start("1", "key");
		adapter.getLeaderboardsData(3, "t");
		assertTrue(adapter.getResultJson(id("onLeaderboardsData")).contains("\"scores\""));
		adapter.getSubscriptions();
		assertTrue(adapter.getResultSubscriptions(id("onSubscriptions")).contains("\"vip\""));
	}

	@Test
	public void gamePlayerDataKeepsTheLastJsonAndRefusesText() {
		UnityAdapter adapter = start("1", "key");
		assertTrue(adapter.setGamePlayerData("{\"coins\":10}"));
		// Text that is not JSON is refused and leaves the stored data unchanged, as the next
		// assertion shows.
		assertFalse(adapter.setGamePlayerData("coins"));
		assertEquals("{\"coins\":10}", adapter.getGamePlayerData());
		adapter.getRemoteGamePlayerData("t");
		assertTrue(adapter.getResultJson(id("onRemoteGamePlayerData")).contains("250"));
	}

	@Test
	public void facebookIsNotConnectedAndActivitiesAreCounted() {
		UnityAdapter adapter = start("1", "key");
		assertFalse(adapter.isFacebookConnected());
		// Compared with the count before the calls rather than a fixed number, because the counter
		// is static.
		int active = PSGN.getActiveActivities();
		adapter.onResume();
		assertEquals(active + 1, PSGN.getActiveActivities());
		adapter.onPause();
		assertEquals(active, PSGN.getActiveActivities());
	}
}
