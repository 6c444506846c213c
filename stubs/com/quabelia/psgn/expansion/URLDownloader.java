package com.quabelia.psgn.expansion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Part of the PSGN SDK replacement: fetches a file through java.net.URL with progress. */
public class URLDownloader {
	public interface Listener {
		void onProgress(long progress, long max);

		void onDownloadComplete(boolean success);
	}

	/** Reports the bytes read so far against the total that the server gives. */
	static void download(URL url, File file, Listener listener) throws IOException {
		URLConnection connection = url.openConnection();
		long total = connection.getContentLengthLong();
		long done = 0;
		byte[] buffer = new byte[256];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				done += n;
				listener.onProgress(done, total);
			}
		}
	}
}
