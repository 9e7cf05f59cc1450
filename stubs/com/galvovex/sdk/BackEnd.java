/*
 * A stand-in for the analytics back end, which can't be had here: it takes the forms posted to
 * /batchcommit on this machine, keeps each batch with its data parsed, and answers with the
 * number of records it found in data.
 */
package com.galvovex.sdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class BackEnd {
	public final List<JSONObject> batches = new CopyOnWriteArrayList<JSONObject>();
	private final HttpServer server;

	public BackEnd(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/batchcommit", exchange -> {
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			JSONObject batch = new JSONObject();
			for (NameValuePair field : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
				batch.put(field.getName(), field.getValue());
			}
			JSONObject data = JSONObject.parseObject(batch.getString("data"));
			batch.put("data", data);
			int records = 0;
			for (Object group : data.values()) {
				records += ((JSONArray) group).size();
			}
			batches.add(batch);
			byte[] answer = ("{\"records\":" + records + "}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/batchcommit";
	}

	public void stop() {
		server.stop(0);
	}
}
