/*
 * Holds one bundle version's version, MD5, download URL and local path, with every field null
 * until set. The tests get one from CodePushUtil.getBundleInfoByVersion and hand one to
 * BundleDownLoadThread to download.
 */
package com.zalrezo.codepush;

/**
 * 一个 Bundle 版本的信息：版本号、MD5、下载地址和本地路径
 */
public class BundleInfo
{
	private String version;
	private String md5;
	private String downLoadUrl;
	private String path;

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getMd5()
	{
		return md5;
	}

	public void setMd5(String md5)
	{
		this.md5 = md5;
	}

	public String getDownLoadUrl()
	{
		return downLoadUrl;
	}

	public void setDownLoadUrl(String downLoadUrl)
	{
		this.downLoadUrl = downLoadUrl;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
}
