/*
 * Sends a bug report to the WSBugReport.json endpoint as a fire-and-forget GET request. submit
 * encodes the report fields into a query string with appendParam and builds the URL through
 * JsonServiceOperation.buildUrl. It then starts a thread that executes the request on a new
 * HttpClient. The caller gets back a BugReportOperation that holds no state and never learns the
 * result.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@SuppressWarnings({ "rawtypes", "unused" })
public class BugReportOperation {
	private static final String TAG = "BugReportOperation";

	private static final String FILE_NAME = "WSBugReport.json";
	private static final Class METADATA_CLASS = PagesMetadata.class;

	public static BugReportOperation submit(Context context, String appName, String appVersion, String osVersion,
			String shortName, final String bugReport, BugReportType bugType) {
		BugReportOperation op = new BugReportOperation();

		// The order of these calls fixes the order of the query parameters; os is always the
		// literal Android.
		String buf = "";
		buf = appendParam(buf, "appName", appName);
		buf = appendParam(buf, "appVersion", appVersion);
		buf = appendParam(buf, "os", "Android");
		buf = appendParam(buf, "osVersion", osVersion);
		buf = appendParam(buf, "bugReportType", bugType.toString());
		buf = appendParam(buf, "shortName", shortName);
		buf = appendParam(buf, "bugReport", bugReport);

		final String url = JsonServiceOperation.buildUrl(context, FILE_NAME, null, buf);
		final HttpClient client = LorsaviaService.createHttpClient();
		// send the report in the background; the response is only logged
		Thread worker = new Thread() {
			@Override
			public void run() {
				try {
					HttpGet httpGet = new HttpGet(url);
					HttpResponse response = client.execute(httpGet);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						entity.getContent();
						Log.d(TAG, "Response from exception handler " + 
								entity.getContentLength());
					}
				} catch (SocketTimeoutException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
		};

		worker.start();

		return op;
	}

	// Adds the & separator only once buf is non-empty, and URL-encodes the value but not the name.
	// E.g. appendParam("", "os", "Android") gives os=Android; calling it again on that result with
	// "shortName" and "a b" gives os=Android&shortName=a%20b.
	public static String appendParam(String buf, String name, String value) {
		return (buf.length() > 0 ? buf + "&" : buf) + name + "=" + Uri.encode(value);
	}

	// The constant's name, EXCEPTION or DEV_REPORT, is what is sent as bugReportType.
	public static enum BugReportType {
		EXCEPTION, DEV_REPORT
	}
}
