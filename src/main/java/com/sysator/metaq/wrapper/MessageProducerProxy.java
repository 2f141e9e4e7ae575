/*
 * Wraps a producer and records which topics it published and its default topic, so it can be
 * replaced by a producer from a new session factory and restored to the same state. configChanged
 * swaps target under the isRebuilding flag and then calls rePublish. During that window the
 * synchronous sendMessage overloads fail fast through checkState, while the other methods forward
 * straight to whichever target is current.
 */
package com.sysator.metaq.wrapper;

import com.sysator.metaq.MessageSessionFactoryHolder;
import com.taobao.metamorphosis.Message;
import com.taobao.metamorphosis.client.producer.MessageProducer;
import com.taobao.metamorphosis.client.producer.PartitionSelector;
import com.taobao.metamorphosis.client.producer.SendMessageCallback;
import com.taobao.metamorphosis.client.producer.SendResult;
import com.taobao.metamorphosis.exception.MetaClientException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MessageProducerProxy implements MessageProducer, Configurable {
    protected MessageProducer target;

    /**
     * Topics registered through publish or setDefaultTopic; being a set, a repeated topic is
     * stored once. For example, setDefaultTopic("a") then publish("b") leaves {a, b}, and a
     * rebuild sets default a, then publishes a and b.
     */
    protected Set<String> topics = new HashSet<String>(5);

    /**
     * The topic passed to setDefaultTopic, set again on the new target by rePublish.
     */
    protected String defaultTopic;

    /**
     * Volatile so that a send on another thread sees a rebuild started by configChanged.
     */
    protected volatile boolean isRebuilding = false;

    public MessageProducerProxy(MessageProducer target) {
        this.target = target;
    }

    @Override
    public void publish(String topic) {
        target.publish(topic);
        // Recorded after the target call, so a topic whose publish throws is not replayed on
        // rebuild.
        topics.add(topic);
    }

    protected void rePublish() {
        // The default topic is set first: the producer ignores setDefaultTopic for a topic it has
        // already published.
        if (defaultTopic != null) {
            target.setDefaultTopic(defaultTopic);
        }
        for (String topic : topics) {
            target.publish(topic);
        }
    }

    @Override
    public void setDefaultTopic(String topic) {
        target.setDefaultTopic(topic);
        topics.add(topic);
        defaultTopic = topic;
    }

    @Override
    public SendResult sendMessage(Message message) throws MetaClientException, InterruptedException {
        checkState();
        return target.sendMessage(message);
    }

    /**
     * Callback sends skip checkState and go to whichever target is current, even during a rebuild.
     */
    @Override
    public void sendMessage(Message message, SendMessageCallback cb, long time, TimeUnit unit)  {
        target.sendMessage(message, cb, time, unit);
    }

    @Override
    public void sendMessage(Message message, SendMessageCallback cb)  {
        target.sendMessage(message, cb);
    }

    @Override
    public SendResult sendMessage(Message message, long timeout, TimeUnit unit) throws MetaClientException,
            InterruptedException {
        checkState();
        return target.sendMessage(message, timeout, unit);
    }

    @Override
    public void shutdown() throws MetaClientException {
        target.shutdown();
    }

    @Override
    public PartitionSelector getPartitionSelector() {
        return target.getPartitionSelector();
    }

    @Override
    @Deprecated
    public boolean isOrdered() {
        return target.isOrdered();
    }

    @Override
    public void beginTransaction() throws MetaClientException {
        target.beginTransaction();
    }

    @Override
    public void setTransactionRequestTimeout(long time, TimeUnit timeUnit) {
        target.setTransactionRequestTimeout(time, timeUnit);

    }

    @Override
    public int getTransactionTimeout() throws MetaClientException {
        return target.getTransactionTimeout();
    }

    @Override
    public void setTransactionTimeout(int seconds) throws MetaClientException {
        target.setTransactionTimeout(seconds);
    }

    @Override
    public void rollback() throws MetaClientException {
        target.rollback();
    }

    @Override
    public void commit() throws MetaClientException {
        target.commit();
    }

    /**
     * Package-private guard called only by the two synchronous sendMessage overloads; it throws
     * MetaClientException while a rebuild is under way.
     */
    void checkState() throws MetaClientException{
        if (isRebuilding) {
            throw new MetaClientException("client is re building");
        }
    }

    @Override
    public <T> void configChanged(T t) {
        // The flag is raised before the swap and cleared after every topic is republished, or when
        // the rebuild throws.
        isRebuilding = true;
        try {
            MessageSessionFactoryHolder holder = (MessageSessionFactoryHolder)t;
            // The new producer keeps the old one's partition selector, and target is replaced
            // before rePublish so the topics are registered on the new producer.
            target = holder.getMessageSessionFactory().createProducer(target.getPartitionSelector());
            rePublish();
        } finally {
            isRebuilding = false;
        }
    }
}
