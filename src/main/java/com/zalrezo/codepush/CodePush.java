/*
 * Runs the React Native bundle update cycle, started from native calls or from the JS module
 * KPCodePush. Each entry point sets isJustUpdata and isLocalLaunch, claims the global
 * CodePushUtil.isUpgrading flag, then starts CheckUpdataTask. That task posts to the update URL
 * and, on a code "1" reply, decodes the data field through DesUtil into a BundleInfo.
 * onCheckUpOver either finishes at once when version and MD5 match, or starts
 * BundleDownLoadThread, whose Handler messages save the new version info. Every outcome ends in
 * onUpdataSuccess or onUpdataFail, which optionally restart the Activity, notify the native or JS
 * callback, and release isUpgrading.
 */
package com.zalrezo.codepush;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.zalrezo.codepush.Util.CodePushParamUtil;
import com.zalrezo.codepush.Util.CodePushUtil;
import com.zalrezo.codepush.Util.DesUtil;
import com.zalrezo.codepush.Util.NetUtil;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Bundle 更新：检查、下载并解压新的 Bundle 文件，
 * 并通过 getReactPackage() 向 RN 提供 KPCodePush 模块。
 */
public class CodePush
{
	/**
	 * When true, localUPcallBack receives the result; when false, jsUpCallback does.
	 */
	private boolean isLocalLaunch;// 是否是本地启动更新
	/**
	 * When true, a progress dialog is shown, and both success and failure restart the Activity.
	 */
	private boolean isJustUpdata;// 更新结束时是否关闭弹框并重启Activity
	/**
	 * Set only by the JS updateBundle; it receives 200 on success or an error code.
	 */
	private Callback jsUpCallback;
	private BundleUpOverCallBack localUPcallBack;// 更新状态回调通知
	private ProgressDialog mProgressDialog;// 等待弹框
	private String localPath;
	private BundleInfo bundleInfo;
	private Activity mainActivity;

	private CodePushReactPackage codePushReactPackage;
	/**
	 * Replaced each time React Native asks the package for its modules.
	 */
	private CodePushNativeModule codePushNativeModule;

	/**
	 * CompleteReceiver compares incoming broadcast ids against this value.
	 */
	private long mDownloadId;
	private CompleteReceiver mDownloadCompleteReceiver;

	public CodePush(Activity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	public ReactPackage getReactPackage()
	{
		// Lazily built once, so repeated calls return the same package.
		if (codePushReactPackage == null)
		{
			codePushReactPackage = new CodePushReactPackage();
		}
		return codePushReactPackage;
	}

	public void setLocalUPcallBack(BundleUpOverCallBack localUPcallBack)
	{
		this.localUPcallBack = localUPcallBack;
	}

	/**
	 * 重新加载bundle，非热更
	 * 
	 */
	private void reLoadBundle()
	{
		// The intent is read before finish so the same Activity can be relaunched with it.
		Intent intent = mainActivity.getIntent();
		mainActivity.finish();
		mainActivity.startActivity(intent);
	}

	/**
	 * Native启动更新
	 */
	public void updateBundle()
	{
		isJustUpdata = false;
		isLocalLaunch = true;
		// While another update holds the flag, the native callback gets code 0 and no check
		// starts.
		if (CodePushUtil.isUpgrading)
		{
			if (localUPcallBack != null)
			{
				localUPcallBack.onFail(0);
			}
			return;
		}
		// Claimed here on the calling thread; it is cleared only at the end of onUpdataSuccess or
		// onUpdataFail.
		CodePushUtil.isUpgrading = true;
		CheckUpdataTask checkUpdataTask = new CheckUpdataTask();
		// The thread pool keeps the check from queueing behind other AsyncTasks on the default
		// serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)// 3.0以上使用新方法
			checkUpdataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			checkUpdataTask.execute();

	}

	/**
	 * Native启动更新,获取结果后强制重启
	 */
	public void justUpdateBundle()
	{
		isJustUpdata = true;
		isLocalLaunch = true;
		if (CodePushUtil.isUpgrading)
		{
			if (localUPcallBack != null)
			{
				localUPcallBack.onFail(0);
			}
			return;
		}
		CodePushUtil.isUpgrading = true;
		showProgressDialog("正在检查新的升级文件，请稍候...");
		CheckUpdataTask checkUpdataTask = new CheckUpdataTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)// 3.0以上使用新方法
			checkUpdataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			checkUpdataTask.execute();

	}

	/**
	 * 检查更新任务
	 */
	private class CheckUpdataTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread.
		 */
		String result;

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				result = NetUtil.doPost(CodePushParamUtil.getUpdataUrl(mainActivity), CodePushParamUtil.getParam(mainActivity));
				// 1 only means the request returned; the reply content is checked in
				// onPostExecute.
				return 1;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 0;
			}

		}

		@Override
		protected void onPostExecute(Integer integer)
		{
			super.onPostExecute(integer);
			switch (integer)
			{
			case 0:// 检查更新出错
				onUpdataFail(2);
				break;
			case 1:
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					// A reply missing md5, version or url throws JSONException, which lands in the
					// catch as failure code 2.
					if (jsonObject.getString("code").equals("1"))
					{
						JSONObject json = new JSONObject(DesUtil.decode(jsonObject.getString("data")));
						String md5 = json.getString("md5");
						String version = json.getString("version");
						String url = json.getString("url");
						BundleInfo info = new BundleInfo();
						info.setMd5(md5);
						info.setVersion(version);
						info.setDownLoadUrl(url);
						onCheckUpOver(info);
					}
					else
					{
						onUpdataFail(2);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					onUpdataFail(2);
				}
				break;
			}
		}
	}

	/**
	 * 根据最新升级文件信息判断下一步操作
	 * 
	 * @param info
	 */
	private void onCheckUpOver(BundleInfo info)
	{
		bundleInfo = info;
		// 版本和MD5值与当前版本都相同,说明不需要更新,直接返回
		if (info.getVersion().equals(CodePushUtil.getBundleFileVersion(mainActivity)) && info.getMd5().equals(CodePushUtil.getBundleMd5(mainActivity)))
		{
			onUpdataSuccess();
			if (isJustUpdata)
			{
				closeProgressDialog();
			}
		}
		else
		{
			if (isJustUpdata)
			{
				showProgressDialog("正在下载文件，请稍候...");
			}
			// Same directory the download thread extracts into, and the path later saved with the
			// bundle info.
			localPath = mainActivity.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + Constants.KP_RN_PATH + File.separator + info.getVersion();
			// 下载
			BundleDownLoadThread downLoadThread = new BundleDownLoadThread(mainActivity, info, localPath, mHandler);
			// 启动异步线程
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)// 3.0以上使用新方法
				downLoadThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				downLoadThread.execute();
		}
	}

	/**
	 * reason 0 means an update was already running; 2 means check, download or unzip failed.
	 */
	private void onUpdataFail(int reason)
	{
		if (isJustUpdata)
		{
			closeProgressDialog();
			reLoadBundle();
		}
		if (isLocalLaunch)
		{
			if (localUPcallBack != null)
			{
				localUPcallBack.onFail(reason);
			}
		}
		else
		{
			if (jsUpCallback != null)
			{
				jsUpCallback.invoke(reason);
			}
		}
		// Released last, so a new update can start only after callbacks have run.
		CodePushUtil.isUpgrading = false;
	}

	private void onUpdataSuccess()
	{
		if (isJustUpdata)
		{
			closeProgressDialog();
			reLoadBundle();
		}

		if (isLocalLaunch)
		{
			if (localUPcallBack != null)
			{
				localUPcallBack.onSuccess();
			}
		}
		else
		{
			if (jsUpCallback != null)
			{
				// JS gets 200 both after a real update and when no update was needed.
				jsUpCallback.invoke(200);
			}
		}
		CodePushUtil.isUpgrading = false;
	}

	/**
	 * 显示弹框
	 * 
	 * @param text
	 */
	private ProgressDialog showProgressDialog(String text)
	{
		// Created once and reused; each call only swaps the message text.
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(mainActivity);
			// 设置属性
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// 加载弹框属于当前Activity，无需悬浮窗权限
			mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
			// 设置标题
			mProgressDialog.setTitle("升级中...");
			mProgressDialog.setMessage(text);
		}
		mProgressDialog.setMessage(text);
		mProgressDialog.show();
		return mProgressDialog;
	}

	/**
	 * 取消弹框
	 */
	private void closeProgressDialog()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
		// Cleared so the next showProgressDialog builds a fresh dialog.
		mProgressDialog = null;
	}

	/**
	 * handleMessage runs on the Looper of the thread that constructed CodePush, not on the
	 * download thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Progress and download-complete messages are ignored; only unzip-complete and
			// exception finish the update.
			case BundleDownLoadThread.STATUS_REFRESH_PROGRESS:
				break;
			case BundleDownLoadThread.STATUS_DOWNLOAD_COMPOLETE:
				break;
			case BundleDownLoadThread.STATUS_UNZIP_COMPOLETE:
				/*
				 * 保存新的版本信息及MD5
				 */
				CodePushUtil.saveNowBundleInfo(mainActivity, bundleInfo.getVersion(), localPath, bundleInfo.getMd5(), bundleInfo.getDownLoadUrl());
				CodePushUtil.saveBundleInfoByVersion(mainActivity, bundleInfo.getVersion(), localPath, bundleInfo.getMd5(), bundleInfo.getDownLoadUrl());
				onUpdataSuccess();
				break;
			case BundleDownLoadThread.STATUS_INTERCEPT:
				break;
			case BundleDownLoadThread.STATUS_EXCEPTION:
				onUpdataFail(2);
				break;
			default:
				break;
			}
		}

	};

	@SuppressWarnings("unused")
	private class CompleteReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// -1 stands in when the broadcast carries no download id.
			long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (completeDownLoadId == mDownloadId)
			{
				// 注销下载广播
				mainActivity.unregisterReceiver(mDownloadCompleteReceiver);
				onUpdataSuccess();
			}
		}
	}

	public class CodePushReactPackage implements ReactPackage
	{

		@Override
		public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext)
		{
			List<NativeModule> nativeModules = new ArrayList<>();
			// Keeps a reference to the module React Native created.
			codePushNativeModule = new CodePushNativeModule(reactApplicationContext);
			nativeModules.add(codePushNativeModule);
			return nativeModules;
		}

		@Override
		public List<Class<? extends JavaScriptModule>> createJSModules()
		{
			return new ArrayList<>();
		}

		@Override
		public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext)
		{
			return new ArrayList<>();
		}
	}

	public class CodePushNativeModule extends ReactContextBaseJavaModule
	{

		public CodePushNativeModule(ReactApplicationContext reactContext)
		{
			super(reactContext);
		}

		@Override
		public String getName()
		{
			// JS reaches this module under the name KPCodePush.
			return "KPCodePush";
		}

		/**
		 * @param forceLaunch
		 *            更新结束时是否重启Activity
		 * @param callBack
		 *            返回更新状态回调函数
		 */
		@ReactMethod
		public void updateBundle(boolean forceLaunch, Callback callBack)
		{

			// forceLaunch plays the role of the native justUpdateBundle: dialog plus restart at
			// the end.
			isJustUpdata = forceLaunch;

			isLocalLaunch = false;
			// With a callback present, a running update makes this answer 0 and return.
			if (CodePushUtil.isUpgrading)
			{
				if (callBack != null)
				{
					callBack.invoke(0);
					return;
				}
			}
			CodePushUtil.isUpgrading = true;
			// Stored so that onUpdataSuccess or onUpdataFail can answer JS once the async work
			// finishes.
			jsUpCallback = callBack;
			CheckUpdataTask checkUpdataTask = new CheckUpdataTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)// 3.0以上使用新方法
				checkUpdataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				checkUpdataTask.execute();

		}

		@ReactMethod
		public void isUpgrading(Promise promise)
		{
			// Resolves 0 while an update is running and 1 when idle.
			if (CodePushUtil.isUpgrading)
			{
				promise.resolve(0);
			}
			else
			{
				promise.resolve(1);

			}
		}

		/**
		 * 返回当前的版本和地址等信息
		 * 
		 * @param promise
		 *            返回版本和下载地址
		 */
		@ReactMethod
		public void getConfiguration(Promise promise)
		{
			final WritableNativeMap consts = new WritableNativeMap();
			// Both values are read from the stored current-bundle info, not from the server.
			consts.putString("Version", CodePushUtil.getBundleFileVersion(mainActivity));
			consts.putString("serverUrl", CodePushUtil.getBundleDownLoadUrl(mainActivity));

			promise.resolve(consts);
		}

		/**
		 * 重新加载Bundle文件，更新成功后调用，非热更！<br>
		 * 会重启 Activity 实现重新加载
		 */
		@ReactMethod
		public void reLoadBundle()
		{
			// Delegates to the outer restart, which finishes and relaunches the main Activity.
			CodePush.this.reLoadBundle();
		}

	}
}
