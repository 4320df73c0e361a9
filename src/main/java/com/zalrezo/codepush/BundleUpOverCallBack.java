/*
 * Receives the result of an update started from native code.
 */
package com.zalrezo.codepush;

public interface BundleUpOverCallBack
{
	/*
	 * 更新成功
	 */
	void onSuccess();

	/**
	 * 更新失败
	 * 
	 * @param errorCode
	 *            0.上一次更新未完成<br>
	 *            2.获取最新更新文件信息或下载、解压失败
	 */
	void onFail(int errorCode);
}
