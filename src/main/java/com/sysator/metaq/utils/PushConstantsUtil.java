package com.sysator.metaq.utils;

/**
 * 推送常量
 */
public class PushConstantsUtil {

	/** 透传消息 */
	public static final int TOUCHUAN_MSG_PASS_THROUGH = 1;
}
