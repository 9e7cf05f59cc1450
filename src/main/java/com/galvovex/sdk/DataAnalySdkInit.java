/*
 * Holds the app id in a static field shared across the process.
 */
package com.galvovex.sdk;

public class DataAnalySdkInit {
	/** 应用id，由应用在发送前设置 */
	public static String appid;
}
