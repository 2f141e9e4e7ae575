/*
 * Wraps an asynchronous producer so it can be rebuilt on a new session factory while keeping its
 * published topics. The async calls are forwarded to the current target with a cast, and
 * configChanged reuses the parent's flag and rePublish so the swap follows the same sequence as
 * the synchronous proxy.
 */
package com.sysator.metaq.wrapper;

import com.sysator.metaq.MessageSessionFactoryHolder;
import com.taobao.metamorphosis.Message;
import com.taobao.metamorphosis.client.extension.producer.AsyncMessageProducer;

import java.util.concurrent.TimeUnit;

public class AsyncMessageProducerProxy extends MessageProducerProxy implements AsyncMessageProducer {

    public AsyncMessageProducerProxy(AsyncMessageProducer target) {
        super(target);
    }

    @Override
    public void asyncSendMessage(Message message) {
        ((AsyncMessageProducer)target).asyncSendMessage(message);
    }

    @Override
    public void asyncSendMessage(Message message, long timeout, TimeUnit unit) {
        ((AsyncMessageProducer)target).asyncSendMessage(message, timeout, unit);
    }

    @Override
    public void setIgnoreMessageProcessor(IgnoreMessageProcessor ignoreMessageProcessor) {
        ((AsyncMessageProducer)target).setIgnoreMessageProcessor(ignoreMessageProcessor);
    }

    @Override
    public <T> void configChanged(T t) {
        isRebuilding = true;
        try {
            MessageSessionFactoryHolder holder = (MessageSessionFactoryHolder)t;
            // The new producer keeps the old one's partition selector and must be async, since the
            // forwarding methods cast target to AsyncMessageProducer.
            target = holder.getMessageSessionFactory().createAsyncProducer(target.getPartitionSelector());
            rePublish();
        } finally {
            isRebuilding = false;
        }
    }
}
