package com.quabelia.psgn.expansion;

/** Part of the PSGN SDK replacement: hears what an expansion request found. */
public interface ExpansionReceiver {
	void receiveExpansions(PSGNExpansion[] expArray);

	/** A total of zero means the download has finished. */
	void onProgress(long current, long total);

	void cantReceiveExpansions();
}
