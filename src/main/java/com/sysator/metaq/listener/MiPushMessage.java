/*
 * Broadcasts a title and description with an encrypted payload to every device of an app through
 * the Xiaomi push server SDK. Each send method selects the official channel, encrypts the payload
 * and builds a pass-through message restricted to one package name. It then broadcasts that
 * message with a sender built from its own app secret. The three methods differ only in that
 * secret and the package name, and the title and description are fixed at construction.
 */
package com.sysator.metaq.listener;

import com.sysator.metaq.utils.Base64;
import com.sysator.metaq.utils.PushConstantsUtil;
import com.sysator.metaq.utils.RSAUtil;
import com.xiaomi.xmpush.server.Constants;
import com.xiaomi.xmpush.server.Message;
import com.xiaomi.xmpush.server.Result;
import com.xiaomi.xmpush.server.Sender;

import org.apache.log4j.Logger;

public class MiPushMessage {
	
	private String title = "";
	
	private String description = "";
	
	private Logger _logger = Logger.getLogger(this.getClass());
	
	public MiPushMessage(String title,String description){
		this.title=title;
		this.description=description;
	}
	
	/**
	 * 发送消息到安卓平台
	 */
	public void sendMessageToAndroid(String messagePayload) throws Exception {
		// 使用官方通道（缺省通道）
		Constants.useOfficial();
		
		// 加密传输
		messagePayload = this.getEncryptedString(messagePayload);
			
		// 初始化Sender
		Sender sender = new Sender("YOUR_ANDROID_APP_SECRET");
		
		// 构造Message
		Message message = new Message.Builder().title(this.title).passThrough(PushConstantsUtil.TOUCHUAN_MSG_PASS_THROUGH).description(this.description).payload(messagePayload).restrictedPackageName("com.zjlp.bestface").notifyType(1).build();
		
		// The result is only logged, not checked, so a rejected broadcast returns normally.
		Result r = sender.broadcastAll(message, 0);
		
		_logger.info(r.toString());
	}
	
	/**
	 * 发送消息到IOS平台
	 */
	public void sendMessageToIOS(String messagePayload) throws Exception {
		// 使用官方通道（缺省通道）
		Constants.useOfficial();

		// 加密传输
		messagePayload = this.getEncryptedString(messagePayload);
		
		// 初始化Sender
		Sender sender = new Sender("YOUR_IOS_APP_SECRET");
		
		// 构造Message
		Message message = new Message.Builder().title(this.title).passThrough(PushConstantsUtil.TOUCHUAN_MSG_PASS_THROUGH).description(this.description).payload(messagePayload).restrictedPackageName("com.zjlp.bestface").notifyType(1).build();

		Result r = sender.broadcastAll(message, 0);

		_logger.info(r.toString());
	}

	/**
	 * 发送消息到IOS内部版
	 */
	public void sendMessageToIOSIn(String messagePayload) throws Exception {
		// 使用官方通道（缺省通道）
		Constants.useOfficial();
		// 加密传输
		messagePayload = this.getEncryptedString(messagePayload);
		
		// 初始化Sender
		Sender sender = new Sender("YOUR_IOS_IN_APP_SECRET");
		
		// 构造Message
		Message message = new Message.Builder().title(this.title).passThrough(PushConstantsUtil.TOUCHUAN_MSG_PASS_THROUGH).description(this.description).payload(messagePayload).restrictedPackageName("com.zjlp.bestfacein").notifyType(1).build();

		Result r = sender.broadcastAll(message, 0);

		_logger.info(r.toString());
	}
	
	// 超过117字节时对半拆分分别加密，以逗号连接
	private String getEncryptedString(String jsonString){
		String encryptedString=null;
		byte[] jsonBytes=jsonString.getBytes();
		// The threshold compares the byte length in the platform default charset, while the split
		// below halves the character count, so multi-byte text may need more splits. Recursion
		// stops once each piece is under 117 bytes. For example, a 300-byte ASCII string becomes
		// 150+150 and then four 75-character pieces, each encrypted and joined as "a,b,c,d".
		if(jsonBytes.length>=117){
			int stringLength=jsonString.length();
			int midOffset=stringLength/2;
			String string1=jsonString.substring(0, midOffset);
			String string2=jsonString.substring(midOffset, stringLength);
			String encryptedString1=this.getEncryptedString(string1);
			String encryptedString2=this.getEncryptedString(string2);
			encryptedString=encryptedString1+","+encryptedString2;
		}else{
			// Each piece is encrypted with RSAUtil.encryptDataByPrivateKey and Base64-encoded, and
			// the pieces keep their left-to-right order in the joined string.
			byte[] encryptedData=RSAUtil.encryptDataByPrivateKey(jsonBytes);
			encryptedString=Base64.getBASE64(encryptedData);
		}
		return encryptedString;
	}
}
