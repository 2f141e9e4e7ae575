package com.zjlp.face.web.server.product.phone.producer;

import com.zjlp.face.web.server.product.phone.domain.PhoneDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 替身：代替 Web 服务端的设备查询，从数据文件读取设备，每行 userId,userType,deviceType,pushUserId，# 开头为注释
 */
public class PhoneDeviceProducer {

	private String deviceFile;

	public void setDeviceFile(String deviceFile) {
		this.deviceFile = deviceFile;
	}

	public List<PhoneDevice> findPhoneDevice(Long userId, Integer userType) {
		List<PhoneDevice> list = new ArrayList<PhoneDevice>();
		try {
			for (String line : Files.readAllLines(new File(deviceFile).toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split(",");
				if (!line.startsWith("#") && f.length == 4 && f[0].equals(String.valueOf(userId)) && f[1].equals(String.valueOf(userType))) {
					list.add(new PhoneDevice(Integer.valueOf(f[2]), f[3]));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("读取设备文件失败:" + deviceFile, e);
		}
		return list;
	}
}
