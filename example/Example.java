/*
 * Drives the update library end to end under Robolectric, starting with an UpdateServer built from
 * the given zip and version. The server's URL, an app id and a channel are saved through
 * initParam, then a native updateBundle runs with a callback that prints its outcome. Next the
 * KPCodePush module is taken from the React package and called as JavaScript would call it, and
 * each answer is printed. After every update, waitForUpdate pumps the main looper until
 * CodePushUtil.isUpgrading drops, so the next call sees the saved bundle. The run ends by listing
 * the files in the installed version's folder.
 */
import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.zalrezo.codepush.BundleUpOverCallBack;
import com.zalrezo.codepush.CodePush;
import com.zalrezo.codepush.Constants;
import com.zalrezo.codepush.Util.CodePushParamUtil;
import com.zalrezo.codepush.Util.CodePushUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.stream.Stream;

import updateserver.UpdateServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a React Native app's Activity does it, under Robolectric: saves the request
 * settings, updates the bundle natively, then calls KPCodePush as JS would. Not a test: run it with
 * mvn -q -Pexample test -Dbundle.zip=ZIP -Dbundle.version=VERSION
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		// The system properties bundle.zip and bundle.version choose the zip that is served and
		// the version that is announced; a missing bundle.zip gives new File a null and throws
		// here.
		UpdateServer server = new UpdateServer(new File(System.getProperty("bundle.zip")), System.getProperty("bundle.version"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HashMap<String, String> map = new HashMap<>();
		map.put(Constants.URL_KEY, server.url());
		map.put(Constants.APPID, "example");
		map.put(Constants.CHANNEL_NAME, "example");
		// updateBundle posts to the URL saved here; with no URL saved, the tests expect onFail(2).
		CodePushParamUtil.initParam(activity, map);

		CodePush codePush = new CodePush(activity);
		codePush.setLocalUPcallBack(new BundleUpOverCallBack()
		{
			public void onSuccess()
			{
				System.out.println("updateBundle(): onSuccess");
			}

			public void onFail(int errorCode)
			{
				System.out.println("updateBundle(): onFail(" + errorCode + ")");
			}
		});
		codePush.updateBundle();
		// updateBundle returns at once and finishes in background tasks; their messages, the
		// callback among them, are delivered only when the main looper is idled.
		waitForUpdate();

		CodePush.CodePushNativeModule module = (CodePush.CodePushNativeModule) codePush.getReactPackage()
				.createNativeModules(new ReactApplicationContext(activity)).get(0);
		module.getConfiguration(value -> System.out.println(module.getName() + ".getConfiguration: " + value));
		module.isUpgrading(value -> System.out.println(module.getName() + ".isUpgrading: " + value));
		// With true, CodePushTest expects a restart after success; its codes are 200 on success, 0
		// while another update runs and 2 on failure.
		module.updateBundle(false, args -> System.out.println(module.getName() + ".updateBundle(false): " + args[0]));
		waitForUpdate();
		module.reLoadBundle();
		// A reload is expected to finish the activity and start its intent again, so these two
		// values show whether it happened.
		System.out.println(module.getName() + ".reLoadBundle: finishing " + activity.isFinishing() + ", started " + shadowOf(activity).getNextStartedActivity());

		Path bundle = new File(CodePushUtil.getBundlePath(activity)).toPath();
		System.out.println("installed bundle " + CodePushUtil.getBundleFileVersion(activity) + ":");
		try (Stream<Path> files = Files.walk(bundle))
		{
			// skip(1) drops the walk's first element, the bundle folder itself, so only its
			// contents are printed, relative to it.
			files.skip(1).forEach(file -> System.out.println("  " + bundle.relativize(file)));
		}
		server.stop();
	}

	private static void waitForUpdate() throws InterruptedException
	{
		// The body runs at least once, so a message already queued is delivered even when
		// isUpgrading is already false; unlike TestBase.await, there is no attempt limit.
		do
		{
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		} while (CodePushUtil.isUpgrading);
	}
}
