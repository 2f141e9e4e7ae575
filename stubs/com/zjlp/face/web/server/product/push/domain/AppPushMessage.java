package com.zjlp.face.web.server.product.push.domain;

import java.util.Date;

/**
 * 替身：代替 Web 服务端的推送消息记录
 */
public class AppPushMessage {

	private Long userId;
	private Integer dataStatus;
	private Integer deviceType;
	private Integer isRead;
	private String content;
	private Integer msgType;
	private Date createTime;
	private Date updateTime;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setDataStatus(Integer dataStatus) {
		this.dataStatus = dataStatus;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public void setIsRead(Integer isRead) {
		this.isRead = isRead;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setMsgType(Integer msgType) {
		this.msgType = msgType;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public String toString() {
		return "userId=" + userId + ",dataStatus=" + dataStatus + ",deviceType=" + deviceType + ",isRead=" + isRead
				+ ",msgType=" + msgType + ",createTime=" + createTime + ",updateTime=" + updateTime + ",content=" + content;
	}
}
