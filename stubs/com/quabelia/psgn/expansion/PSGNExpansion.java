package com.quabelia.psgn.expansion;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quabelia.psgn.PSGN;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the PSGN SDK replacement: one entry of the expansion catalogue. Its local folder,
 * files/expansions/<id>, holds the entry and, once downloaded, the unpacked package in content/.
 */
public class PSGNExpansion {
	final JSONObject _entry;
	final File _dir;
	private final Resources _resources;

	PSGNExpansion(Context ctx, JSONObject entry) {
		_entry = entry;
		_dir = new File(ctx.getFilesDir(), "expansions/" + getExpansionID());
		_resources = ctx.getResources();
	}

	public int getExpansionID() {
		return _entry.optInt("id");
	}

	public String getType() {
		return _entry.optString("type");
	}

	public String getName() {
		return _entry.optString("name");
	}

	public int getVersion() {
		return _entry.optInt("version");
	}

	/** The unpacked files' names, or null before download. */
	public String[] getContentList() {
		String[] names = new File(_dir, "content").list();
		if (names != null)
			Arrays.sort(names);
		return names;
	}

	public Drawable getIcon() {
		Bitmap icon = BitmapFactory.decodeFile(new File(_dir, "content/" + _entry.optString("icon")).getPath());
		return icon == null ? null : new BitmapDrawable(_resources, icon);
	}

	public Usage[] getUsages() {
		JSONArray packages = _entry.optJSONArray("usages");
		Usage[] usages = new Usage[packages == null ? 0 : packages.length()];
		for (int i = 0; i < usages.length; ++i)
			usages[i] = new Usage(packages.optString(i));
		return usages;
	}

	public boolean isAlreadyDownloaded() {
		return new File(_dir, "content").isDirectory();
	}

	/** Records the entry locally, fetches the package from the game server and unpacks it. */
	public void download(URLDownloader.Listener listener) {
		boolean success = false;
		try {
			record();
			File zip = new File(_dir, "package.zip");
			URLDownloader.download(PSGN.server(_entry.optString("url")), zip, listener);
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
				for (ZipEntry e; (e = in.getNextEntry()) != null;) {
					File file = new File(_dir, "content/" + e.getName());
					file.getParentFile().mkdirs();
					if (!e.isDirectory())
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			success = zip.delete();
		} catch (IOException e) {
		}
		listener.onDownloadComplete(success);
	}

	void record() throws IOException {
		_dir.mkdirs();
		Files.write(new File(_dir, "expansion.json").toPath(), _entry.toString().getBytes(StandardCharsets.UTF_8));
	}
}
