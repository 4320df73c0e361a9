/*
 * Saves a fixed set of request values from a map into the BundleInfoUtil store, then reads them
 * back as name-value pairs with a signature added. initParam has to run before getParam, because
 * any key it did not save comes back as an empty string. getUpdataUrl reads the URL that initParam
 * saved under Constants.URL_KEY.
 */
package com.zalrezo.codepush.Util;

import android.content.Context;

import com.zalrezo.codepush.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CodePushParamUtil {
    public static void initParam(Context context, HashMap<String, String> map) {
        BundleInfoUtil util = BundleInfoUtil.getInstance(context);
        util.saveKey(Constants.URL_KEY, map.get(Constants.URL_KEY));
        util.saveKey(Constants.TAG, map.get(Constants.TAG));
        util.saveKey(Constants.TAG_ID, map.get(Constants.TAG_ID));
        util.saveKey(Constants.DEVIDE_TYPE, map.get(Constants.DEVIDE_TYPE));
        util.saveKey(Constants.IMEI, map.get(Constants.IMEI));
        util.saveKey(Constants.GAME_SERVER, map.get(Constants.GAME_SERVER));
        util.saveKey(Constants.CHANNEL_NAME, map.get(Constants.CHANNEL_NAME));
        util.saveKey(Constants.VERSION, map.get(Constants.VERSION));
        util.saveKey(Constants.APPID, map.get(Constants.APPID));
        util.saveKey(Constants.CHANNEL_KEY, map.get(Constants.CHANNEL_KEY));
        util.saveKey(Constants.GAME_ID, map.get(Constants.GAME_ID));
        util.saveKey(Constants.JARVER, map.get(Constants.JARVER));
    }

    public static ArrayList<NameValuePair> getParam(Context context) {
        BundleInfoUtil util;
        ArrayList<NameValuePair> params = new ArrayList();
        util = BundleInfoUtil.getInstance(context);
        // Carries the current "_now" bundle version, or "1.0" when none has been saved.
        params.add(new BasicNameValuePair("bversion", CodePushUtil.getBundleFileVersion(context)));
        params.add(new BasicNameValuePair(Constants.TAG, util.loadKey(Constants.TAG)));
        params.add(new BasicNameValuePair(Constants.TAG_ID, util.loadKey(Constants.TAG_ID)));
        params.add(new BasicNameValuePair(Constants.DEVIDE_TYPE, util.loadKey(Constants.DEVIDE_TYPE)));
        params.add(new BasicNameValuePair(Constants.IMEI, util.loadKey(Constants.IMEI)));
        params.add(new BasicNameValuePair(Constants.GAME_SERVER, util.loadKey(Constants.GAME_SERVER)));
        params.add(new BasicNameValuePair(Constants.CHANNEL_NAME, util.loadKey(Constants.CHANNEL_NAME)));
        params.add(new BasicNameValuePair(Constants.VERSION, util.loadKey(Constants.VERSION)));
        params.add(new BasicNameValuePair(Constants.APPID, util.loadKey(Constants.APPID)));
        params.add(new BasicNameValuePair(Constants.CHANNEL_KEY, util.loadKey(Constants.CHANNEL_KEY)));
        params.add(new BasicNameValuePair(Constants.GAME_ID, util.loadKey(Constants.GAME_ID)));
        params.add(new BasicNameValuePair(Constants.JARVER, util.loadKey(Constants.JARVER)));
        Random random = new Random();
        // Picks an index from 0 to keys.length - 1. Random.nextInt throws if keys is empty. Only
        // the index goes out as "r"; the chosen entry is used solely as the suffix hashed into the
        // signature.
        int key = random.nextInt(Constants.keys.length);
        params.add(new BasicNameValuePair("r", key + ""));
        String keyValue = Constants.keys[key];
        // Sorting by name fixes the order in which values are joined, whatever the order they were
        // added in. Because "r" is added before the sort, its value is signed too. For example,
        // pairs r="3" and bversion="1.0" sort to bversion, r and join to "1.03".
        Collections.sort(params, new Comparator<NameValuePair>() {
            public int compare(NameValuePair lhs, NameValuePair rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        StringBuilder content = new StringBuilder();
        // Joins only the values, with no names or separators between them.
        for (int index = 0; index < params.size(); index++) {
            content.append(params.get(index).getValue());
        }
        String sign = MD5Util.MD5(content.toString() + keyValue);
        // "sign" is added after the hash is taken, so it is not part of its own input and stays
        // last, outside the sorted order.
        params.add(new BasicNameValuePair("sign",sign));
        return params;
    }

    public static String getUpdataUrl(Context context) {
        return BundleInfoUtil.getInstance(context).loadKey(Constants.URL_KEY);
    }
}
