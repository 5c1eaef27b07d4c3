package com.nordanix.realfishing2;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
