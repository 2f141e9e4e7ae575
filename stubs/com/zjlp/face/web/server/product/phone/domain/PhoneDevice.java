package com.zjlp.face.web.server.product.phone.domain;

/**
 * 替身：代替 Web 服务端的用户设备，只有推送用到的设备类型（1 安卓，2 iOS）和推送 regId
 */
public class PhoneDevice {

	private Integer deviceType;

	private String pushUserId;

	public PhoneDevice(Integer deviceType, String pushUserId) {
		this.deviceType = deviceType;
		this.pushUserId = pushUserId;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public String getPushUserId() {
		return pushUserId;
	}
}
