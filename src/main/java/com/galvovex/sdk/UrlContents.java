/*
 * Static batch-commit address, a local default; the test repoints it.
 */
package com.galvovex.sdk;

public class UrlContents {
	/** 批量提交事件的地址，由应用设置 */
	public static String batchcommit = "http://127.0.0.1:8080/batchcommit";
}
