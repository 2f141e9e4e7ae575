package com.sysator.metaq.pushvo;

/**
 * 一条 iOS 推送
 */
public class MessagesIOS extends Messages {

	private static final long serialVersionUID = 1L;
}
