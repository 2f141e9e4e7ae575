/*
 * Checks the producer, async producer and consumer proxies across configChanged, which takes a
 * MessageSessionFactoryHolder and rebuilds the wrapped client from that holder's factory. Each
 * test makes its own factory, shuts it down, and expects the proxy to keep working through the new
 * holder's factory. A null holder is expected to throw NullPointerException and leave the old
 * client usable.
 */
package com.sysator.metaq.wrapper;

import com.sysator.metaq.MessageSessionFactoryHolder;
import com.sysator.metaq.TestHosts;
import com.sysator.metaq.client.MetaQProviderClinet;
import com.taobao.metamorphosis.Message;
import com.taobao.metamorphosis.client.MetaClientConfig;
import com.taobao.metamorphosis.client.consumer.ConsumerConfig;
import com.taobao.metamorphosis.client.extension.AsyncMessageSessionFactory;
import com.taobao.metamorphosis.client.producer.PartitionSelector;
import com.taobao.metamorphosis.client.producer.RoundRobinPartitionSelector;
import com.taobao.metamorphosis.utils.ZkUtils.ZKConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class ProxyTest {

	@Before
	public void setUp() throws Exception {
		// Starts the shared hosts that these factories connect to.
		TestHosts.program();
	}

	private static MetaClientConfig config() {
		MetaClientConfig config = new MetaClientConfig();
		config.setZkConfig(new ZKConfig("127.0.0.1:2181", 30000, 30000, 5000));
		return config;
	}

	/**
	 * Every call builds a new factory with its own connections.
	 */
	private static MessageSessionFactoryHolder holder() throws Exception {
		return new MessageSessionFactoryHolder(config());
	}

	private static Message message(String text) {
		return new Message("exampletopic", text.getBytes());
	}

	/** 重建失败后，同步发送仍然可用 */
	private static void sendsAfterAFailedRebuild(MessageProducerProxy proxy) throws Exception {
		try {
			// A null holder fails with NullPointerException; the send after it shows the failure
			// left the old producer in place.
			proxy.configChanged(null);
			fail();
		} catch (NullPointerException e) {
		}
		assertTrue(proxy.sendMessage(message("after a failed rebuild")).isSuccess());
	}

	@Test
	public void producerProxySendsThroughTheNewFactoryWithItsDefaultTopicAndRefusesSendsWhileRebuilding() throws Exception {
		MessageSessionFactoryHolder old = holder();
		final MessageProducerProxy proxy = new MessageProducerProxy(old.getMessageSessionFactory().createProducer());
		proxy.setDefaultTopic("exampletopic");
		sendsAfterAFailedRebuild(proxy);
		final List<String> duringRebuild = new ArrayList<String>();
		// Sends through the proxy from inside getMessageSessionFactory, which the rebuild calls,
		// to see how the proxy acts in mid-rebuild.
		MessageSessionFactoryHolder holder = new MessageSessionFactoryHolder(config()) {
			public AsyncMessageSessionFactory getMessageSessionFactory() {
				try {
					proxy.sendMessage(message("rebuilding"));
				} catch (Exception e) {
					duringRebuild.add(e.getMessage());
				}
				return super.getMessageSessionFactory();
			}
		};
		// The old factory is shut down first, so later sends cannot go through it.
		old.getMessageSessionFactory().shutdown();
		proxy.configChanged(holder);
		// The test expects exactly one send during the rebuild, refused with this message.
		assertEquals(Arrays.asList("client is re building"), duringRebuild);
		assertTrue(proxy.sendMessage(message("producer proxy")).isSuccess());
		// 没有发布过的 goodtopic 经默认 topic 的 broker 发送
		assertTrue(proxy.sendMessage(new Message("goodtopic", "{\"userId\":9,\"userType\":1}".getBytes())).isSuccess());
	}

	@Test
	public void asyncProducerProxyKeepsItsSelectorAndSendsAfterConfigChanged() throws Exception {
		BlockingQueue<String> received = TestHosts.subscribe("async-proxy-test");
		MessageSessionFactoryHolder old = holder();
		// The same selector instance must still be in use after the rebuild.
		PartitionSelector selector = new RoundRobinPartitionSelector();
		AsyncMessageProducerProxy proxy = new AsyncMessageProducerProxy(old.getMessageSessionFactory().createAsyncProducer(selector));
		proxy.publish("exampletopic");
		sendsAfterAFailedRebuild(proxy);
		old.getMessageSessionFactory().shutdown();
		proxy.configChanged(holder());
		assertSame(selector, proxy.getPartitionSelector());
		String text = "async proxy " + System.nanoTime();
		// The async send gives nothing to assert, so its arrival on the subscribed queue is the
		// check.
		proxy.asyncSendMessage(message(text));
		TestHosts.receiveUntil(received, text);
	}

	@Test
	public void consumerProxyReplaysItsSubscriptionsOnTheNewFactory() throws Exception {
		MessageSessionFactoryHolder old = holder();
		ConsumerConfig config = new ConsumerConfig("consumer-proxy-test");
		try {
			// A consumer proxy that has never subscribed is expected to throw NullPointerException
			// on configChanged.
			new MessageConsumerProxy(old.getMessageSessionFactory().createConsumer(config)).configChanged(holder());
			fail();
		} catch (NullPointerException e) {
		}
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		MessageConsumerProxy proxy = new MessageConsumerProxy(old.getMessageSessionFactory().createConsumer(config));
		// Subscriptions made through the proxy are what configChanged must replay on the new
		// factory.
		proxy.subscribe("exampletopic", 1024 * 1024, TestHosts.collector(received));
		proxy.completeSubscribe();
		old.getMessageSessionFactory().shutdown();
		proxy.configChanged(holder());
		String text = "consumer proxy " + System.nanoTime();
		// Sent through the program's provider bean, since the old factory is shut down by now.
		TestHosts.program().getBean(MetaQProviderClinet.class).send("exampletopic", text);
		TestHosts.receiveUntil(received, text);
	}
}
