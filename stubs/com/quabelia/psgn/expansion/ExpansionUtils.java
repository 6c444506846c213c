/*
 * Serves expansions from two sources: the catalogue in expansions.json on the game server, and the
 * local store, which holds one folder per expansion under files/expansions, each with its
 * expansion.json. A lookup picks the matching expansion with the highest version. Downloads go
 * through fetch, which forwards each progress step and then either reports a total of zero or
 * calls cantReceiveExpansions. A failed catalogue read ends the request with
 * cantReceiveExpansions, and unreadable local folders are skipped.
 */
package com.quabelia.psgn.expansion;

import android.content.Context;

import com.quabelia.psgn.PSGN;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the PSGN SDK replacement: the expansion catalogue, expansions.json on the game server,
 * and the local store under the app's files dir.
 */
public class ExpansionUtils {
	/** For the form that has no receiver. */
	private static final ExpansionReceiver NOBODY = new ExpansionReceiver() {
		@Override
		public void receiveExpansions(PSGNExpansion[] expArray) {
		}

		@Override
		public void onProgress(long current, long total) {
		}

		@Override
		public void cantReceiveExpansions() {
		}
	};

	public static void getServerExpansions(Context ctx, String type, boolean download, ExpansionReceiver receiver) {
		List<PSGNExpansion> found = new ArrayList<PSGNExpansion>();
		try {
			for (PSGNExpansion exp : catalogue(ctx)) {
				if (exp.getType().equals(type)) {
					exp.record();
					found.add(exp);
				}
			}
		} catch (IOException | JSONException e) {
			receiver.cantReceiveExpansions();
			return;
		}
		for (PSGNExpansion exp : found)
			if (download && !fetch(exp, receiver))
				return;
		receiver.receiveExpansions(found.toArray(new PSGNExpansion[0]));
	}

	public static PSGNExpansion getExpansion(Context ctx, final int id, boolean alwaysDownload, ExpansionReceiver receiver) {
		return getExpansion(ctx, exp -> exp.getExpansionID() == id, false, alwaysDownload, receiver);
	}

	/** Version -1 stands for the newest. */
	public static PSGNExpansion getExpansion(Context ctx, String type, String name, int version, boolean reload, boolean alwaysDownload, ExpansionReceiver receiver) {
		return getExpansion(ctx, named(type, name, version), reload, alwaysDownload, receiver);
	}

	public static PSGNExpansion getExpansion(Context ctx, String type, String name, boolean alwaysDownload) {
		return getExpansion(ctx, named(type, name, -1), false, alwaysDownload, NOBODY);
	}

	/**
	 * Takes the local expansion unless asked to reload, else the catalogue's; downloads it when its
	 * package is missing or when always asked. Returns the local one.
	 */
	private static PSGNExpansion getExpansion(Context ctx, Predicate<PSGNExpansion> match, boolean reload, boolean alwaysDownload, ExpansionReceiver receiver) {
		PSGNExpansion local = newest(local(ctx), match);
		PSGNExpansion exp = local;
		if (reload || local == null) {
			try {
				exp = newest(catalogue(ctx), match);
			} catch (IOException | JSONException e) {
				exp = null;
			}
		}
		if (exp == null)
			receiver.cantReceiveExpansions();
		else if ((exp.isAlreadyDownloaded() && !alwaysDownload) || fetch(exp, receiver))
			receiver.receiveExpansions(new PSGNExpansion[] { exp });
		return local;
	}

	public static PSGNExpansion getLocalExpansion(Context ctx, String type, String name, int version) {
		return newest(local(ctx), named(type, name, version));
	}

	public static PSGNExpansion[] getLocalExpansions(Context ctx, String type, boolean onlyPackagesDownloaded) {
		List<PSGNExpansion> found = new ArrayList<PSGNExpansion>();
		for (PSGNExpansion exp : local(ctx))
			if (exp.getType().equals(type) && (exp.isAlreadyDownloaded() || !onlyPackagesDownloaded))
				found.add(exp);
		return found.toArray(new PSGNExpansion[0]);
	}

	/** The catalogue's expansions used by any of the packages whose local copy is missing or older. */
	public static void getExpansionsToUpdate(Context ctx, String[] packages, ExpansionReceiver receiver) {
		List<PSGNExpansion> found = new ArrayList<PSGNExpansion>();
		List<PSGNExpansion> locals = local(ctx);
		List<String> wanted = Arrays.asList(packages);
		try {
			for (PSGNExpansion exp : catalogue(ctx)) {
				PSGNExpansion local = newest(locals, named(exp.getType(), exp.getName(), -1));
				for (Usage usage : exp.getUsages()) {
					if (wanted.contains(usage.getPackageName())
							&& (local == null || local.getVersion() < exp.getVersion())) {
						found.add(exp);
						break;
					}
				}
			}
		} catch (IOException | JSONException e) {
			receiver.cantReceiveExpansions();
			return;
		}
		receiver.receiveExpansions(found.toArray(new PSGNExpansion[0]));
	}

	/** Removes the local folder; true when it is gone. */
	public static boolean deleteExpansion(PSGNExpansion exp) {
		delete(exp._dir);
		return !exp._dir.exists();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; ++i)
			delete(children[i]);
		file.delete();
	}

	/** Downloads with progress; a total of zero then tells the receiver that it has finished. */
	private static boolean fetch(PSGNExpansion exp, final ExpansionReceiver receiver) {
		final boolean[] success = { false };
		exp.download(new URLDownloader.Listener() {
			@Override
			public void onProgress(long progress, long max) {
				receiver.onProgress(progress, max);
			}

			@Override
			public void onDownloadComplete(boolean ok) {
				success[0] = ok;
			}
		});
		if (success[0])
			receiver.onProgress(0, 0);
		else
			receiver.cantReceiveExpansions();
		return success[0];
	}

	private static Predicate<PSGNExpansion> named(String type, String name, int version) {
		return exp -> exp.getType().equals(type) && exp.getName().equals(name) && (version == -1 || exp.getVersion() == version);
	}

	private static PSGNExpansion newest(List<PSGNExpansion> exps, Predicate<PSGNExpansion> match) {
		PSGNExpansion found = null;
		for (PSGNExpansion exp : exps)
			if (match.test(exp) && (found == null || exp.getVersion() > found.getVersion()))
				found = exp;
		return found;
	}

	private static List<PSGNExpansion> catalogue(Context ctx) throws IOException, JSONException {
		JSONArray entries = PSGN.readServer("expansions.json").getJSONArray("expansions");
		List<PSGNExpansion> exps = new ArrayList<PSGNExpansion>();
		for (int i = 0; i < entries.length(); ++i)
			exps.add(new PSGNExpansion(ctx, entries.getJSONObject(i)));
		return exps;
	}

	/** The local store; a folder whose entry cannot be read is left out. */
	private static List<PSGNExpansion> local(Context ctx) {
		List<PSGNExpansion> exps = new ArrayList<PSGNExpansion>();
		File[] dirs = new File(ctx.getFilesDir(), "expansions").listFiles();
		for (int i = 0; dirs != null && i < dirs.length; ++i) {
			try {
				byte[] entry = Files.readAllBytes(new File(dirs[i], "expansion.json").toPath());
				exps.add(new PSGNExpansion(ctx, new JSONObject(new String(entry, StandardCharsets.UTF_8))));
			} catch (IOException | JSONException e) {
			}
		}
		return exps;
	}
}
