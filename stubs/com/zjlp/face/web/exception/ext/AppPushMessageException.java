package com.zjlp.face.web.exception.ext;

/**
 * 替身：代替 Web 服务端的同名异常，保存推送消息失败时抛出
 */
public class AppPushMessageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AppPushMessageException(Throwable cause) {
		super(cause);
	}
}
