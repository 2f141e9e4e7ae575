/*
 * A JSON object whose target package and pass-through flag are fixed at construction; the payload
 * is added later through setPayload.
 */
package com.sysator.metaq.pushvo;

import org.json.simple.JSONObject;

/**
 * 推送消息内容（安卓），即 multi_messages 接口中每条消息的 message 部分
 */
@SuppressWarnings("unchecked")
public class MessageContent extends JSONObject {

	private static final long serialVersionUID = 1L;

	public MessageContent(String packageName, int passThrough) {
		put("restricted_package_name", packageName);
		// Stored as the given int; PushConstantsUtil defines 1 as the value for pass-through
		// messages.
		put("pass_through", passThrough);
	}

	public void setPayload(String payload) {
		put("payload", payload);
	}
}
