/*
 * Wraps a PackageManager so that each query runs inside a lock on the wrapper instance, so threads
 * sharing one wrapper reach the underlying manager one call at a time. Each method passes its
 * arguments straight through and returns the manager's result, or its exception, unchanged.
 */
package com.heyzap.android.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class ThreadSafePackageManager {

	/**
	 * Calls made on this manager directly, outside the wrapper, are not covered by the lock.
	 */
	private PackageManager mPm;

	public ThreadSafePackageManager(PackageManager pm) {
		mPm = pm;
	}

	public Drawable getApplicationIcon(String packageName) throws NameNotFoundException {
		// Every method locks the same object, so a call to any method of one wrapper waits for a
		// call to any other to finish, not just for calls to the same method.
		synchronized (this) {
			return mPm.getApplicationIcon(packageName);
		}
	}

	public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
		synchronized (this) {
			return mPm.getApplicationInfo(packageName, flags);
		}
	}

	public CharSequence getApplicationLabel(ApplicationInfo info) {
		synchronized (this) {
			return mPm.getApplicationLabel(info);
		}
	}

	public List<PackageInfo> getInstalledPackages(int flags) {
		synchronized (this) {
			return mPm.getInstalledPackages(flags);
		}
	}

	public Intent getLaunchIntentForPackage(String packageName) {
		synchronized (this) {
			return mPm.getLaunchIntentForPackage(packageName);
		}
	}

	public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException{
		synchronized (this) {
			return mPm.getPackageInfo(packageName, flags);
		}
	}

	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		synchronized (this) {
			return mPm.queryIntentActivities(intent, flags);
		}
	}

}
