/*
 * Event names; a stored row whose urlsign matches none of them, like pageview, is expected to stay
 * unsent.
 */
package com.galvovex.sdk;

/**
 * 事件类型，名称即事件表 urlsign 列中保存的值
 */
public enum AppEvents {
	appinit, appclose, columnclick, articleclick, articleShow, articlecomment, articlefavorite,
	articlereturn, recshow, articleshare, articleview, nofavarticle, articlelike
}
