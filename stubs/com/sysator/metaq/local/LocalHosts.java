package com.sysator.metaq.local;

import com.taobao.metamorphosis.server.assembly.EmbedZookeeperServer;
import com.taobao.metamorphosis.server.assembly.MetaMorphosisBroker;
import com.taobao.metamorphosis.server.utils.MetaConfig;

import org.apache.log4j.Logger;

/**
 * 本机的外部主机（不属于推送服务本身）：内嵌 ZooKeeper（127.0.0.1:2181）、真实的 MetaQ broker
 * （stubs/broker.ini，127.0.0.1:8123）和小米推送服务替身 MiPushStandIn（127.0.0.1:443）。
 * 参数为数据目录，缺省 target/local-hosts。
 */
public class LocalHosts {

	private static Logger _logger = Logger.getLogger(LocalHosts.class);

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "target/local-hosts");
		_logger.info("==============本机主机已启动============");
		Thread.currentThread().join();
	}

	public static MiPushStandIn start(String dataDir) throws Exception {
		System.setProperty("zk.server.snapDirectory", dataDir + "/zookeeper");
		System.setProperty("zk.server.logDirectory", dataDir + "/zookeeper");
		EmbedZookeeperServer.getInstance().start();
		MetaConfig metaConfig = new MetaConfig();
		metaConfig.setDataPath(dataDir + "/meta");
		metaConfig.loadFromFile("stubs/broker.ini");
		new MetaMorphosisBroker(metaConfig).start();
		return MiPushStandIn.start();
	}
}
