/*
 * A JSON object holding only sound_url, which MessageContentIOS nests under extra.
 */
package com.sysator.metaq.pushvo;

import org.json.simple.JSONObject;

/**
 * iOS 消息的 extra 部分：通知声音
 */
@SuppressWarnings("unchecked")
public class ExtraIOS extends JSONObject {

	private static final long serialVersionUID = 1L;

	public ExtraIOS(String soundUrl) {
		put("sound_url", soundUrl);
	}
}
