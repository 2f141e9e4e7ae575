/*
 * Publishes messages to a MetaQ topic through the injected MetaqTemplate and reports success as a
 * boolean. The String overload turns the text into bytes and hands them to the byte-array
 * overload. That overload logs a URL-decoded copy, sends the original bytes and logs the broker's
 * error message when the send fails.
 */
package com.sysator.metaq.client.impl;

import com.sysator.metaq.client.MetaQProviderClinet;
import com.taobao.metamorphosis.client.extension.spring.MessageBuilder;
import com.taobao.metamorphosis.client.extension.spring.MetaqTemplate;
import com.taobao.metamorphosis.client.producer.SendResult;

import java.net.URLDecoder;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息提供者的实现类
 */
@Service("metaQProviderClinet")
public class MetaQProviderImpl implements MetaQProviderClinet {

	Logger _logger = Logger.getLogger(getClass());
	
	@Autowired
	private MetaqTemplate metaqTemplate;

	public MetaqTemplate getMetaqTemplate() {
		return metaqTemplate;
	}

	public void setMetaqTemplate(MetaqTemplate metaqTemplate) {
		this.metaqTemplate = metaqTemplate;
	}

	@Override
	public boolean send(String topic, byte[] message) throws Exception {
		// The decoded text is only logged; the bytes sent below are the undecoded original. A
		// malformed percent sequence makes decode throw before anything is sent.
		String dastr=URLDecoder.decode(new String(message),"UTF-8");
     	_logger.info("==============METAQ准备发送============");
     	_logger.info("METAQ发送内容："+dastr);
		SendResult sendResult = metaqTemplate.send(MessageBuilder.withTopic(topic)
				.withPayload(message));
		_logger.info("==============METAQ发送完成============");
		if (!sendResult.isSuccess()) {
			_logger.error(sendResult.getErrorMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean send(String topic, String message) throws Exception {
		// getBytes uses the platform default charset.
		return this.send(topic, message.getBytes());
	}

}
