/*
 * Records downloaded bundle versions in the BundleInfoUtil store under three key families. The
 * "_now" suffix holds the latest saved bundle, "_use" holds the copy made by refreshUseBundleInfo,
 * and the version string itself marks each cached version; an "&"-joined list names the cached
 * versions. saveBundleInfoByVersion registers a version, and saveNowBundleInfo sets the "_now"
 * entries. clearReactBundleCache walks that list and deletes each folder whose version is not the
 * "_now" one.
 */
package com.zalrezo.codepush.Util;

import android.content.Context;
import android.text.TextUtils;

import com.zalrezo.codepush.BundleInfo;

import java.io.File;
import java.util.Arrays;

public class CodePushUtil {
    public static boolean isUpgrading = false;

    /**
     * Deletes the folder, with all it holds, of each cached bundle whose version differs from the
     * current "_now" version. Any exception ends the whole loop and is only printed.
     */
    public static void clearReactBundleCache(Context context) {
        try {
            String nowVersion = getBundleFileVersion(context);
            // An empty stored list splits into one empty string, so the loop looks up version ""
            // and gets an empty path.
            String[] list = getVersionCacheList(context);
            for (int i = 0; i < list.length; i++) {
                BundleInfo info = getBundleInfoByVersion(context, list[i]);
                File file = new File(info.getPath());
                if (file != null && file.exists() && !info.getVersion().equals(nowVersion)) {
                    deleteFile(file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first, since a directory must be empty before File.delete can remove it.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteFile(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteFile(files[i]);
        }
        file.delete();
    }

    public static String[] getVersionCacheList(Context context) {
        // String.split drops trailing empty pieces, but an empty stored value still gives a
        // one-element array holding "".
        return BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_VERSION_LIST_KEY).split("&");
    }

    public static String getBundlePath(Context context) {
        return BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_PATH_KEY + "_now");
    }

    public static String getBundleMd5(Context context) {
        return BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_MD5_KEY + "_now");
    }

    public static String getBundleDownLoadUrl(Context context) {
        return BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_DOWNLAOD_URL_KEY + "_now");
    }

    public static String getBundleFileVersion(Context context) {
        String s = BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_VERSION_KEY + "_now");
        // The "_now" version falls back to "1.0", while the "_use" version below falls back to
        // "1.0.0".
        if (TextUtils.isEmpty(s)) s = "1.0";
        return s;
    }

    public static String getUserBundlePath(Context context) {
        return BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_PATH_KEY + "_use");
    }

    public static String getUserBundleMd5(Context context) {
        return BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_MD5_KEY + "_use");
    }

    public static String getUserBundleDownLoadUrl(Context context) {
        return BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_DOWNLAOD_URL_KEY + "_use");
    }

    public static String getUserBundleFileVersion(Context context) {
        String s = BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_VERSION_KEY + "_use");
        if (TextUtils.isEmpty(s)) s = "1.0.0";
        return s;
    }

    public static void refreshUseBundleInfo(Context context) {
        // Copies each "_now" value into its "_use" key. The version goes through
        // getBundleFileVersion, so an unset "_now" version becomes "1.0" under "_use", while the
        // other fields copy over as "".
        BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_PATH_KEY + "_use", getBundlePath(context));
        BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_MD5_KEY + "_use", getBundleMd5(context));
        BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_DOWNLAOD_URL_KEY + "_use", getBundleDownLoadUrl(context));
        BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_VERSION_KEY + "_use", getBundleFileVersion(context));
    }

    public static void saveNowBundleInfo(Context context, String bundleVersion, String bundlePath, String bundleMd5, String bundleDownLoadUrl) {
        try {
            // Each saveKey commits on its own, so an exception partway through leaves some "_now"
            // keys updated and others not. The exception is only printed.
            BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_VERSION_KEY + "_now", bundleVersion);
            BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_PATH_KEY + "_now", bundlePath);
            BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_DOWNLAOD_URL_KEY + "_now", bundleDownLoadUrl);
            BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_MD5_KEY + "_now", bundleMd5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBundleInfoByVersion(Context context, String bundleVersion, String localPath, String bundleMd5, String bundleDownLoadUrl) {
        // Keys are the base name plus the version, so for version "2.1" the path is stored under
        // BUNDLE_PATH_KEY + "2.1".
        BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_VERSION_KEY + bundleVersion, bundleVersion);
        BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_MD5_KEY + bundleVersion, bundleMd5);
        BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_DOWNLAOD_URL_KEY + bundleVersion, bundleDownLoadUrl);
        BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_PATH_KEY + bundleVersion, localPath);
        // Adds the version to the list only once. With "1.1&1.2", adding "1.2" leaves the list
        // unchanged and adding "1.3" gives "1.1&1.2&1.3". An empty list becomes just "1.3".
        String list = BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_VERSION_LIST_KEY);
        if (TextUtils.isEmpty(list)) {
            list = "";
            list += bundleVersion;
        } else if (!Arrays.asList(list.split("&")).contains(bundleVersion)) {
            list += "&" + bundleVersion;
        }
        BundleInfoUtil.getInstance(context).saveKey(BundleInfoUtil.BUNDLE_VERSION_LIST_KEY, list);
    }

    public static BundleInfo getBundleInfoByVersion(Context context, String bundleVersion) {
        BundleInfo info = null;
        try {
            info = new BundleInfo();
            // Missing keys read as "", so an unregistered version gives a BundleInfo of empty
            // strings; null comes back only when an exception is caught.
            info.setVersion(BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_VERSION_KEY + bundleVersion));
            info.setDownLoadUrl(BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_DOWNLAOD_URL_KEY + bundleVersion));
            info.setMd5(BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_MD5_KEY + bundleVersion));
            info.setPath(BundleInfoUtil.getInstance(context).loadKey(BundleInfoUtil.BUNDLE_PATH_KEY + bundleVersion));
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
