/*
 * A base class for the library's Robolectric tests. setUp resets static state that would survive
 * from one test to the next and builds a fresh Activity. serve starts an UpdateServer on a zip
 * built here and saves that server's URL. await pumps the main looper so AsyncTask results and
 * callbacks are delivered on the test thread. The recorder callback writes each outcome into
 * results as text, reading the version from CodePushUtil at the moment onSuccess runs.
 */
package com.zalrezo.codepush;

import android.app.Activity;

import com.zalrezo.codepush.Util.BundleInfoUtil;
import com.zalrezo.codepush.Util.CodePushParamUtil;
import com.zalrezo.codepush.Util.CodePushUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class TestBase
{
	protected Activity activity;
	protected UpdateServer server;
	/**
	 * Filled by recorder; subclasses clear the list or count its entries to tell one update's
	 * outcome from the next.
	 */
	protected final List<String> results = new ArrayList<>();
	protected final BundleUpOverCallBack recorder = new BundleUpOverCallBack()
	{
		public void onSuccess()
		{
			// The version is read when the callback fires, so a success reported before the save
			// would show the old version.
			results.add("success " + CodePushUtil.getBundleFileVersion(activity));
		}

		public void onFail(int errorCode)
		{
			results.add("fail " + errorCode);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// both outlive a test under Robolectric
		Field instance = BundleInfoUtil.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		CodePushUtil.isUpgrading = false;
		// setup() takes the activity through create, start and resume, so tests can finish it and
		// watch it restart.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer()
	{
		// server is null when a test never called serve.
		if (server != null)
			server.stop();
	}

	/** Starts the update server stand-in with a zip of these names and texts, saves its URL and returns the zip. */
	protected File serve(String version, String... namesAndTexts) throws IOException
	{
		// Stops any earlier server first; each new server binds a fresh port, whose URL initParam
		// saves over the old one.
		stopServer();
		File zip = zip(namesAndTexts);
		server = new UpdateServer(zip, version);
		HashMap<String, String> map = new HashMap<>();
		map.put(Constants.URL_KEY, server.url());
		CodePushParamUtil.initParam(activity, map);
		return zip;
	}

	protected File zip(String... namesAndTexts) throws IOException
	{
		File file = File.createTempFile("bundle", ".zip", activity.getCacheDir());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			// The arguments come in pairs, so an odd count throws ArrayIndexOutOfBoundsException;
			// for example ("a", "1", "d/", "") gives a file a holding 1 and an empty folder entry
			// d/.
			for (int i = 0; i < namesAndTexts.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(UTF_8));
			}
		}
		return file;
	}

	protected File versionDir(String version)
	{
		// Builds the library's layout, filesDir/KP_RN_PATH/version.
		return new File(activity.getFilesDir(), Constants.KP_RN_PATH + File.separator + version);
	}

	protected static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	/** Runs the main looper until done holds, while the AsyncTasks work in the background. */
	protected static void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, roughly ten seconds plus idling time; the final check then
		// fails the test if done still does not hold.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			// Idling first delivers whatever is already queued, and the sleep gives background
			// threads time to post more.
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
