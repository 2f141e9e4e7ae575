/*
 * Checks the push listeners end to end: each test sends JSON to a topic through the provider bean,
 * waits until MiPushStandIn has recorded the expected posts, then checks those posts and the
 * records held by the AppPushMessageProducer bean. A nanoTime mark in every message lets
 * requests() and recordsOf() pick out one test's traffic from all that the shared hosts have seen.
 * The expected targets and device counts rely on the devices configured for each user id used
 * here.
 */
package com.sysator.metaq.listener;

import com.sysator.metaq.TestHosts;
import com.sysator.metaq.client.MetaQProviderClinet;
import com.sysator.metaq.local.MiPushStandIn;
import com.sysator.metaq.local.MiPushStandIn.Request;
import com.zjlp.face.web.server.product.push.domain.AppPushMessage;
import com.zjlp.face.web.server.product.push.producer.AppPushMessageProducer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static com.sysator.metaq.TestHosts.requests;
import static org.junit.Assert.*;

public class DateMessageListenerTest {

	private MetaQProviderClinet provider;

	private AppPushMessageProducer records;

	@Before
	public void setUp() throws Exception {
		// program() starts the shared hosts on first use, so any test can run on its own.
		provider = TestHosts.program().getBean(MetaQProviderClinet.class);
		records = TestHosts.program().getBean(AppPushMessageProducer.class);
	}

	/** 发送一条消息，等到推送替身收到 posts 个带该消息的请求 */
	private String push(String topic, String fields, final int posts) throws Exception {
		// The mark makes data unique per call, for example
		// {"userId":1,"userType":1,"type":"1","mark":"123"}, so matching on data never picks up
		// another test's posts or records.
		final String data = "{" + fields + ",\"mark\":\"" + System.nanoTime() + "\"}";
		assertTrue(provider.send(topic, data));
		// Waits for at least posts matching requests; with 0 it returns at once and leaves the
		// caller to wait some other way.
		TestHosts.await(() -> requests(data).size() >= posts);
		return data;
	}

	private List<AppPushMessage> recordsOf(String data) {
		List<AppPushMessage> list = new ArrayList<AppPushMessage>();
		for (AppPushMessage record : records.getAppPushMessages()) {
			// A record matches only when its whole content equals the JSON that was sent.
			if (data.equals(record.getContent())) {
				list.add(record);
			}
		}
		return list;
	}

	private static JSONObject message(Request request) {
		// Reads only the first entry of the messages array.
		return (JSONObject) ((JSONArray) request.messages).get(0);
	}

	@Test
	public void dealMessagePushesEachDeviceOfTheUserAndSavesTheRecord() throws Exception {
		// User 1 of type 1 is expected to have one Android and one iOS device, which gives three
		// posts: one Android post and one post per iOS app to the same iOS device.
		String data = push("dealtopic", "\"userId\":1,\"userType\":1,\"type\":\"1\"", 3);
		List<Request> posts = requests(data);
		assertEquals(3, posts.size());
		// Rows in expected post order: host, key, target regId, package; the Android post goes to
		// a different host from the two iOS posts.
		String[][] expected = { { "api.xmpush.xiaomi.com", "YOUR_ANDROID_APP_SECRET", "android-regid-1", "com.zjlp.bestface" },
				{ "sandbox.xmpush.xiaomi.com", "YOUR_IOS_IN_APP_SECRET", "ios-regid-1", "com.zjlp.bestfacein" },
				{ "sandbox.xmpush.xiaomi.com", "YOUR_IOS_APP_SECRET", "ios-regid-1", "com.zjlp.bestface" } };
		for (int i = 0; i < 3; i++) {
			Request post = posts.get(i);
			assertEquals(expected[i][0], post.host);
			assertEquals("/v2/multi_messages/regids", post.path);
			assertEquals(expected[i][1], post.key);
			assertEquals(expected[i][2], message(post).get("target"));
			JSONObject content = (JSONObject) message(post).get("message");
			assertEquals(expected[i][3], content.get("restricted_package_name"));
			assertEquals(data, content.get("payload"));
			// Only the iOS content is expected to carry the default description.
			assertEquals(i == 0 ? null : "您有一条新消息", content.get("description"));
		}
		List<AppPushMessage> saved = recordsOf(data);
		// Records are kept per device, not per post: two records for three posts, the iOS device
		// (type 2) first and then Android (type 1).
		assertEquals(2, saved.size());
		assertEquals(Long.valueOf(1), saved.get(0).getUserId());
		assertEquals(Integer.valueOf(2), saved.get(0).getDeviceType());
		assertEquals(Integer.valueOf(1), saved.get(1).getDeviceType());
	}

	@Test
	public void typeSixNoDevicesAndTheRecordRule() throws Exception {
		// The first three sends pass 0 and do not wait; the fourth waits for its three posts, and
		// topic order means the others are done by then.
		String typeSix = push("goodtopic", "\"userId\":1,\"userType\":1,\"type\":\"6\"", 0);
		String noDevices = push("goodtopic", "\"userId\":9,\"userType\":1,\"type\":\"1\"", 0);
		String androidFirst = push("goodtopic", "\"userId\":3,\"userType\":1,\"type\":\"1\",\"description\":\"新商品\"", 0);
		// 同一 topic 按顺序消费：这条推送到达时，前面几条都已处理完
		push("goodtopic", "\"userId\":1,\"userType\":1,\"type\":\"1\"", 3);

		// Type "6" is expected to reach only the Android app, yet still save a record for both
		// devices.
		assertEquals(1, requests(typeSix).size());
		assertEquals("api.xmpush.xiaomi.com", requests(typeSix).get(0).host);
		assertEquals(2, recordsOf(typeSix).size());

		// User 9 has no devices, so neither a post nor a record is expected.
		assertTrue(requests(noDevices).isEmpty());
		assertTrue(recordsOf(noDevices).isEmpty());

		// 安卓设备在前时，每个设备也都保存记录
		assertEquals(2, recordsOf(androidFirst).size());
		// With Android listed first its record comes first.
		assertEquals(Integer.valueOf(1), recordsOf(androidFirst).get(0).getDeviceType());
		assertEquals(3, requests(androidFirst).size());
		// A description given in the data replaces the default one in the iOS content.
		assertEquals("新商品", ((JSONObject) message(requests(androidFirst).get(1)).get("message")).get("description"));
	}

	@Test
	public void systemMessageIsAlsoPostedToTheAliasesEndpoint() throws Exception {
		// Four posts: the three device posts plus one to the aliases endpoint.
		String data = push("systemtopic", "\"userId\":1,\"userType\":1,\"type\":\"1\"", 4);
		int aliases = 0;
		for (Request post : requests(data)) {
			if ("/v2/multi_messages/aliases".equals(post.path)) {
				aliases++;
				assertEquals("api.xmpush.xiaomi.com", post.host);
				assertEquals(data, ((JSONObject) message(post).get("message")).get("payload"));
				// The aliases entry carries the payload but no target.
				assertNull(message(post).get("target"));
			}
		}
		// Exactly one aliases post is expected per system message.
		assertEquals(1, aliases);
	}

	/** 推送替身收到的广播中，payload 各段用公钥解密后连起来等于 data 的 */
	private List<Request> broadcasts(String data) throws Exception {
		// The path is relative, so the test must run from the project root.
		String pem = new String(Files.readAllBytes(Paths.get("src/main/resources/rsa_public_key.pem")));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))));
		List<Request> list = new ArrayList<Request>();
		for (Request request : TestHosts.push.requests) {
			if ("/v2/message/all".equals(request.path)) {
				StringBuilder text = new StringBuilder();
				// The payload is Base64 blocks joined by commas; each block is decrypted on its
				// own with the public key and the plaintexts are joined to rebuild data.
				for (String block : request.params.get("payload").split(",")) {
					text.append(new String(cipher.doFinal(Base64.getDecoder().decode(block))));
				}
				if (data.equals(text.toString())) {
					list.add(request);
				}
			}
		}
		return list;
	}

	@Test
	public void fancyMessageIsBroadcastEncryptedToTheThreeAppsAndSavedUnderUserZero() throws Exception {
		final String data = push("fancytopic", "\"title\":\"刷脸精选\",\"content\":\"今日精选：十家好店的新品和优惠，点开看看吧\"", 0);
		// Broadcasts are found by decrypting them, not through requests(), since the mark sits
		// inside the encrypted payload.
		TestHosts.await(() -> broadcasts(data).size() == 3 && recordsOf(data).size() == 1);
		List<Request> posts = broadcasts(data);
		// Expected broadcast order: the Android key, then the two iOS keys in the opposite order
		// to the device pushes above.
		String[][] expected = { { "YOUR_ANDROID_APP_SECRET", "com.zjlp.bestface" }, { "YOUR_IOS_APP_SECRET", "com.zjlp.bestface" },
				{ "YOUR_IOS_IN_APP_SECRET", "com.zjlp.bestfacein" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], posts.get(i).key);
			assertEquals(expected[i][1], posts.get(i).params.get("restricted_package_name"));
			assertEquals("刷脸精选", posts.get(i).params.get("title"));
			// More than one block shows the long message was split before encryption.
			assertTrue(posts.get(i).params.get("payload").split(",").length > 1);
		}
		// A broadcast is saved once, under user 0 instead of a real user.
		assertEquals(Long.valueOf(0), recordsOf(data).get(0).getUserId());
	}

	@Test
	public void fancyMessageSavesNoRecordWhenTheBroadcastFails() throws Exception {
		final List<String> errors = new CopyOnWriteArrayList<String>();
		// Collects what DateMessageListener logs, so the test can see the failure report that
		// names the data.
		Logger.getLogger(DateMessageListener.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// With the server stopped, the broadcast POST cannot connect.
		TestHosts.push.stop();
		try {
			final String data = push("fancytopic", "\"title\":\"推送服务不可用\"", 0);
			// Only after the listener has logged the failure does a missing record prove anything.
			TestHosts.await(() -> errors.toString().contains(data));
			assertTrue(recordsOf(data).isEmpty());
		} finally {
			// Starts a new server on the same port and replaces the shared reference, so later
			// tests begin with an empty request list.
			TestHosts.push = MiPushStandIn.start();
		}
	}
}
