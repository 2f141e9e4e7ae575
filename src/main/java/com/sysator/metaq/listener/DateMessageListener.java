/*
 * Consumes MetaQ messages, URL-decodes each body and routes it by topic: five topics get per-user
 * pushes, one gets a broadcast, and any other topic is ignored. For per-user messages it reads the
 * JSON body, looks up the user's registered devices and stores one push record per device. It then
 * posts separate batches to the Xiaomi push HTTP API, one for Android devices and two for iOS
 * package variants. Broadcasts go through MiPushMessage and are stored as a single record. Push
 * failures are logged per batch, while a storage failure propagates out of onReceiveMessages.
 */
package com.sysator.metaq.listener;

import com.sysator.metaq.pushvo.ExtraIOS;
import com.sysator.metaq.pushvo.MessageContent;
import com.sysator.metaq.pushvo.MessageContentIOS;
import com.sysator.metaq.pushvo.MessageSet;
import com.sysator.metaq.pushvo.MessageSetIOS;
import com.sysator.metaq.pushvo.Messages;
import com.sysator.metaq.pushvo.MessagesIOS;
import com.sysator.metaq.utils.HttpClientUtils;
import com.sysator.metaq.utils.PushConstantsUtil;
import com.taobao.metamorphosis.client.extension.spring.DefaultMessageListener;
import com.taobao.metamorphosis.client.extension.spring.MetaqMessage;
import com.zjlp.face.web.exception.ext.AppPushMessageException;
import com.zjlp.face.web.server.product.phone.domain.PhoneDevice;
import com.zjlp.face.web.server.product.phone.producer.PhoneDeviceProducer;
import com.zjlp.face.web.server.product.push.domain.AppPushMessage;
import com.zjlp.face.web.server.product.push.producer.AppPushMessageProducer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DateMessageListener extends DefaultMessageListener<String> {

	private Logger _logger = Logger.getLogger(this.getClass());
	
	private final static String DEFAULT = "default";
	
	public static final int ZERO =0;
	
	public static final int ONE = 1;
	
	public static final int TWO = 2;
	
	@Autowired
	private PhoneDeviceProducer phoneDeviceProducer;
	
	@Autowired
	private AppPushMessageProducer appPushMessageProducer;
	
	@Override
	public void onReceiveMessages(MetaqMessage<String> msg) {
		byte[] data = msg.getData();
		String dastr;
		try {
			// new String(data) uses the platform default charset before percent-decoding.
			// UnsupportedEncodingException is the only exception caught here, so failures thrown
			// by the consumers below reach the caller.
			dastr = URLDecoder.decode(new String(data),"UTF-8");
			if( "dealtopic".equals(msg.getTopic()) ||
					"goodtopic".equals(msg.getTopic()) ||
					"reservetopic".equals(msg.getTopic()) ||
					"circletopic".equals(msg.getTopic()) ||
					"systemtopic".equals(msg.getTopic())){	
				dealConsumer(dastr);
			} else if( "fancytopic".equals(msg.getTopic())){
				fancyConsumer(dastr);
			}
			
		} catch (UnsupportedEncodingException e) {
			_logger.error(msg.getTopic()+":", e);
		}
	}
	
	/**
	 * 处理订单、商品、预约、圈子及系统消息
	 * @param data
	 */
	public void dealConsumer(String data){
		
		// fromObject throws on a body that is not a JSON object. A missing userId or userType
		// stays null and a missing type becomes the empty string, while a non-numeric userId or
		// userType makes parseLong or parseInt throw.
		JSONObject obj = JSONObject.fromObject(data);
		
		Long userId = null;
		Object userIdObj = obj.get("userId");
		if( userIdObj!=null ){
			userId=Long.parseLong(userIdObj.toString());
		}
		Integer userType =null;
		Object userTypeObj= obj.get("userType");
		if( userTypeObj!=null){
			userType=Integer.parseInt(userTypeObj.toString());
		}
		String pushType ="";
		Object pushTypeObj = obj.get("type");
		if( pushTypeObj!=null ){
			pushType=pushTypeObj.toString();
		}
		String description="";
		Object descriptionObj =obj.get("description");
		// A missing or empty description falls back to the generic new-message text, which is used
		// only as the iOS notification text.
		if( descriptionObj ==null || "".equals(descriptionObj)){
			description="您有一条新消息";
		}else{
			description=descriptionObj.toString();
		}
		
		_logger.info("获取用户机器码:"+userId+","+userType);
		
		List<PhoneDevice> list =phoneDeviceProducer.findPhoneDevice(userId, userType);
		
		// A null or empty device list ends the method with nothing stored or pushed. Records are
		// saved before any push, so a save failure throws out of this method and no push is sent.
		if( null!=list&& !list.isEmpty()){
			//保存推送系统消息
			_savePushMessage(data, list,pushType);
			
			List<PhoneDevice> androidList = new ArrayList<PhoneDevice>();
			List<PhoneDevice> iOSList = new ArrayList<PhoneDevice>();
			// Device type 1 goes to the Android batch and type 2 to the iOS batches; a device of
			// any other type is pushed to nobody.
			for (PhoneDevice current : list) {
				if (current.getDeviceType() == 1) {
					androidList.add(current);
				} else if (current.getDeviceType() == 2) {
					iOSList.add(current);
				}
			}
			MessageSet msgSetAnd = new MessageSet();
			
			
			for (PhoneDevice userPushRelation : androidList) {
				
				// Each Android device gets one entry, addressed by its push user id and carrying
				// the raw JSON body as payload.
				MessageContent content = new MessageContent("com.zjlp.bestface",PushConstantsUtil.TOUCHUAN_MSG_PASS_THROUGH);
				content.setPayload(data);
				Messages messages = new Messages();
				messages.setTarget(userPushRelation.getPushUserId());
				messages.setMessage(content);
				msgSetAnd.add(messages);
			}

			MessageSetIOS msgSetIOS = new MessageSetIOS();
			for (PhoneDevice userPushRelation : iOSList) {
				MessageContentIOS content = new MessageContentIOS(
						"com.zjlp.bestfacein",
						PushConstantsUtil.TOUCHUAN_MSG_PASS_THROUGH,
						description,1,new ExtraIOS(DEFAULT));
				content.setPayload(data);
				MessagesIOS messages = new MessagesIOS();
				messages.setTarget(userPushRelation.getPushUserId());
				messages.setMessage(content);
				msgSetIOS.add(messages);
			}
			// The same iOS devices get a second batch that differs only in package name, so each
			// iOS device is targeted under both packages.
			MessageSetIOS msgSetIOSStore = new MessageSetIOS();
			for (PhoneDevice userPushRelation : iOSList) {
				MessageContentIOS content = new MessageContentIOS(
						"com.zjlp.bestface",
						PushConstantsUtil.TOUCHUAN_MSG_PASS_THROUGH,
						description,1,new ExtraIOS(DEFAULT));
				content.setPayload(data);
				MessagesIOS messages = new MessagesIOS();
				messages.setTarget(userPushRelation.getPushUserId());
				messages.setMessage(content);
				msgSetIOSStore.add(messages);
			}
			
			//ANDROID 推送
			if(!androidList.isEmpty()){
				// Each batch POST has its own try block, so a failed Android post does not stop
				// the iOS posts, and one failed iOS post does not stop the other.
				try{
					String encstrAnd = msgSetAnd.formURLEncoder("UTF-8");
					HttpClientUtils.getInstances().doSSLPost("https://api.xmpush.xiaomi.com/v2/multi_messages/regids","UTF-8", encstrAnd, ONE);
				}catch(Exception e){
					_logger.error("消息"+data+"发送安卓PUSH失败:", e);
				}
			}
			//IOS PUSH推送
			if( "6".equals(pushType)){ //类型6不做iOS推送
				iOSList.clear();
			}
			if(!iOSList.isEmpty()){
				//com.zjlp.bestfacein 包
				try{
					String encstrIOS = msgSetIOS.formURLEncoder("UTF-8");
					HttpClientUtils.getInstances().doSSLPost("https://sandbox.xmpush.xiaomi.com/v2/multi_messages/regids","UTF-8", encstrIOS, TWO);
				}catch(Exception e){
					_logger.error("消息"+data+"发送iOS PUSH失败:", e);
				}
				//com.zjlp.bestface 包
				try{
					String encstrIOS = msgSetIOSStore.formURLEncoder("UTF-8");
					HttpClientUtils.getInstances().doSSLPost("https://sandbox.xmpush.xiaomi.com/v2/multi_messages/regids","UTF-8", encstrIOS, 3);
				}catch(Exception e){
					_logger.error("消息"+data+"发送iOS PUSH失败:", e);
				}
			}
		}
	}
	
	/**
	 * 处理刷脸精选消息
	 * @param data
	 */
	public void fancyConsumer(String data){
		// Broadcasts to every device of each app rather than to one user's devices. The three
		// sends run in order inside one try, so an exception from one skips the later sends and
		// the stored record.
		MiPushMessage miPushMessage = new MiPushMessage("刷脸精选","您有一条新消息");
		try {
			miPushMessage.sendMessageToAndroid(data);
			miPushMessage.sendMessageToIOS(data);
			miPushMessage.sendMessageToIOSIn(data);
			
			AppPushMessage appPushMessage = new AppPushMessage();
			// The record always uses user id 0, device type 1 and message type 2, whatever the
			// audience.
			appPushMessage.setUserId(0L);
			appPushMessage.setDataStatus(1);
			appPushMessage.setDeviceType(1);
			appPushMessage.setIsRead(1);
			appPushMessage.setContent(data);
			appPushMessage.setMsgType(2);
			appPushMessage.setCreateTime(new Date());
			appPushMessage.setUpdateTime(new Date());
			appPushMessageProducer.addAppPushMessage(appPushMessage);
		} catch (Exception e) {
			_logger.error("消息"+data+"发送 PUSH失败:", e);
		}
	}

	/**
	 * Stores one record per Android (type 1) or iOS (type 2) device; a device of another type is
	 * skipped. Any failure, including a missing or non-numeric userId or type, is rethrown as
	 * AppPushMessageException.
	 */
	private void _savePushMessage(String data, List<PhoneDevice> phoneDeviceList,String pushType) {
		try {
			JSONObject obj = JSONObject.fromObject(data);
			Long userId = obj.getLong("userId");

			// msgType is parsed as an integer here, while dealConsumer keeps the same field as a
			// string for its type-6 check.
			Integer msgType = obj.getInt("type");

			for (PhoneDevice current : phoneDeviceList) {
				AppPushMessage appPushMessage = new AppPushMessage();
				appPushMessage.setUserId(userId);
				appPushMessage.setDataStatus(1);
				
				if (current.getDeviceType() == 1 || current.getDeviceType() == 2) {
					appPushMessage.setDeviceType(current.getDeviceType());
					appPushMessage.setIsRead(1);
					appPushMessage.setContent(data);
					appPushMessage.setMsgType(msgType);
					appPushMessage.setCreateTime(new Date());
					appPushMessage.setUpdateTime(new Date());
					appPushMessageProducer.addAppPushMessage(appPushMessage);
				}else{
					_logger.info("未知设备类型,消息不存储!");
					continue;
				}
			}
		} catch (Exception e) {
			_logger.error("保存PUSH消息失败:", e);
			throw new AppPushMessageException(e);
		}
	}

}
