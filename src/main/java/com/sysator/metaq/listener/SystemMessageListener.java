/*
 * Consumes MetaQ messages on the system topic only, URL-decodes the body and posts it as a single
 * pass-through push to the Xiaomi aliases endpoint. Other topics are ignored, and encoding or HTTP
 * failures are only logged.
 */
package com.sysator.metaq.listener;

import com.sysator.metaq.pushvo.MessageContent;
import com.sysator.metaq.pushvo.MessageSet;
import com.sysator.metaq.pushvo.Messages;
import com.sysator.metaq.utils.HttpClientUtils;
import com.sysator.metaq.utils.PushConstantsUtil;
import com.taobao.metamorphosis.client.extension.spring.DefaultMessageListener;
import com.taobao.metamorphosis.client.extension.spring.MetaqMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

public class SystemMessageListener extends DefaultMessageListener<String> {

	private Logger _logger = Logger.getLogger(this.getClass());
	
	@Override
	public void onReceiveMessages(MetaqMessage<String> msg) {
		byte[] data = msg.getData();
		String dastr;
		try {
			// Bytes are turned into text with the platform default charset before
			// percent-decoding.
			dastr = URLDecoder.decode(new String(data),"UTF-8");
			if( "systemtopic".equals(msg.getTopic())){	
				systemConsumer(dastr);
			} 
		} catch (UnsupportedEncodingException e) {
			_logger.error(msg.getTopic()+":"+e);
		}
	}

	/**
	 * 处理系统消息
	 * @param data
	 */
	public void systemConsumer(String data){

		MessageSet msgSet = new MessageSet();
		
		MessageContent content = new MessageContent("com.zjlp.bestface",PushConstantsUtil.TOUCHUAN_MSG_PASS_THROUGH);
		content.setPayload(data);
		// No target is set on this entry, unlike the per-device entries in DateMessageListener.
		// The decoded body goes out unchanged as the payload.
		Messages messages = new Messages();
		messages.setMessage(content);
		
		msgSet.add(messages);
		
		try {
			String encstr = msgSet.formURLEncoder("UTF-8");
			HttpClientUtils.getInstances().doSSLPost("https://api.xmpush.xiaomi.com/v2/multi_messages/aliases","UTF-8", encstr,null);
		} catch (Exception e) {
			_logger.error("系统消息"+data+"发送PUSH失败:"+e);
		}
	}
	
	
}
