/*
 * Replays a script of calls against a UnityAdapter inside Robolectric: main stores the script path
 * in the system property script and has JUnit run the test method run, which reads the file one
 * line at a time. The words meta and extra build up the manifest meta-data and the launch intent,
 * new starts the activity and creates the adapter, and dismiss closes the newest dialog. Any other
 * line calls a method by name and parameter count, either on the adapter or on an earlier result.
 * Each result is kept and printed under its line number as $n, later lines can pass it on as $n,
 * and the main looper is drained after every line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.quabelia.psgn.unityadapter.UnityAdapter;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part: plays what Unity does with the adapter, under Robolectric as the Android host,
 * on a script file of one call a line (the README tells the lines). Run it with
 * mvn -B -q test-compile exec:exec -Dscript=example/script.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	public static void main(String[] args) {
		// args[0] is required: JUnit builds the test class itself and passes it no arguments, so
		// run reads the script path back from this property.
		System.setProperty("script", args[0]);
		JUnitCore.main(UnityHost.class.getName());
	}

	/** Builds the game's activity, with the manifest meta-data on its package, and hands it to Unity. */
	public static Activity startActivity(Bundle meta, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Puts the meta-data on the package's own application info, where a meta-data lookup by
		// package name finds it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		// setup drives the activity through create, start and resume, and the result is kept in
		// UnityPlayer.currentActivity for later code to use.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		return UnityPlayer.currentActivity;
	}

	@Test
	public void run() throws Exception {
		// Sends Robolectric's log output to standard output, so logged SDK and Unity messages
		// print next to the results.
		ShadowLog.stream = System.out;
		Bundle meta = new Bundle();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Keyed by the 1-based script line that produced each result, the same number that $n
		// refers to.
		HashMap<Integer, Object> results = new HashMap<Integer, Object>();
		UnityAdapter adapter = null;
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")));
		for (int n = 1; n <= lines.size(); ++n) {
			// Split on runs of spaces, so no argument can contain a space; a blank line gives a
			// single empty word and is skipped.
			String[] words = lines.get(n - 1).trim().split(" +");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			} else if (words[0].equals("meta")) {
				// Every key gets the com.quabelia.psgn. prefix, and a missing value is stored as
				// an empty string: "meta SECRET_KEY abc" stores com.quabelia.psgn.SECRET_KEY =
				// abc.
				meta.putString("com.quabelia.psgn." + words[1], words.length > 2 ? words[2] : "");
			} else if (words[0].equals("extra")) {
				intent.putExtra(words[1], words[2]);
			} else if (words[0].equals("new")) {
				// The bundle and intent built so far are used here, so meta and extra lines must
				// come before new; a later new reuses the same accumulated bundle and intent.
				startActivity(meta, intent);
				adapter = new UnityAdapter(words[1]);
			} else if (words[0].equals("dismiss")) {
				// Closes the dialog shown most recently, which fires its dismiss listener.
				ShadowDialog.getLatestDialog().dismiss();
			} else {
				String[] call = words[0].split("\\.");
				Object target = call.length > 1 ? results.get(Integer.parseInt(call[0].substring(1))) : adapter;
				// The loop does not stop at the first match: every public method with this name
				// and as many parameters as argument words is invoked, and the last result stays
				// under n.
				for (Method method : target.getClass().getMethods()) {
					if (method.getName().equals(call[call.length - 1]) && method.getParameterCount() == words.length - 1) {
						Object[] args = new Object[words.length - 1];
						for (int i = 0; i < args.length; ++i)
							args[i] = argument(method.getParameterTypes()[i], words[i + 1], results);
						Object result = method.invoke(target, args);
						results.put(n, result);
						// A byte[] prints as its length and its bytes 1 to 3 read as text, which
						// needs at least four bytes; any other result prints through its toString.
						System.out.println("$" + n + " = " + (result instanceof byte[] ? "byte[" + ((byte[]) result).length + "] " + new String((byte[]) result, 1, 3) : result));
					}
				}
			}
			// Drains the main looper after every line, so work posted to the main thread runs
			// before the next line.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * A $n word always gives the stored result of line n, whatever the parameter type. int, long
	 * and boolean are parsed, String[] is split on commas, HashMap is read from JSON object text,
	 * and any other type gets the word unchanged.
	 */
	private static Object argument(Class<?> type, String word, HashMap<Integer, Object> results) throws Exception {
		if (word.startsWith("$"))
			return results.get(Integer.parseInt(word.substring(1)));
		if (type == int.class)
			return Integer.parseInt(word);
		if (type == long.class)
			return Long.parseLong(word);
		// Any word other than true, in any letter case, gives false.
		if (type == boolean.class)
			return Boolean.parseBoolean(word);
		if (type == String[].class)
			return word.split(",");
		// The JSON must not contain spaces, because words are split on them. For example,
		// {"id":"gold"} gives a map from id to gold; nested values stay JSONObject or JSONArray.
		if (type == HashMap.class) {
			JSONObject obj = new JSONObject(word);
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String key = it.next();
				map.put(key, obj.get(key));
			}
			return map;
		}
		return word;
	}
}
