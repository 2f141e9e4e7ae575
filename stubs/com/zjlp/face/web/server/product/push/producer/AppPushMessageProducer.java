package com.zjlp.face.web.server.product.push.producer;

import com.zjlp.face.web.server.product.push.domain.AppPushMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * 替身：代替 Web 服务端保存推送消息记录，记录保存在内存并写日志
 */
public class AppPushMessageProducer {

	private Logger _logger = Logger.getLogger(this.getClass());

	private List<AppPushMessage> appPushMessages = new CopyOnWriteArrayList<AppPushMessage>();

	public void addAppPushMessage(AppPushMessage appPushMessage) {
		appPushMessages.add(appPushMessage);
		_logger.info("保存推送消息:" + appPushMessage);
	}

	public List<AppPushMessage> getAppPushMessages() {
		return appPushMessages;
	}
}
