/*
 * Tests BundleDownLoadThread on its own. Each test serves a zip, runs a thread for version 2.0 on
 * the thread pool, and records the what codes that the thread posts to a main-looper Handler until
 * the expected last code arrives. The cases cover a good download, an MD5 mismatch, an intercept
 * and an unreachable URL, and each of them ends with its own status. In the good case the order is
 * progress first and unzip complete last, and an entry named ../outside.txt must stay inside the
 * version folder.
 */
package com.zalrezo.codepush;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import static com.zalrezo.codepush.BundleDownLoadThread.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BundleDownLoadThreadTest extends TestBase
{
	/**
	 * handleMessage runs when await idles the main looper on the test thread, so only that thread
	 * touches this list.
	 */
	private final List<Integer> whats = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			whats.add(msg.what);
		}
	};

	private void download(boolean intercept, String md5, int lastMessage) throws Exception
	{
		BundleInfo info = new BundleInfo();
		info.setVersion("2.0");
		info.setMd5(md5);
		info.setDownLoadUrl(server.url());
		// The target is the version's folder under KP_RN_PATH, the same place the library installs
		// to.
		BundleDownLoadThread thread = new BundleDownLoadThread(activity, info, versionDir("2.0").getAbsolutePath(), handler);
		thread.setIntercept(intercept);
		thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// await fails the test if lastMessage does not arrive within its attempts.
		await(() -> whats.contains(lastMessage));
	}

	@Test
	public void downloadsAndUnzipsIntoTheVersionFolderOnly() throws Exception
	{
		File zip = serve("2.0", "index.android.bundle", "bundle 2.0", "../outside.txt", "escaped");
		// The expected MD5 is taken over the zip file's bytes, the same bytes the server hashes,
		// so the check passes.
		download(false, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath())))), STATUS_UNZIP_COMPOLETE);
		assertEquals(STATUS_REFRESH_PROGRESS, (int) whats.get(0));
		assertEquals(STATUS_DOWNLOAD_COMPOLETE, (int) whats.get(whats.size() - 2));
		assertEquals(STATUS_UNZIP_COMPOLETE, (int) whats.get(whats.size() - 1));
		assertEquals("bundle 2.0", read(new File(versionDir("2.0"), "index.android.bundle")));
		// Following the ../ path would put the file beside the version folder; the test expects
		// nothing there.
		assertFalse(new File(versionDir("2.0").getParentFile(), "outside.txt").exists());
	}

	@Test
	public void aBundleWhoseMd5DiffersIsNotUnzipped() throws Exception
	{
		serve("2.0", "index.android.bundle", "bundle 2.0");
		// Any 32 hex digits that differ from the zip's MD5 make the check fail.
		download(false, "0123456789abcdef0123456789abcdef", STATUS_EXCEPTION);
		assertFalse(whats.contains(STATUS_UNZIP_COMPOLETE));
		assertFalse(new File(versionDir("2.0"), "index.android.bundle").exists());
	}

	@Test
	public void interceptStopsTheDownload() throws Exception
	{
		serve("2.0", "index.android.bundle", "bundle 2.0");
		// The md5 is irrelevant here, because the download stops before it would be checked.
		download(true, "", STATUS_INTERCEPT);
		assertFalse(whats.contains(STATUS_DOWNLOAD_COMPOLETE));
	}

	@Test
	public void anUnreachableUrlGivesException() throws Exception
	{
		serve("2.0");
		// Once stopped, the server's port no longer answers, so connecting to the saved URL fails.
		server.stop();
		download(false, "", STATUS_EXCEPTION);
		assertTrue(whats.contains(STATUS_EXCEPTION));
	}
}
