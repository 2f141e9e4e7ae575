/*
 * Sends a message to a topic, given as raw bytes or as text, and reports success as a boolean.
 */
package com.sysator.metaq.client;

/**
 * 消息提供者
 */
public interface MetaQProviderClinet {

	public boolean send(String topic, byte[] message) throws Exception;

	public boolean send(String topic, String message) throws Exception;
}
