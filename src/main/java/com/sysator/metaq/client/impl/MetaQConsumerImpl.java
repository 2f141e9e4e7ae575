package com.sysator.metaq.client.impl;

import com.sysator.metaq.client.MetaQConsumerClinet;
import com.taobao.metamorphosis.client.extension.spring.DefaultMessageListener;
import com.taobao.metamorphosis.client.extension.spring.MessageListenerContainer;
import com.taobao.metamorphosis.client.extension.spring.MetaqMessage;
import com.taobao.metamorphosis.client.extension.spring.MetaqTopic;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 消息消费端
 */
public class MetaQConsumerImpl implements MetaQConsumerClinet {

	@Autowired
	private MessageListenerContainer listenerContainer;

	/**
	 * Each call replaces the default topic and listener on the single injected container, so only
	 * the latest subscription holds. The method always returns "0".
	 */
	@Override// 订阅TOPIC
	public String subscribe(String topic, String group, int maxSize)
			throws Exception {
		MetaqTopic metaqTopic = new MetaqTopic();
		metaqTopic.setTopic(topic);
        metaqTopic.setMaxBufferSize(maxSize);
        metaqTopic.setGroup(group);
        listenerContainer.setDefaultTopic(metaqTopic);
        listenerContainer.setDefaultMessageListener(new DefaultMessageListener<String>() {
            public void onReceiveMessages(MetaqMessage<String> msg) {
                String d = new String(msg.getData());
                System.out.println(d);
            }
        }); 
        // This runs last so that the container starts with the topic and listener set above.
        listenerContainer.afterPropertiesSet();
		return "0";
	}
	
}
