/*
 * Adds description, notify_type and extra to the Android fields; the payload is still set through
 * setPayload after construction.
 */
package com.sysator.metaq.pushvo;

/**
 * 推送消息内容（iOS），带通知描述、通知类型和 extra
 */
@SuppressWarnings("unchecked")
public class MessageContentIOS extends MessageContent {

	private static final long serialVersionUID = 1L;

	public MessageContentIOS(String packageName, int passThrough, String description, int notifyType, ExtraIOS extra) {
		super(packageName, passThrough);
		put("description", description);
		put("notify_type", notifyType);
		// Stored as a nested JSON object, so it serializes inside this one.
		put("extra", extra);
	}
}
