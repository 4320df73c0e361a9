/*
 * Runs CodePush end to end against UpdateServer, through the native updateBundle and
 * justUpdateBundle with the recorder callback and through the KPCodePush module that JavaScript
 * calls. install serves a version and completes one successful update, so later tests can layer
 * versions and check the files under versionDir and the records in CodePushUtil. Outcomes compare
 * as strings such as "success 2.0" or "fail 2". Fail code 2 is expected when the URL, the server's
 * answer or the download fails, and fail code 0 when an update is already running. A restart shows
 * as a finishing activity and its own intent started again.
 */
package com.zalrezo.codepush;

import android.app.Dialog;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.zalrezo.codepush.CodePush.CodePushNativeModule;
import com.zalrezo.codepush.Util.CodePushUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CodePushTest extends TestBase
{
	/**
	 * Collects what each module call passes to JavaScript (the first Callback argument or the
	 * resolved value) in call order.
	 */
	private final List<Object> jsResults = new ArrayList<>();

	private CodePush codePush()
	{
		CodePush codePush = new CodePush(activity);
		codePush.setLocalUPcallBack(recorder);
		return codePush;
	}

	private CodePushNativeModule module(CodePush codePush)
	{
		// The package is expected to give exactly one module, so index 0 is KPCodePush.
		return (CodePushNativeModule) codePush.getReactPackage().createNativeModules(new ReactApplicationContext(activity)).get(0);
	}

	private void install(String version, String... namesAndTexts) throws Exception
	{
		serve(version, namesAndTexts);
		updateSucceeds(version);
	}

	/** The callback sees the new version already saved. */
	private void updateSucceeds(String version) throws Exception
	{
		// Cleared first, so the assertion sees only this update's result, and a second callback
		// would make the list differ.
		results.clear();
		codePush().updateBundle();
		await(() -> !results.isEmpty());
		assertEquals(Arrays.asList("success " + version), results);
	}

	private void assertRestarted()
	{
		assertTrue(activity.isFinishing());
		// The restart must use the very same intent, compared by equals.
		assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void updateBundleInstallsANewerBundleOnceAndSavesIt() throws Exception
	{
		install("2.0", "index.android.bundle", "bundle 2.0");
		File dir = versionDir("2.0");
		assertEquals("bundle 2.0", read(new File(dir, "index.android.bundle")));
		assertTrue(new File(dir, Constants.KP_RN_RES_NAME).isFile());
		assertEquals("2.0", CodePushUtil.getBundleFileVersion(activity));
		assertEquals(dir.getAbsolutePath(), CodePushUtil.getBundlePath(activity));
		// The current record and the per-version record for 2.0 are expected to carry the same
		// md5.
		assertEquals(CodePushUtil.getBundleMd5(activity), CodePushUtil.getBundleInfoByVersion(activity, "2.0").getMd5());
		assertArrayEquals(new String[] { "2.0" }, CodePushUtil.getVersionCacheList(activity));

		// same version and md5: success with no download
		new File(dir, Constants.KP_RN_RES_NAME).delete();
		// Deleting the kept zip shows that a second update with the same version and md5 downloads
		// nothing, because a download would have written the zip again.
		updateSucceeds("2.0");
		assertFalse(new File(dir, Constants.KP_RN_RES_NAME).exists());
	}

	@Test
	public void updateBundleCarriesTheInUseBundlesSubFoldersOver() throws Exception
	{
		// Names and texts alternate; a name ending in / with empty text adds a folder entry.
		install("2.0", "index.android.bundle", "bundle 2.0", "drawable-mdpi/", "", "drawable-mdpi/logo.png", "logo");
		// Marks 2.0 as the bundle in use, so installing 3.0 is expected to carry its drawable-mdpi
		// folder across while index.android.bundle comes from the new zip.
		CodePushUtil.refreshUseBundleInfo(activity);
		install("3.0", "index.android.bundle", "bundle 3.0");
		assertEquals("bundle 3.0", read(new File(versionDir("3.0"), "index.android.bundle")));
		assertEquals("logo", read(new File(versionDir("3.0"), "drawable-mdpi/logo.png")));
	}

	@Test
	public void clearReactBundleCacheDeletesAllButTheCurrentVersion() throws Exception
	{
		install("2.0", "index.android.bundle", "bundle 2.0", "drawable-mdpi/", "", "drawable-mdpi/logo.png", "logo");
		install("3.0", "index.android.bundle", "bundle 3.0", "drawable-mdpi/", "", "drawable-mdpi/logo.png", "logo");
		// Both installs leave version folders, and only 3.0, the current one, should remain.
		CodePushUtil.clearReactBundleCache(activity);
		assertFalse(versionDir("2.0").exists());
		assertEquals("logo", read(new File(versionDir("3.0"), "drawable-mdpi/logo.png")));
	}

	@Test
	public void updateBundleFailsWithTwoWithoutUrlAnAnswerOrTheBundle() throws Exception
	{
		CodePush codePush = codePush();
		// Nothing has been served in this test, so no URL is saved and this first update fails.
		codePush.updateBundle();
		await(() -> results.size() == 1);

		serve("2.0", "index.android.bundle", "bundle 2.0");
		// Constants.keys is a shared static array, so its contents are swapped in place and
		// restored in finally; otherwise later tests would sign with the wrong keys.
		String[] keys = Constants.keys.clone();
		// With every key wrong, the server's sign check fails and it answers code 0, which must
		// leave no version folder.
		Arrays.fill(Constants.keys, "wrong");
		try
		{
			codePush.updateBundle();
			await(() -> results.size() == 2);
		}
		finally
		{
			System.arraycopy(keys, 0, Constants.keys, 0, keys.length);
		}
		assertFalse(versionDir("2.0").exists());

		// the download fails: a file stands where the version's folder goes
		versionDir("2.0").getParentFile().mkdirs();
		versionDir("2.0").createNewFile();
		codePush.updateBundle();
		await(() -> results.size() == 3);
		// All three causes report the same code, 2.
		assertEquals(Arrays.asList("fail 2", "fail 2", "fail 2"), results);
		// isUpgrading must drop even after a failure, or no later update could start.
		assertFalse(CodePushUtil.isUpgrading);
	}

	@Test
	public void updateBundleFailsWithZeroWhileOneRuns() throws Exception
	{
		serve("2.0", "index.android.bundle", "bundle 2.0");
		CodePush codePush = codePush();
		codePush.updateBundle();
		// The second call arrives while the first is still running, so it is expected to fail at
		// once with 0, before the first succeeds.
		codePush.updateBundle();
		await(() -> results.size() == 2);
		// The extra sleep and idle give any late extra callback time to arrive, and the equals
		// check would then catch it.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("fail 0", "success 2.0"), results);
	}

	@Test
	public void justUpdateBundleShowsProgressThenRestartsTheActivity() throws Exception
	{
		CodePush codePush = codePush();
		// With no URL saved, the update fails with 2, yet the dialog still shows and the activity
		// is still expected to restart.
		codePush.justUpdateBundle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		await(() -> results.size() == 1);
		assertFalse(dialog.isShowing());
		assertRestarted();

		serve("2.0", "index.android.bundle", "bundle 2.0");
		codePush.justUpdateBundle();
		// This call fails with 0, and the dialog stays up until the first call finishes.
		codePush.justUpdateBundle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		await(() -> results.size() == 3);
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertRestarted();
		assertEquals(Arrays.asList("fail 2", "fail 0", "success 2.0"), results);
	}

	@Test
	public void reactPackageGivesOneModuleNamedKPCodePush()
	{
		ReactPackage reactPackage = codePush().getReactPackage();
		List<NativeModule> modules = reactPackage.createNativeModules(new ReactApplicationContext(activity));
		assertEquals(1, modules.size());
		assertEquals("KPCodePush", modules.get(0).getName());
		// The package contributes only the native module: no JS modules and no view managers.
		assertTrue(reactPackage.createJSModules().isEmpty());
		assertTrue(reactPackage.createViewManagers(new ReactApplicationContext(activity)).isEmpty());
	}

	@Test
	public void jsUpdateBundleCallsBackWithCodes() throws Exception
	{
		serve("2.0", "index.android.bundle", "bundle 2.0");
		CodePushNativeModule module = module(codePush());
		// The second call finds the first still running and gets 0, which is why 0 comes before
		// 200 in the list.
		module.updateBundle(true, args -> jsResults.add(args[0]));
		module.updateBundle(true, args -> jsResults.add(args[0]));
		await(() -> jsResults.size() == 2);
		assertEquals(Arrays.asList(0, 200), jsResults);
		assertRestarted();

		server.stop();
		// With the server stopped, the code is 2, and no restart is expected after a failed
		// update.
		module.updateBundle(false, args -> jsResults.add(args[0]));
		await(() -> jsResults.size() == 3);
		assertEquals(2, jsResults.get(2));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// JavaScript calls report only through their Callback; the recorder set on CodePush must
		// stay unused.
		assertTrue(results.isEmpty());
	}

	@Test
	public void isUpgradingResolvesZeroWhileAnUpdateRuns() throws Exception
	{
		serve("2.0", "index.android.bundle", "bundle 2.0");
		CodePushNativeModule module = module(codePush());
		// The expected list 1, 0, 1 shows 1 when idle, 0 while the update runs, and 1 again once
		// it is done.
		module.isUpgrading(jsResults::add);
		module.updateBundle(false, args -> {});
		module.isUpgrading(jsResults::add);
		await(() -> !CodePushUtil.isUpgrading);
		module.isUpgrading(jsResults::add);
		assertEquals(Arrays.asList(1, 0, 1), jsResults);
	}

	@Test
	public void getConfigurationGivesTheCurrentBundlesVersionAndUrl() throws Exception
	{
		CodePushNativeModule module = module(codePush());
		module.getConfiguration(jsResults::add);
		install("2.0", "index.android.bundle", "bundle 2.0");
		module.getConfiguration(jsResults::add);
		WritableNativeMap before = (WritableNativeMap) jsResults.get(0), after = (WritableNativeMap) jsResults.get(1);
		assertEquals("1.0", before.getString("Version"));
		// Before any install, the version is expected to be 1.0 and serverUrl to be empty.
		assertEquals("", before.getString("serverUrl"));
		assertEquals("2.0", after.getString("Version"));
		// serverUrl is the download URL that the server's answer carried, the update URL with
		// /update replaced by /bundle.zip.
		assertEquals(server.url().replace("/update", "/bundle.zip"), after.getString("serverUrl"));
	}

	@Test
	public void reLoadBundleRestartsTheActivity()
	{
		module(codePush()).reLoadBundle();
		assertRestarted();
	}
}
