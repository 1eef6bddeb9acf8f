package com.talvovia.util;

/**
 * One mutable flag carried through a walk over the formula tree, such as "inside the selection".
 */
public class BoolProvider {
	/**
	 * The caller shares one instance with a walk, so a change made deep in the walk can be read
	 * afterwards.
	 */
	private boolean enabled;

	public BoolProvider(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void set(boolean enabled) {
		this.enabled = enabled;
	}
}
