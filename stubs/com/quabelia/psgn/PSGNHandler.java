package com.quabelia.psgn;

import java.util.HashMap;

/** Part of the PSGN SDK replacement: the answer to one SDK request. */
public interface PSGNHandler {
	void onComplete(HashMap<String, Object> map);

	void onFail(HashMap<String, Object> map);
}
