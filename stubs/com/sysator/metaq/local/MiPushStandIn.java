package com.sysator.metaq.local;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

/**
 * 替身：代替小米推送服务（xmpush），在 127.0.0.1:443 上以 HTTPS 接收推送请求，解析并记录，
 * 像推送服务一样应答 {"result":"ok","code":0,"data":{"id":"..."}}。
 * 证书为 stubs/xmpush.p12 中的自签名证书，域名由 stubs/hosts 指向本机。
 */
public class MiPushStandIn implements HttpHandler {

	/** 收到的一次推送请求 */
	public static class Request {
		public String host;
		public String path;
		public String key;
		public Map<String, String> params = new HashMap<String, String>();
		/** messages 参数解析后的 JSON，没有时为 null */
		public Object messages;
	}

	private Logger _logger = Logger.getLogger(this.getClass());

	private HttpsServer server;

	private AtomicLong ids = new AtomicLong();

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();

	public static MiPushStandIn start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/xmpush.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		MiPushStandIn standIn = new MiPushStandIn();
		standIn.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		standIn.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		standIn.server.createContext("/", standIn);
		standIn.server.start();
		return standIn;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			Request request = new Request();
			request.host = exchange.getRequestHeaders().getFirst("Host");
			request.path = exchange.getRequestURI().getPath();
			request.key = exchange.getRequestHeaders().getFirst("Authorization").replaceFirst("^key=", "");
			Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					request.params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			if (request.params.containsKey("messages")) {
				request.messages = JSONValue.parseWithException(request.params.get("messages"));
			}
			requests.add(request);
			_logger.info("推送替身收到请求:" + request.host + request.path + ",key=" + request.key + ",参数:" + request.params);
			// Every request that parses gets result ok and code 0, whatever its key, target or
			// payload; the public push service checks the app secret and answers a bad one with an
			// error result and a nonzero code.
			byte[] reply = ("{\"result\":\"ok\",\"code\":0,\"data\":{\"id\":\"" + ids.incrementAndGet() + "\"}}").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} catch (Exception e) {
			_logger.error("推送替身处理请求失败:", e);
			exchange.close();
		}
	}
}
