/*
 * Builds one event record as a new map from a data map plus etime and eid.
 */
package com.galvovex.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SetParamsListSend {
	/**
	 * 一条事件记录：datamap 的全部字段，加上客户端时间 etime 与事件 eid
	 */
	public Map<String, Object> Listsetmap(Context context, String event, String etime, String eid, Map<String, Object> datamap) {
		// Copying leaves the caller's datamap untouched, and etime and eid are put afterwards, so
		// they replace keys of the same name.
		Map<String, Object> map = new HashMap<String, Object>(datamap);
		map.put("etime", etime);
		map.put("eid", eid);
		return map;
	}
}
