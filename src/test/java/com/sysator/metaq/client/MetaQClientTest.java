/*
 * Checks the two client beans against the local broker: that a send arrives, that a malformed
 * percent escape is rejected without putting anything on the topic, and that every subscription
 * prints each message of its topic.
 */
package com.sysator.metaq.client;

import com.sysator.metaq.TestHosts;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

import static org.junit.Assert.*;

public class MetaQClientTest {

	@Test
	public void sendPutsTheMessageOnTheTopicAndAMalformedEscapeThrowsBeforeSending() throws Exception {
		// Subscribes before sending, so both sends below reach this queue.
		BlockingQueue<String> received = TestHosts.subscribe("send-test");
		MetaQProviderClinet provider = TestHosts.program().getBean(MetaQProviderClinet.class);
		try {
			provider.send("exampletopic", "malformed %zz");
			fail();
		} catch (IllegalArgumentException e) {
		}
		String message = "send " + System.nanoTime();
		assertTrue(provider.send("exampletopic", message));
		// The messages received before the marker must not include the malformed one, which shows
		// the failed send put nothing on the topic.
		assertFalse(TestHosts.receiveUntil(received, message).toString().contains("%zz"));
	}

	@Test
	public void eachSubscribePrintsTheMessagesOfItsTopic() throws Exception {
		ApplicationContext program = TestHosts.program();
		PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			MetaQConsumerClinet consumer = program.getBean(MetaQConsumerClinet.class);
			assertEquals("0", consumer.subscribe("exampletopic", "subscribe-test-1", 1024 * 1024));
			assertEquals("0", consumer.subscribe("exampletopic", "subscribe-test-2", 1024 * 1024));
			final String message = "subscribe " + System.nanoTime();
			program.getBean(MetaQProviderClinet.class).send("exampletopic", message);
			// With limit -1 split keeps trailing empty pieces, so two printed copies of the
			// message give exactly three pieces, one copy per subscription.
			TestHosts.await(() -> printed.toString().split(message, -1).length == 3);
		} finally {
			// Restores System.out even when the wait fails, so later tests print normally.
			System.setOut(out);
		}
	}
}
