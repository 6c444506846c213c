package com.quabelia.psgn;

import java.util.HashMap;

/** Part of the PSGN SDK replacement: the answers of the billing service. */
public interface PSGNBillingInterface {
	void onSuccess(HashMap<String, Object> map);

	void onFail(HashMap<String, Object> map);

	void onCancel(HashMap<String, Object> map);

	void onRestore(HashMap<String, Object> map);
}
