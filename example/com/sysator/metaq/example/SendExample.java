/*
 * Subscribes the group example-group to the topic in args[0] with a one-megabyte maximum, then
 * sends args[1] to that topic and prints the send result.
 */
package com.sysator.metaq.example;

import com.sysator.metaq.client.MetaQConsumerClinet;
import com.sysator.metaq.client.MetaQProviderClinet;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例：调用程序订阅一个 topic 并向它发送一条消息，订阅者把收到的消息打印出来。
 * 用法：SendExample topic 消息
 */
public class SendExample {

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("metaq-client.xml");
		context.getBean(MetaQConsumerClinet.class).subscribe(args[0], "example-group", 1024 * 1024);
		System.out.println("发送结果:" + context.getBean(MetaQProviderClinet.class).send(args[0], args[1]));
		// Keeps the JVM up long enough for the subscription to receive the message before the
		// context closes.
		Thread.sleep(5000);
		context.close();
	}
}
