/*
 * Loads applicationContext.xml and then blocks the main thread for good, so the beans that context
 * creates keep running.
 */
package com.sysator.metaq;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 启动推送服务：加载 Spring 配置，注册推送监听，直到进程被停止
 */
public class Main {

	private static Logger _logger = Logger.getLogger(Main.class);

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		// When the JVM exits, for example on a termination signal, the hook closes the context and
		// its beans.
		context.registerShutdownHook();
		_logger.info("==============推送服务已启动============");
		// A thread joining itself never returns.
		Thread.currentThread().join();
	}
}
