package com.quabelia.psgn.expansion;

/** Part of the PSGN SDK replacement: the package name of a game that uses an expansion. */
public class Usage {
	private final String _packageName;

	Usage(String packageName) {
		_packageName = packageName;
	}

	public String getPackageName() {
		return _packageName;
	}
}
