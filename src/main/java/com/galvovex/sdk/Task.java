/*
 * Posts name/value pairs as a UTF-8 URL-encoded form and returns the response body as a string. As
 * a Callable it can run on an executor and hand back the body or the exception through a Future.
 */
package com.galvovex.sdk;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * 以 UTF-8 表单 POST 参数到 url，返回响应内容。
 * Android 框架自带旧版 org.apache.http.conn.ssl 类，httpclient 4.5 的 HttpClients 在其上无法初始化，
 * 故表单与响应由 httpclient 处理，传输用 HttpURLConnection。
 */
public class Task implements Callable<String> {
	private String url;
	private List<NameValuePair> params;

	public Task(String url, List<NameValuePair> params) {
		this.url = url;
		this.params = params;
	}

	public String call() throws Exception {
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			// Taking the header from the form entity keeps the declared encoding and charset
			// matched to the bytes written.
			conn.setRequestProperty("Content-Type", form.getContentType().getValue());
			OutputStream out = conn.getOutputStream();
			form.writeTo(out);
			// The body has to be fully written and the stream closed before getInputStream, which
			// sends the request and waits for the answer.
			out.close();
			// An error status of 400 or above makes getInputStream throw an IOException, which
			// call passes on to its caller.
			return EntityUtils.toString(new InputStreamEntity(conn.getInputStream()), "UTF-8");
		} finally {
			// disconnect runs on success and on failure.
			conn.disconnect();
		}
	}
}
