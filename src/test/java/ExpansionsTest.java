/*
 * Checks expansion handling against the catalogue expansions.json on the server and the local
 * store in the app's files dir. It covers downloads with their progress and finish events, lookups
 * by id and by name, local listing and deletion, package contents, icon and usages, and the
 * expansions that given packages need updated. Events are read from the Unity log in order, so
 * positions and counts include every earlier event of the same test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quabelia.psgn.expansion.PSGNExpansion;
import com.quabelia.psgn.unityadapter.UnityAdapter;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 15 to 19: expansions from the server's catalogue, downloaded, local, detailed and to update. */
public class ExpansionsTest extends UnityTestBase {
	@Test
	public void serverExpansionsOfATypeAreDownloadedOrFail() throws Exception {
		UnityAdapter adapter = start("1", "key");
		adapter.getServerExpansions("level", true);
		// The first word of each message is the expansion id, 0 here, and the progress runs from
		// 256 to 427 of 427.
		assertEquals(Arrays.asList("0 256 427", "0 427 427"), sent("onExpansionProgress"));
		assertEquals(Arrays.asList("0 true"), sent("onExpansionDownloaded"));
		long id = id("onServerExpansions");
		assertEquals(1, adapter.getReceivedExpansionsCount(id));
		assertTrue(adapter.getReceivedExpansion(id, 0).isAlreadyDownloaded());
		// With no files, the server points at an empty temporary folder, so expansions.json is
		// missing and reading the catalogue fails.
		server();
		adapter.getServerExpansions("level", true);
		assertEquals(1, sent("onServerExpansionsError").size());
	}

	@Test
	public void expansionsAreFetchedAndDownloadedWithProgress() {
		UnityAdapter adapter = start("1", "key");
		// getExpansion returns the local copy, null before any download, while the catalogue's
		// copy reaches Unity as onExpansion.
		assertNull(adapter.getExpansion(20, false));
		PSGNExpansion red = adapter.getReceivedExpansion(id("onExpansion"), 0);
		assertEquals("red", red.getName());
		assertEquals(20, adapter.getExpansion("skin", "red", false).getExpansionID());
		adapter.downloadExpansion(red);
		// subList(2, 4) skips the two progress messages from the download that getExpansion
		// started above.
		assertEquals(Arrays.asList("20 256 307", "20 307 307"), sent("onExpansionProgress").subList(2, 4));
		assertEquals("20 true", sent("onExpansionDownloaded").get(1));
		adapter.downloadExpansionUnpackToDefaultLocation(red);
		assertEquals(2, sent("onExpansion").size());
		adapter.getExpansion("skin", "red", 1, true);
		assertEquals(4, sent("onExpansionDownloaded").size());
	}

	@Test
	public void localExpansionsAreCountedDeletedAndFoundAmongTheLastKnownServerOnes() {
		UnityAdapter adapter = start("1", "key");
		adapter.getServerExpansions("skin", false);
		adapter.getServerExpansions("skin", false);
		// The entry was recorded locally without its package, so it is listed only when packages
		// not yet downloaded are allowed.
		assertEquals(0, adapter.getReceivedExpansionsCount(adapter.getLocalExpansions("skin", true)));
		assertEquals(1, adapter.getReceivedExpansionsCount(adapter.getLocalExpansions("skin", false)));
		assertEquals(20, adapter.findExpansion("20").getExpansionID());
		assertTrue(adapter.deleteExpansion(adapter.getLocalExpansion("skin", "red", 1)));
		// Version -1 asks for the newest, and after the delete none remains.
		assertNull(adapter.getLocalExpansion("skin", "red", -1));
		// findExpansion returns the very object from the last server list, not an equal copy.
		assertSame(adapter.getReceivedExpansion(id("onServerExpansions"), 0), adapter.findExpansion("20"));
	}

	@Test
	public void detailsComeFromThePackageAndTheCatalogue() {
		UnityAdapter adapter = start("1", "key");
		adapter.getServerExpansions("level", true);
		PSGNExpansion forest = adapter.getReceivedExpansion(id("onServerExpansions"), 0);
		assertEquals(3, adapter.getExpansionContentListCount(forest));
		assertEquals("icon.png", adapter.getExpansionContent(forest, 0));
		// An index past the three entries gives null.
		assertNull(adapter.getExpansionContent(forest, 3));
		assertEquals("PNG", new String(adapter.getExpansionIconBytes(forest), 1, 3));
		assertEquals(1, adapter.getExpansionUsagesCount(forest));
		assertEquals("com.example.game", adapter.getExpansionUsage(forest, 0).getPackageName());
	}

	@Test
	public void expansionsToUpdateAreThoseOfThePackagesNotHeldLocally() {
		UnityAdapter adapter = start("1", "key");
		// There is no local copy yet, so expansion 20, used by com.example.other, counts as
		// needing an update.
		adapter.getExpansionsToUpdate(new String[] { "com.example.other" });
		assertEquals(20, adapter.getReceivedExpansion(id("onExpansionsToUpdate"), 0).getExpansionID());
		adapter.getServerExpansions("skin", false);
		adapter.getExpansionsToUpdate(new String[] { "com.example.other" });
		// The local copy recorded above has the catalogue's version, so nothing is older and the
		// list is empty.
		assertEquals(0, adapter.getReceivedExpansionsCount(id("onExpansionsToUpdate")));
	}
}
