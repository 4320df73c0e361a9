/*
 * Covers two parts of the library's saved settings. One test saves three fields, rebuilds the
 * request with getParam and expects 13 fields sorted by name, then a final sign field. That sign
 * is the MD5 of all the values in that order followed by the key that r selects from
 * Constants.keys. The other test checks the defaults and keeps the current, in-use and per-version
 * bundle records apart.
 */
package com.zalrezo.codepush;

import com.zalrezo.codepush.Util.CodePushParamUtil;
import com.zalrezo.codepush.Util.CodePushUtil;

import org.apache.http.NameValuePair;
import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class UtilTest extends TestBase
{
	@Test
	public void getParamSendsTheSavedFieldsSortedAndSigned() throws Exception
	{
		HashMap<String, String> map = new HashMap<>();
		map.put(Constants.URL_KEY, "http://127.0.0.1:8080/update");
		map.put(Constants.TAG, "t");
		map.put(Constants.APPID, "app");
		CodePushParamUtil.initParam(activity, map);
		assertEquals("http://127.0.0.1:8080/update", CodePushParamUtil.getUpdataUrl(activity));

		List<NameValuePair> params = CodePushParamUtil.getParam(activity);
		// sign is expected to come last; removing it leaves exactly the fields it covers.
		NameValuePair sign = params.remove(params.size() - 1);
		List<String> names = new ArrayList<>();
		StringBuilder joined = new StringBuilder();
		for (NameValuePair param : params)
		{
			names.add(param.getName());
			joined.append(param.getValue());
		}
		List<String> sorted = new ArrayList<>(names);
		// sort(null) uses natural String order, so the names must already be in lexicographic
		// order.
		sorted.sort(null);
		assertEquals(sorted, names);
		// The count includes fields never set here: imei is sent as an empty string, and bversion
		// is 1.0, the default bundle version.
		assertEquals(13, names.size());
		assertEquals("1.0", params.get(names.indexOf("bversion")).getValue());
		assertEquals("t", params.get(names.indexOf(Constants.TAG)).getValue());
		assertEquals("", params.get(names.indexOf(Constants.IMEI)).getValue());
		// r must parse as an index into Constants.keys; a value out of range throws here.
		String key = Constants.keys[Integer.parseInt(params.get(names.indexOf("r")).getValue())];
		// Example: values a and b with key K sign the MD5 of abK; since there is no separator, the
		// field order matters.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((joined + key).getBytes(UTF_8));
		assertEquals("sign", sign.getName());
		assertEquals(String.format("%032x", new BigInteger(1, md5)), sign.getValue());
	}

	@Test
	public void bookkeepingKeepsCurrentInUseAndPerVersionInfo()
	{
		// With nothing saved, the current version is 1.0 and the in-use version is 1.0.0; the
		// cache list holds one empty string rather than nothing.
		assertEquals("1.0", CodePushUtil.getBundleFileVersion(activity));
		assertEquals("1.0.0", CodePushUtil.getUserBundleFileVersion(activity));
		assertArrayEquals(new String[] { "" }, CodePushUtil.getVersionCacheList(activity));

		CodePushUtil.saveNowBundleInfo(activity, "1.1", "/p1.1", "m1.1", "u1.1");
		// saveNowBundleInfo changes only the current record; the in-use record stays empty until
		// refreshUseBundleInfo copies the current one over.
		assertEquals("", CodePushUtil.getUserBundlePath(activity));
		CodePushUtil.refreshUseBundleInfo(activity);
		assertEquals(Arrays.asList("1.1", "/p1.1", "m1.1", "u1.1"), Arrays.asList(CodePushUtil.getUserBundleFileVersion(activity),
				CodePushUtil.getUserBundlePath(activity), CodePushUtil.getUserBundleMd5(activity), CodePushUtil.getUserBundleDownLoadUrl(activity)));

		CodePushUtil.saveBundleInfoByVersion(activity, "1.1", "/p1.1", "m1.1", "u1.1");
		CodePushUtil.saveBundleInfoByVersion(activity, "1.2", "/p1.2", "m1.2", "u1.2");
		// Saving 1.1 again adds no second entry to the version list.
		CodePushUtil.saveBundleInfoByVersion(activity, "1.1", "/p1.1", "m1.1", "u1.1");
		assertArrayEquals(new String[] { "1.1", "1.2" }, CodePushUtil.getVersionCacheList(activity));
		// Each version's record is read back whole by its version, apart from the current record.
		BundleInfo info = CodePushUtil.getBundleInfoByVersion(activity, "1.2");
		assertEquals(Arrays.asList("1.2", "/p1.2", "m1.2", "u1.2"), Arrays.asList(info.getVersion(), info.getPath(), info.getMd5(), info.getDownLoadUrl()));
	}
}
