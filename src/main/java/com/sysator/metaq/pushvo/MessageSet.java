/*
 * A JSON array of Messages entries that turns itself into the body of a form POST.
 */
package com.sysator.metaq.pushvo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.simple.JSONArray;

/**
 * 一批推送，编码为 multi_messages 接口的表单：messages=JSON 数组
 */
public class MessageSet extends JSONArray {

	private static final long serialVersionUID = 1L;

	public String formURLEncoder(String charset) throws UnsupportedEncodingException {
		// URLEncoder writes spaces as '+', as form bodies expect; an unknown charset name throws
		// UnsupportedEncodingException.
		return "messages=" + URLEncoder.encode(toJSONString(), charset);
	}
}
