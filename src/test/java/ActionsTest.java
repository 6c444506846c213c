/*
 * Checks the adapter's actions. A chained action opens only after the first dialog is dismissed,
 * the icon view is added to and removed from the activity's content, purchases fail until billing
 * is set to paid, and the licence check is refused. Each test starts a fresh adapter and reads
 * back the events it sent to Unity.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.unityadapter.UnityAdapter;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 4 and 5: actions, billing and the licence. */
public class ActionsTest extends UnityTestBase {
	@Test
	public void aChainedActionRunsOnlyAfterTheScreenCloses() {
		UnityAdapter adapter = start("1", "key");
		adapter.doAction("PSGN_SETTINGS", new HashMap<String, Object>(), "PSGN_PROFILE");
		// Runs the posted dialog work, so the show listener sends onDialogOpened.
		idle();
		assertEquals("PSGN_SETTINGS", adapter.getResultMapValue(id("onDialogOpened"), "action"));
		// Dismissing first sends the close event for PSGN_SETTINGS and only then starts the
		// chained PSGN_PROFILE.
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertEquals("PSGN_SETTINGS", adapter.getResultMapValue(id("onDialogClosed"), "action"));
		assertEquals("PSGN_PROFILE", adapter.getResultMapValue(id("onDialogOpened"), "action"));
	}

	@Test
	public void theIconIsShownAtTheStartThenHiddenAndShown() {
		UnityAdapter adapter = start("1", "key");
		ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		adapter.showIcon(false);
		assertEquals(0, content.getChildCount());
		adapter.showIcon(true);
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void aPurchaseIsUnpaidUnlessTheTestPays() {
		UnityAdapter adapter = start("1", "key");
		HashMap<String, Object> gold = new HashMap<String, Object>();
		gold.put("id", "gold");
		adapter.doAction("PSGN_PURCHASE", gold);
		assertEquals("gold", adapter.getResultMapValue(id("onBillingError"), "id"));
		assertTrue(sent("onBillingSuccess").isEmpty());
		PSGN.setBillingPaid(true);
		// The paid flag is static, so finally sets it back to unpaid even if the call throws,
		// keeping later tests unaffected.
		try {
			adapter.doAction("PSGN_PURCHASE", gold);
		} finally {
			PSGN.setBillingPaid(false);
		}
		assertEquals("gold", adapter.getResultMapValue(id("onBillingSuccess"), "id"));
		adapter.doAction("PSGN_RESTORE");
		// The restore answer always carries an empty JSON array of purchases.
		assertEquals("[]", adapter.getResultMapValue(id("onBillingRestore"), "purchases").toString());
	}

	@Test
	public void theLicenceIsRefused() {
		start("1", "key").checkLicense("t");
		// The error message ends with the callback word passed to checkLicense.
		assertTrue(sent("onLicenseError").get(0).endsWith(" t"));
		assertTrue(sent("onLicensePass").isEmpty());
	}
}
