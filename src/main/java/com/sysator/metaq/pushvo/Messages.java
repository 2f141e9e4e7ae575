/*
 * One entry of a MessageSet; target is stored as a plain string and message nests a MessageContent
 * object.
 */
package com.sysator.metaq.pushvo;

import org.json.simple.JSONObject;

/**
 * 一条推送：目标（regId 或别名）和消息内容
 */
@SuppressWarnings("unchecked")
public class Messages extends JSONObject {

	private static final long serialVersionUID = 1L;

	public void setTarget(String target) {
		put("target", target);
	}

	public void setMessage(MessageContent message) {
		put("message", message);
	}
}
