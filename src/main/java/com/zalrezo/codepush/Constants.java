/*
 * Names shared by the library, its tests and the host: the folder layout (TestBase.versionDir
 * builds filesDir/KP_RN_PATH/version, and the downloaded zip is kept there as KP_RN_RES_NAME), the
 * keys of the map a host passes to initParam, and the signing keys. keys is a mutable array;
 * CodePushTest overwrites it in place and then restores it.
 */
package com.zalrezo.codepush;

public class Constants
{
	public static final String KP_RN_PATH = "KPReactNative";// 各版本 Bundle 文件夹所在的目录
	public static final String KP_RN_RES_NAME = "KPBundle.zip";// 版本文件夹中下载的 zip 文件名
	/**
	 * UtilTest reads the value saved under this key back through getUpdataUrl.
	 */
	public static final String URL_KEY = "updata_url";// 更新地址

	/*
	 * 更新请求的参数名，也是其保存时的键
	 */
	public static final String TAG = "tag";
	public static final String TAG_ID = "tagid";
	public static final String DEVIDE_TYPE = "devicetype";
	public static final String IMEI = "imei";
	public static final String GAME_SERVER = "gameserver";
	public static final String CHANNEL_NAME = "channelname";
	public static final String VERSION = "version";
	public static final String APPID = "appid";
	public static final String CHANNEL_KEY = "channelkey";
	public static final String GAME_ID = "gameid";
	public static final String JARVER = "jarver";

	// 签名密钥，请求参数 r 为其下标
	public static final String[] keys = { "q7Lm2xVa", "Zk4pR9wE", "c3Nf8TyH", "Uj6bW1sD" };
}
