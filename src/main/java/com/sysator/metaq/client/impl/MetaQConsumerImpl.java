package com.sysator.metaq.client.impl;

import com.sysator.metaq.client.MetaQConsumerClinet;
import com.taobao.metamorphosis.client.extension.spring.DefaultMessageListener;
import com.taobao.metamorphosis.client.extension.spring.MessageListenerContainer;
import com.taobao.metamorphosis.client.extension.spring.MetaqMessage;
import com.taobao.metamorphosis.client.extension.spring.MetaqTopic;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 消息消费端
 */
public class MetaQConsumerImpl implements MetaQConsumerClinet {

	@Autowired
	private MessageListenerContainer listenerContainer;

	/**
	 * Each call hands its topic and printing listener to the single injected container as its only
	 * subscriber, which subscribes them on a consumer of their own, so earlier subscriptions hold.
	 * The method always returns "0".
	 */
	@Override// 订阅TOPIC
	public String subscribe(String topic, String group, int maxSize)
			throws Exception {
		MetaqTopic metaqTopic = new MetaqTopic();
		metaqTopic.setTopic(topic);
        metaqTopic.setMaxBufferSize(maxSize);
        metaqTopic.setGroup(group);
        listenerContainer.setSubscribers(Collections.singletonMap(metaqTopic, new DefaultMessageListener<String>() {
            public void onReceiveMessages(MetaqMessage<String> msg) {
                System.out.println(new String(msg.getData()));
            }
        })); 
        // This runs last so that the container starts with the topic and listener set above.
        listenerContainer.afterPropertiesSet();
		return "0";
	}
	
}
