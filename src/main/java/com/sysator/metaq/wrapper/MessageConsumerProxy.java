/*
 * Wraps a consumer so its subscriptions can be replayed on a new consumer when the session factory
 * changes. The proxy keeps two pieces of state across rebuilds: the consumer config captured at
 * construction and the subscriber registry read after completeSubscribe. configChanged builds a
 * consumer from that config, re-subscribes each registered topic with its max size and listener,
 * then completes the subscription again.
 */
package com.sysator.metaq.wrapper;

import com.sysator.metaq.MessageSessionFactoryHolder;
import com.taobao.metamorphosis.client.consumer.ConsumerConfig;
import com.taobao.metamorphosis.client.consumer.MessageConsumer;
import com.taobao.metamorphosis.client.consumer.MessageListener;
import com.taobao.metamorphosis.client.consumer.RejectConsumptionHandler;
import com.taobao.metamorphosis.client.consumer.SimpleMessageConsumer;
import com.taobao.metamorphosis.client.consumer.SimpleMessageConsumerAccess;
import com.taobao.metamorphosis.client.consumer.SubscriberInfo;
import com.taobao.metamorphosis.client.consumer.storage.OffsetStorage;
import com.taobao.metamorphosis.exception.MetaClientException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageConsumerProxy implements Configurable {

    private MessageConsumer target;

    private ConsumerConfig consumerConfig;

    /**
     * Filled only by completeSubscribe, so it stays null until the first subscription completes.
     */
    private ConcurrentHashMap<String, SubscriberInfo> topicSubcriberRegistry;

    public MessageConsumerProxy(MessageConsumer messageConsumer) {
        this.target = messageConsumer;
        consumerConfig = target.getConsumerConfig();
    }

    public MessageConsumer subscribe(String topic, int maxSize, MessageListener messageListener)
        throws MetaClientException {
        return target.subscribe(topic, maxSize, messageListener);
    }

    public void completeSubscribe() throws MetaClientException {
        target.completeSubscribe();
        // The cast requires the target to be a SimpleMessageConsumer; the registry is read from it
        // so later rebuilds know each topic's max size and listener.
        topicSubcriberRegistry = SimpleMessageConsumerAccess.getTopicSubcriberRegistry((SimpleMessageConsumer)target);
    }

    public OffsetStorage getOffsetStorage() {
        return target.getOffsetStorage();
    }

    public void shutdown() throws MetaClientException {
        target.shutdown();
    }

    public ConsumerConfig getConsumerConfig() {
        return target.getConsumerConfig();
    }

    public RejectConsumptionHandler getRejectConsumptionHandler() {
        return target.getRejectConsumptionHandler();
    }

    public void setRejectConsumptionHandler(RejectConsumptionHandler rejectConsumptionHandler) {
        target.setRejectConsumptionHandler(rejectConsumptionHandler);

    }

    @Override
    public <T> void configChanged(T t) throws Exception {
        MessageSessionFactoryHolder holder = (MessageSessionFactoryHolder)t;
        target = holder.getMessageSessionFactory().createConsumer(consumerConfig);
        // Iterates the registry read from the old consumer, so completeSubscribe must have run
        // before this, or the field is still null.
        for (Map.Entry<String, SubscriberInfo> topicSub : topicSubcriberRegistry.entrySet()) {
            String topic = topicSub.getKey();
            SubscriberInfo subscriberInfo = topicSub.getValue();
            subscribe(topic, subscriberInfo.getMaxSize(), subscriberInfo.getMessageListener());
        }
        // Completing the new consumer also replaces the stored registry with the new consumer's,
        // so a later rebuild replays from that one.
        completeSubscribe();
    }
}
