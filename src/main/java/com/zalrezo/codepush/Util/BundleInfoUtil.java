/*
 * Keeps string settings in one private SharedPreferences file behind a single lazily built
 * instance shared by the whole process. getInstance creates it once from the application context.
 * saveKey writes through one shared editor and commits synchronously, so a later loadKey returns
 * the new value. A key never saved reads back as an empty string.
 */
package com.zalrezo.codepush.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class BundleInfoUtil {
	public final String SettingFile = "KPBundleInfo";
	protected SharedPreferences mSettings;
	protected SharedPreferences.Editor mEditor;
	private Context mContext;
	private static BundleInfoUtil mInstance = null;
	/**
	 * These are base names. CodePushUtil appends "_now", "_use" or a version string to them to
	 * form the stored keys, so each base name stands for a family of entries.
	 */
	public static String BUNDLE_VERSION_KEY = "bundlle_version";
	public static String BUNDLE_PATH_KEY = "bundlle_path";
	public static String BUNDLE_MD5_KEY = "bundlle_md5";
	public static String BUNDLE_DOWNLAOD_URL_KEY = "bundlle_download_url";
	public static String BUNDLE_VERSION_LIST_KEY = "bundle_version_list";

	public static BundleInfoUtil getInstance(Context cxt) {
		if (mInstance == null) {
			synchronized (BundleInfoUtil.class) {
				if (mInstance == null) {
					mInstance = new BundleInfoUtil(cxt.getApplicationContext());
				}
			}
		}
		return mInstance;
	}

	private BundleInfoUtil(Context c) {
		this.mContext = c;
		mSettings = mContext.getSharedPreferences(SettingFile, Context.MODE_PRIVATE);
		mEditor = mSettings.edit();
	}

	public boolean contains(String key) {
		return mSettings.contains(key);
	}

	public String loadKey(String key) {
		return mSettings.getString(key, "");
	}

	public void saveKey(String key, String value) {
		mEditor.putString(key, value);
		mEditor.commit();
	}
}
