/*
 * Sends one form-encoded HTTPS POST per call, picking the Authorization key from a table indexed
 * by app, and returns the whole response body as text after logging it.
 */
package com.sysator.metaq.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

/**
 * 向小米推送服务 POST 表单
 */
public class HttpClientUtils {

	/**
	 * The class keeps no per-call state, so one shared instance serves every caller.
	 */
	private static final HttpClientUtils instance = new HttpClientUtils();

	/** 下标为应用：1 安卓，2 iOS（com.zjlp.bestfacein），3 iOS（com.zjlp.bestface）；不指定时用安卓 */
	private static final String[] APP_SECRETS = { null, "YOUR_ANDROID_APP_SECRET", "YOUR_IOS_IN_APP_SECRET", "YOUR_IOS_APP_SECRET" };

	private Logger _logger = Logger.getLogger(this.getClass());

	public static HttpClientUtils getInstances() {
		return instance;
	}

	public String doSSLPost(String url, String charset, String params, Integer app) throws IOException {
		// The cast needs an https URL; an http URL yields a connection of another type and throws
		// ClassCastException.
		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
		// A null app uses index 1; an index above 3 throws ArrayIndexOutOfBoundsException.
		conn.setRequestProperty("Authorization", "key=" + APP_SECRETS[app == null ? 1 : app]);
		OutputStream out = conn.getOutputStream();
		out.write(params.getBytes(charset));
		out.close();
		// The \A delimiter makes next() return the whole body at once; a status of 400 or above
		// makes getInputStream throw IOException.
		String result = new Scanner(conn.getInputStream(), charset).useDelimiter("\\A").next();
		_logger.info("PUSH请求" + url + "返回:" + result);
		return result;
	}
}
