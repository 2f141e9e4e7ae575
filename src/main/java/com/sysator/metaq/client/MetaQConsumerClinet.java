/*
 * Subscribes a consumer group to a topic; MetaQClientTest expects the result "0".
 */
package com.sysator.metaq.client;

/**
 * 消息消费端
 */
public interface MetaQConsumerClinet {

	public String subscribe(String topic, String group, int maxSize) throws Exception;
}
