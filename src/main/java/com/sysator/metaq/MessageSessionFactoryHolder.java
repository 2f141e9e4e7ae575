/*
 * Creates one AsyncMetaMessageSessionFactory from the given client config when the holder is
 * constructed, so a failure to build it surfaces as MetaClientException from the constructor.
 */
package com.sysator.metaq;

import com.taobao.metamorphosis.client.MetaClientConfig;
import com.taobao.metamorphosis.client.extension.AsyncMessageSessionFactory;
import com.taobao.metamorphosis.client.extension.AsyncMetaMessageSessionFactory;
import com.taobao.metamorphosis.exception.MetaClientException;

/**
 * 持有会话工厂，交给代理的 configChanged 用以重建生产者和消费者
 */
public class MessageSessionFactoryHolder {

	private AsyncMessageSessionFactory messageSessionFactory;

	public MessageSessionFactoryHolder(MetaClientConfig metaClientConfig) throws MetaClientException {
		this.messageSessionFactory = new AsyncMetaMessageSessionFactory(metaClientConfig);
	}

	/**
	 * Returns the same factory on every call; ProxyTest overrides this method to watch a proxy
	 * while it rebuilds.
	 */
	public AsyncMessageSessionFactory getMessageSessionFactory() {
		return messageSessionFactory;
	}
}
