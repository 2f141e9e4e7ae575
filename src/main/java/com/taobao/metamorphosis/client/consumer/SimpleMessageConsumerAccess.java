package com.taobao.metamorphosis.client.consumer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Lives in the consumer package to reach the registry accessor of SimpleMessageConsumer.
 */
public class SimpleMessageConsumerAccess {
    /**
     * MessageConsumerProxy uses this after completeSubscribe to replay subscriptions on a rebuilt
     * consumer.
     */
    public static ConcurrentHashMap<String, SubscriberInfo> getTopicSubcriberRegistry(
            SimpleMessageConsumer simpleMessageConsumer) {
        return simpleMessageConsumer.getTopicSubcriberRegistry();
    }
}
