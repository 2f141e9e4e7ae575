package com.sysator.metaq.pushvo;

/**
 * 一批 iOS 推送
 */
public class MessageSetIOS extends MessageSet {

	private static final long serialVersionUID = 1L;
}
