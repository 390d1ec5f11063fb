/*
 * Stand-in for the web service the app talks to (not reachable here), written from the app's
 * callers (JikkyoListLoader, NicoChannelLoader, NicoJPlayer.ParseGetFLVJikkyo, NicoInfoLoader,
 * MessageLoader, NicoLiveHTML, GetLogActivity). JDK only. It serves the app's own URLs on
 * 127.0.0.1: HTTP (port 80), HTTPS (443, certificate stubs/standin.jks) and the WebSocket servers
 * (8090, see WebSocketServer). Data: stubs/server/data (each file says its format).
 *
 * Start: java -cp <classes> standin.StandInServer [data dir]
 * Properties: standin.http, standin.https, standin.ws (ports), standin.keystore.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final String PASSWORD = "changeit";

	private final Store store;
	private final int httpPort = Integer.getInteger("standin.http", 80);
	private final int wsPort = Integer.getInteger("standin.ws", 8090);

	private StandInServer(Store store) {
		this.store = store;
	}

	public static void main(String[] args) throws Exception {
		Store store = new Store(new File(args.length > 0 ? args[0] : "stubs/server/data"));
		StandInServer s = new StandInServer(store);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", s.httpPort), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.https", 443)), 0);
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.jks"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", s::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		new WebSocketServer(store, s.wsPort).start();
		System.out.println("stand-in ready: http " + http.getAddress().getPort() + ", https "
				+ https.getAddress().getPort() + ", ws " + s.wsPort + ", start " + store.now);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			Store.Account user = user(ex);
			if (path.equals("/api/v1/login") && "POST".equals(ex.getRequestMethod())) {
				login(ex);
			} else if (path.equals("/api/v2_app/getchannels")) {
				reply(ex, 200, "text/xml", channels());
			} else if (path.equals("/api/v2/getflv")) {
				Store.Channel c = store.find(String.valueOf(q.get("v")));
				reply(ex, 200, "text/plain", user == null ? "error=invalid_session"
						: c == null ? "error=invalid_thread"
						: "thread_id=" + c.thread + "&ms=localhost&http_port=" + httpPort + "&user_id=" + user.userId
						+ "&base_time=" + store.baseTime + "&is_premium=0");
			} else if (path.equals("/api/v2/getwaybackkey")) {
				Store.Channel c = store.find(String.valueOf(q.get("thread")));
				reply(ex, 200, "text/plain", user == null ? "error=invalid_session"
						: c == null ? "error=invalid_thread" : "waybackkey=" + store.newWaybackKey(c.thread));
			} else if (path.equals("/api/thread")) {
				reply(ex, 200, "text/xml", thread(q));
			} else if (path.startsWith("/watch/")) {
				Store.Channel c = store.find(path.substring("/watch/".length()));
				if (c == null) {
					reply(ex, 404, "text/html", "<html><body>not found</body></html>");
				} else {
					reply(ex, 200, "text/html", watchPage(c, user));
				}
			} else if (path.equals("/") && host.equals("jk.nicovideo.jp")) {
				reply(ex, 200, "text/html", listPage());
			} else if (path.equals("/") && host.equals("sp.live.nicovideo.jp")) {
				reply(ex, 200, "text/html", spPage());
			} else {
				reply(ex, 404, "text/html", "<html><body>not found</body></html>");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String session = store.login(f.get("mail_tel"), f.get("password"));
		if (session != null) {
			ex.getResponseHeaders().add("Set-Cookie", "user_session=" + session + "; Domain=.nicovideo.jp; Path=/");
			ex.getResponseHeaders().add("Location", "https://sp.live.nicovideo.jp/");
		} else {
			ex.getResponseHeaders().add("Location", "https://account.nicovideo.jp/login?message=cant_login");
		}
		ex.sendResponseHeaders(302, -1);
	}

	private String channels() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channels status=\"ok\">\n");
		for (Store.Channel c : store.channels) {
			String tag = c.kind.equals("tv") ? "channel" : c.kind + "_channel";
			b.append("<").append(tag).append("><id>").append(c.ch.substring(2)).append("</id><name>")
					.append(Store.xml(c.name)).append("</name><video>").append(c.video).append("</video></")
					.append(tag).append(">\n");
		}
		return b.append("</channels>\n").toString();
	}

	/** Past chats of a thread: the newest res_from (negative) chats before when. */
	private String thread(Map<String, String> q) {
		String t = String.valueOf(q.get("thread"));
		long serverTime = System.currentTimeMillis() / 1000;
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet>";
		Store.Channel c = store.find(t);
		if (c == null || !c.thread.equals(t)) {
			return head + "<thread resultcode=\"1\" thread=\"" + Store.xml(t) + "\" server_time=\"" + serverTime + "\"/></packet>";
		}
		long when = Long.MAX_VALUE;
		if (q.containsKey("when")) {
			if (!store.validWaybackKey(q.get("waybackkey"), t)) {
				return head + "<thread resultcode=\"11\" thread=\"" + t + "\" server_time=\"" + serverTime + "\"/></packet>";
			}
			when = Long.parseLong(q.get("when"));
		}
		int count = q.containsKey("res_from") ? Math.abs(Integer.parseInt(q.get("res_from"))) : 1000;
		StringBuilder b = new StringBuilder(head).append("<thread resultcode=\"0\" thread=\"").append(t)
				.append("\" last_res=\"").append(store.lastRes(t)).append("\" ticket=\"0x").append(Store.random(4))
				.append("\" revision=\"1\" server_time=\"").append(serverTime).append("\"/>");
		for (Store.Chat chat : store.chats(t, when, count)) {
			b.append(chat.toXml());
		}
		return b.append("</packet>").toString();
	}

	private String watchPage(Store.Channel c, Store.Account user) {
		String token = store.newAudience(c, user);
		String props = "{\"program\":{\"nicoliveProgramId\":" + Json.quote(c.lv) + ",\"title\":" + Json.quote(c.name + "【実況】")
				+ ",\"vposBaseTime\":" + store.baseTime + ",\"beginTime\":" + store.baseTime + "},"
				+ "\"site\":{\"relive\":{\"webSocketUrl\":" + Json.quote("ws://localhost:" + wsPort + "/wsapi/v2/watch/" + c.lv + "?audience_token=" + token) + "}},"
				+ "\"user\":{\"id\":" + (user == null ? "null" : Json.quote(user.userId)) + ",\"isLoggedIn\":" + (user != null)
				+ ",\"nickname\":" + Json.quote(user == null ? "" : user.nickname) + "},"
				+ "\"socialGroup\":{\"id\":" + Json.quote(c.ch) + "}}";
		return "<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>" + Store.xml(c.name) + "</title></head>\n<body>\n"
				+ "<script id=\"embedded-data\" data-props=\"" + Store.xml(props).replace("'", "&#39;") + "\"></script>\n"
				+ "<div id=\"root\"></div>\n</body></html>\n";
	}

	private String listPage() {
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>実況</title>"
				+ "<link href=\"/packs/css/application.css\" rel=\"stylesheet\"></head>\n<body>\n"
				+ "<header><a href=\"/\">トップ</a></header>\n");
		for (String kind : new String[] { "tv", "bs", "radio" }) {
			b.append("<section class=\"").append(kind).append("\">\n<ul>\n");
			for (Store.Channel c : store.channels) {
				if (c.kind.equals(kind)) {
					b.append("<li><a href=\"https://live.nicovideo.jp/watch/").append(c.ch).append("\">")
							.append(Store.xml(c.name)).append("</a></li>\n");
				}
			}
			b.append("</ul>\n</section>\n");
		}
		return b.append("<footer><a href=\"/help\">ヘルプ</a></footer>\n</body></html>\n").toString();
	}

	private String spPage() {
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>生放送</title></head>\n"
				+ "<body class=\"sp\">\n<h1>放送中の番組</h1>\n<ul>\n");
		for (Store.Channel c : store.channels) {
			b.append("<li><a href=\"https://live.nicovideo.jp/watch/").append(c.lv).append("\">")
					.append(Store.xml(c.name)).append("【実況】</a></li>\n");
		}
		return b.append("</ul>\n<p><a href=\"https://www.example.com/\">外部サイト</a></p>\n</body></html>\n").toString();
	}

	/** The account of a valid user_session cookie in the request, or null. */
	private Store.Account user(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String h : headers) {
				for (String part : h.split(";")) {
					String[] kv = part.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("user_session") && store.session(kv[1]) != null) {
						return store.session(kv[1]);
					}
				}
			}
		}
		return null;
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				String[] kv = part.split("=", 2);
				if (!kv[0].isEmpty()) {
					m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
		}
		return m;
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
