/*
 * Shares one set of local hosts and one application context among all tests in the JVM, both
 * created on the first call to program(). Tests act through the context's beans and check outcomes
 * by polling: requests() filters what MiPushStandIn has recorded, await() retries a condition, and
 * subscribe() with receiveUntil() reads messages off exampletopic.
 */
package com.sysator.metaq;

import com.sysator.metaq.local.LocalHosts;
import com.sysator.metaq.local.MiPushStandIn;

import com.taobao.metamorphosis.Message;
import com.taobao.metamorphosis.client.MessageSessionFactory;
import com.taobao.metamorphosis.client.consumer.ConsumerConfig;
import com.taobao.metamorphosis.client.consumer.MessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONValue;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * 测试用：每个 JVM 启动一次本机主机（ZooKeeper、broker、推送替身）和推送服务本身（如 Main 所加载）
 */
public class TestHosts {

	/**
	 * Public and non-final because DateMessageListenerTest replaces it after stopping the push
	 * server.
	 */
	public static MiPushStandIn push;

	private static ClassPathXmlApplicationContext program;

	public static synchronized ClassPathXmlApplicationContext program() throws Exception {
		if (program == null) {
			// The timestamp gives every run its own data directory, so ZooKeeper and broker files
			// from earlier runs are not reused.
			push = LocalHosts.start("target/test-hosts-" + System.currentTimeMillis());
			program = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return program;
	}

	/** 推送替身收到的、参数中含 marker（JSON 转义后）的请求 */
	public static List<MiPushStandIn.Request> requests(String marker) {
		List<MiPushStandIn.Request> list = new ArrayList<MiPushStandIn.Request>();
		for (MiPushStandIn.Request request : push.requests) {
			// Markers are escaped first because the messages parameter holds JSON text: a marker
			// {"mark":"1"} shows up there as {\"mark\":\"1\"}.
			if (request.params.toString().contains(JSONValue.escape(marker))) {
				list.add(request);
			}
		}
		return list;
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		// Checks every 100 ms for up to 60 seconds; an exception thrown by the condition ends the
		// wait at once instead of being retried.
		for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				fail("等待超时");
			}
		}
	}

	/** 把收到的消息文本放进 received 的监听 */
	public static MessageListener collector(final BlockingQueue<String> received) {
		return new MessageListener() {
			public void recieveMessages(Message message) {
				received.add(new String(message.getData()));
			}

			public Executor getExecutor() {
				return null;
			}
		};
	}

	/** 以新的分组订阅 exampletopic，收到的消息文本放进返回的队列 */
	public static BlockingQueue<String> subscribe(String group) throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Each test passes its own group, so the returned queue is not shared with other
		// consumers.
		program().getBean(MessageSessionFactory.class).createConsumer(new ConsumerConfig(group))
				.subscribe("exampletopic", 1024 * 1024, collector(received)).completeSubscribe();
		return received;
	}

	/** 取出收到的消息直到 message，返回在它之前收到的 */
	public static List<String> receiveUntil(BlockingQueue<String> received, String message) throws InterruptedException {
		List<String> before = new ArrayList<String>();
		// poll gives null after 60 silent seconds, and the assertNotNull then fails; messages that
		// came before the marker are kept, so leftovers from earlier sends are skipped rather than
		// mistaken for it.
		for (String got; !message.equals(got = received.poll(60, TimeUnit.SECONDS)); before.add(got)) {
			assertNotNull("等待超时", got);
		}
		return before;
	}
}
