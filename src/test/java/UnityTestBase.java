import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.quabelia.psgn.unityadapter.UnityAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the adapter as a game does and reads what it sends to Unity. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void useTheSampleServer() {
		System.clearProperty("psgn.server");
	}

	/** The game's activity with this meta-data and launch extras (name, value, ...), then the adapter. */
	protected static UnityAdapter start(String debug, String secretKey, String... extras) {
		Bundle meta = new Bundle();
		meta.putString("com.quabelia.psgn.DEBUG", debug);
		meta.putString("com.quabelia.psgn.SECRET_KEY", secretKey);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		UnityHost.startActivity(meta, intent);
		UnityAdapter adapter = new UnityAdapter("Game");
		idle();
		return adapter;
	}

	/** Points the game server at a new folder that holds these files (name, content, ...). */
	protected void server(String... files) throws IOException {
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(folder.getRoot(), files[i]).toPath(), files[i + 1].getBytes());
		System.setProperty("psgn.server", folder.getRoot().getPath());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages that Unity's object was sent for this event, in order. */
	protected static List<String> sent(String event) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith("Game." + event + "("))
				messages.add(item.msg.substring(event.length() + 6, item.msg.length() - 1));
		return messages;
	}

	/** The result id of the last message for this event. */
	protected static long id(String event) {
		List<String> messages = sent(event);
		return Long.parseLong(messages.get(messages.size() - 1).split(" ")[0]);
	}
}
