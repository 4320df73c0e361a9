/*
 * Downloads a bundle zip on a background thread and reports progress and outcome to a Handler as
 * the STATUS_* message codes. The stream is written to a fixed file name under localPath while an
 * MD5 digest is built. If the digest does not match the expected hash, the task aborts with
 * STATUS_EXCEPTION. Otherwise it copies the currently active version's directory into the new one
 * without overwriting, then unpacks the zip into localPath, skipping entries that resolve outside
 * it. The Handler is the only result channel, and setIntercept may be called from another thread
 * to stop the read loop.
 */
package com.zalrezo.codepush;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.zalrezo.codepush.Util.CodePushUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BundleDownLoadThread extends AsyncTask
{
	public static final int STATUS_REFRESH_PROGRESS = 1;// 更新进度状态码
	public static final int STATUS_DOWNLOAD_COMPOLETE = 2;// 下载完成状态码
	public static final int STATUS_UNZIP_COMPOLETE = 3;// 解压完成状态码
	public static final int STATUS_INTERCEPT = 4;// 拦截下载状态码
	public static final int STATUS_EXCEPTION = 5;// 下载错误状态码
	private Context context;
	private BundleInfo info;
	private String localPath;
	private Handler handler;
	/**
	 * Checked once after each written chunk; once true, the download loop ends after the current
	 * buffer.
	 */
	private boolean intercept = false;// 是否拦截下载

	public void setIntercept(boolean intercept)
	{
		this.intercept = intercept;
	}

	/**
	 * 
	 * @param context
	 *            上下文
	 * @param info
	 *            当前包的信息
	 * @param localPath
	 *            本地存储的路径
	 * @param handler
	 *            进度更新handler
	 */
	public BundleDownLoadThread(Context context, BundleInfo info, String localPath, Handler handler)
	{
		this.context = context;
		this.info = info;
		this.localPath = localPath;
		this.handler = handler;
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		try
		{
			// 从网络上获取文件
			URL url = new URL(info.getDownLoadUrl());
			// 创建网络连接
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			// This is -1 when the server sends no length, and progress then stays at 0 throughout.
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			File file = new File(localPath);
			// 如果文件夹不存在
			if (!file.exists())
			{
				file.mkdirs();
			}
			// 下载路径
			String zipFileDir = localPath + File.separator + Constants.KP_RN_RES_NAME;
			File zipFile = new File(zipFileDir);
			// Removes any zip left by an earlier run, so the new file starts empty.
			if (zipFile.exists())
			{
				zipFile.delete();
			}
			zipFile.createNewFile();
			// 下载文件的数据流
			FileOutputStream fos = new FileOutputStream(zipFile);
			int count = 0;
			// 下载文件的MD5
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// 缓存
			byte buf[] = new byte[1024];
			do
			{
				// 读取数据
				int numread = is.read(buf);
				// read returns -1 at end of stream, and max keeps that from lowering the byte
				// count.
				count += Math.max(numread, 0);
				// 下载进度定义，长度未知时为0
				Message msg = handler.obtainMessage();
				// Percent of bytes received, truncated: for example 512 of 2048 bytes gives 25.
				msg.obj = length > 0 ? (int) ((float) count / length * 100) : 0;
				msg.what = STATUS_REFRESH_PROGRESS;
				handler.sendMessage(msg);
				// A progress message is sent before this end check, so the final percentage
				// arrives just ahead of STATUS_DOWNLOAD_COMPOLETE.
				if (numread <= 0)
				{
					// 下载完毕
					handler.sendEmptyMessage(STATUS_DOWNLOAD_COMPOLETE);
					break;
				}
				// 写入文件
				fos.write(buf, 0, numread);
				digest.update(buf, 0, numread);
			} while (!intercept);// 被拦截时停止下载

			fos.close();
			is.close();
			if (intercept)
			{
				handler.sendEmptyMessage(STATUS_INTERCEPT);
			}
			// 与服务器给出的MD5不符（下载不完整或被篡改）时不解压
			if (!String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(info.getMd5()))
			{
				throw new IOException("MD5校验失败");
			}

			/*
			 * 将当前包的图片文件复制到新版本中
			 */
			String currentImagePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + Constants.KP_RN_PATH + File.separator
					+ CodePushUtil.getUserBundleFileVersion(context);
			String refreshImagePath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + Constants.KP_RN_PATH + File.separator
					+ info.getVersion();
			File currentImageFile = new File(currentImagePath);
			if (currentImageFile.exists())
			{
				if (currentImageFile.isDirectory())
				{
					if (currentImageFile.list().length > 0)
					{
						File refreshImageFile = new File(refreshImagePath);
						if (!refreshImageFile.exists())
						{
							refreshImageFile.mkdirs();
						}
					}
				}
			}
			// The zip already lives in refreshImagePath, so it survives because existing targets
			// are skipped. An absent current directory copies nothing.
			FileDirectoryCopy(currentImagePath, refreshImagePath);

			/*
			 * 解压
			 */
			InputStream inputStream = new FileInputStream(zipFile);
			ZipInputStream zipInputStream = new ZipInputStream(inputStream);
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			byte[] buffer = new byte[1024 * 1024];
			int zipCount = 0;
			// The trailing separator stops a sibling such as "1.20" from passing a prefix test
			// meant for "1.2".
			String targetDir = new File(localPath).getCanonicalPath() + File.separator;
			while (zipEntry != null)
			{
				// 跳过会解压到目标目录之外的条目
				if (!new File(localPath + File.separator + zipEntry.getName()).getCanonicalPath().startsWith(targetDir))
				{
					zipEntry = zipInputStream.getNextEntry();
					continue;
				}
				if (zipEntry.isDirectory())
				{
					// 是目录就创建文件夹
					file = new File(localPath + File.separator + zipEntry.getName());
					file.mkdir();
				}
				else
				{
					// 是文件就写流
					file = new File(localPath + File.separator + zipEntry.getName());

					file.createNewFile();
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					// read returns -1 at the end of the current entry only, so each file gets just
					// its own bytes.
					while ((zipCount = zipInputStream.read(buffer)) > 0)
					{
						fileOutputStream.write(buffer, 0, zipCount);
					}

					fileOutputStream.close();
				}
				zipEntry = zipInputStream.getNextEntry();
			}
			zipInputStream.close();

			// 发送数据,通知更新完毕
			handler.sendEmptyMessage(STATUS_UNZIP_COMPOLETE);

		}
		catch (NullPointerException e)
		{
			System.out.println("未找到相应的zip文件");
			handler.sendEmptyMessage(STATUS_EXCEPTION);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(STATUS_EXCEPTION);
		}
		return null;
	}

	/**
	 * 从本地路径复制指定文件或文件夹到自定义路径，已存在的文件（如刚下载的 zip）不覆盖
	 * 
	 * @param inputPath
	 *            原始路径
	 * @param outPath
	 *            要复制到的路径
	 */
	private void FileDirectoryCopy(String inputPath, String outPath)
	{
		File inputFile = new File(inputPath);
		File OutFile = new File(outPath);
		// The buffer is sized to the whole file, so a file is copied with one read and one write.
		byte[] b = new byte[(int) inputFile.length()];
		// A target that already exists is left untouched, and a nonexistent input matches neither
		// branch.
		if (inputFile.isFile() && !OutFile.exists())
		{

			try
			{
				FileInputStream is = new FileInputStream(inputFile);
				FileOutputStream ps = new FileOutputStream(OutFile);

				is.read(b);
				ps.write(b);
				is.close();
				ps.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (inputFile.isDirectory())
		{
			if (!OutFile.exists())
			{
				OutFile.mkdir();
			}
			String list[] = inputFile.list();
			for (int i = 0; i < list.length; i++)
			{
				// Recurses per child, building paths with "/".
				FileDirectoryCopy(inputPath + "/" + list[i], outPath + "/" + list[i]);
			}
		}
	}
}
