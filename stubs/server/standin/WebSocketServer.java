/*
 * Stand-in for the web service the app talks to (not reachable here), written from the app's
 * callers (NicoLiveHTML, NicoLiveComment): the watch WebSocket (/wsapi/v2/watch/{lv}) and the
 * message server (/msg) on one port, over a small hand-written RFC 6455 server. JDK only.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class WebSocketServer {

	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private static final int PING_SECONDS = 30;

	private final Store store;
	private final int port;
	private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-ws-ping");
		t.setDaemon(true);
		return t;
	});

	WebSocketServer(Store store, int port) {
		this.store = store;
		this.port = port;
	}

	void start() throws IOException {
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(new Connection(s), "standin-ws").start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "standin-ws-accept");
		accept.start();
	}

	private final class Connection implements Runnable, Store.Viewer {
		private final Socket socket;
		private InputStream in;
		private OutputStream out;
		private Store.Audience audience;

		Connection(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			ScheduledFuture<?> ping = null;
			try {
				in = new BufferedInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				String target = handshake();
				if (target == null) {
					return;
				}
				boolean watch = target.startsWith("/wsapi/v2/watch/");
				if (watch) {
					ping = pinger.scheduleAtFixedRate(() -> send("{\"type\":\"ping\"}"), PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
				}
				String text;
				while ((text = read()) != null) {
					try {
						if (watch) {
							onWatch((Map<?, ?>) Json.parse(text));
						} else {
							onMessageServer(Json.parse(text));
						}
					} catch (RuntimeException e) {
						System.err.println("stand-in ws: bad message " + text + ": " + e);
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				if (ping != null) {
					ping.cancel(false);
				}
				store.leave(this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		/** Reads the upgrade request and answers it; returns its path, or null when refused. */
		private String handshake() throws IOException {
			String requestLine = line();
			String key = null;
			String l;
			while ((l = line()) != null && !l.isEmpty()) {
				int colon = l.indexOf(':');
				if (colon > 0 && l.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
					key = l.substring(colon + 1).trim();
				}
			}
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			String target = parts.length > 1 ? parts[1] : "";
			String path = target.replaceFirst("\\?.*", "");
			boolean ok = key != null && path.equals("/msg");
			if (key != null && path.startsWith("/wsapi/v2/watch/")) {
				String token = target.contains("audience_token=")
						? URLDecoder.decode(target.replaceFirst(".*[?&]audience_token=([^&]*).*", "$1"), StandardCharsets.UTF_8) : null;
				audience = store.audience(token);
				ok = audience != null && path.equals("/wsapi/v2/watch/" + audience.channel.lv);
			}
			if (!ok) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				return null;
			}
			String accept = Base64.getEncoder().encodeToString(sha1(key + GUID));
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return path;
		}

		private String line() throws IOException {
			StringBuilder b = new StringBuilder();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				if (c != '\r') {
					b.append((char) c);
				}
			}
			return c == -1 && b.length() == 0 ? null : b.toString();
		}

		/** The next text message; answers pings and closes on the way. Null once closed. */
		private String read() throws IOException {
			DataInputStream data = new DataInputStream(in);
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			while (true) {
				int b0 = in.read();
				if (b0 == -1) {
					return null;
				}
				int b1 = data.readUnsignedByte();
				long len = b1 & 0x7f;
				if (len == 126) {
					len = data.readUnsignedShort();
				} else if (len == 127) {
					len = data.readLong();
				}
				byte[] mask = new byte[4];
				if ((b1 & 0x80) != 0) {
					data.readFully(mask);
				}
				byte[] payload = new byte[(int) len];
				data.readFully(payload);
				for (int i = 0; i < payload.length; i++) {
					payload[i] ^= mask[i % 4];
				}
				int opcode = b0 & 0x0f;
				if (opcode == 0x8) {
					frame(0x8, payload.length >= 2 ? new byte[] { payload[0], payload[1] } : new byte[0]);
					return null;
				} else if (opcode == 0x9) {
					frame(0xA, payload);
				} else if (opcode == 0x1 || opcode == 0x0) {
					message.write(payload);
					if ((b0 & 0x80) != 0) {
						return message.toString(StandardCharsets.UTF_8);
					}
				}
			}
		}

		private synchronized void frame(int opcode, byte[] payload) throws IOException {
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(0x80 | opcode);
			if (payload.length < 126) {
				f.write(payload.length);
			} else if (payload.length < 65536) {
				f.write(126);
				f.write(payload.length >> 8);
				f.write(payload.length);
			} else {
				f.write(127);
				for (int i = 7; i >= 0; i--) {
					f.write((int) ((long) payload.length >> (8 * i)));
				}
			}
			f.write(payload);
			out.write(f.toByteArray());
			out.flush();
		}

		@Override
		public synchronized void send(String text) {
			try {
				frame(0x1, text.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				// the reading side notices the closed connection
			}
		}

		private void onWatch(Map<?, ?> msg) {
			String type = String.valueOf(msg.get("type"));
			if (type.equals("startWatching")) {
				SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				iso.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
				send("{\"type\":\"seat\",\"data\":{\"keepIntervalSec\":" + PING_SECONDS + "}}");
				send("{\"type\":\"room\",\"data\":{\"name\":\"arena\",\"messageServer\":{\"uri\":"
						+ Json.quote("ws://localhost:" + port + "/msg") + ",\"type\":\"niwavided\"},\"threadId\":"
						+ Json.quote(audience.channel.thread) + ",\"vposBaseTime\":"
						+ Json.quote(iso.format(new Date(store.baseTime * 1000))) + ",\"isFirst\":true,\"waybackkey\":\"\","
						+ "\"yourPostKey\":" + Json.quote(Store.random(16)) + "}}");
			} else if (type.equals("postComment") && audience.account != null) {
				// Guests cannot post: their postComment gets no answer.
				Map<?, ?> data = (Map<?, ?>) msg.get("data");
				boolean anonymous = Boolean.TRUE.equals(data.get("isAnonymous"));
				StringBuilder mail = new StringBuilder(anonymous ? "184" : "");
				for (String k : new String[] { "color", "size", "position" }) {
					Object v = data.get(k);
					if (v != null && !v.toString().isEmpty()) {
						mail.append(mail.length() > 0 ? " " : "").append(v);
					}
				}
				String thread = audience.channel.thread;
				String userId = anonymous ? anonymousId(audience.account.userId, thread) : audience.account.userId;
				Object vpos = data.get("vpos");
				Store.Chat chat = store.post(thread, vpos instanceof Number ? ((Number) vpos).longValue() : 0,
						mail.toString(), userId, String.valueOf(data.get("text")));
				send("{\"type\":\"postCommentResult\",\"data\":{\"chat\":" + chat.json() + "}}");
			}
			// pong, keepSeat and anything else need no answer
		}

		private void onMessageServer(Object parsed) {
			List<?> items = parsed instanceof List ? (List<?>) parsed : List.of(parsed);
			for (Object item : items) {
				Map<?, ?> m = (Map<?, ?>) item;
				if (m.containsKey("ping")) {
					send("{\"ping\":{\"content\":" + Json.quote(String.valueOf(((Map<?, ?>) m.get("ping")).get("content"))) + "}}");
				} else if (m.containsKey("thread")) {
					Map<?, ?> t = (Map<?, ?>) m.get("thread");
					String thread = String.valueOf(t.get("thread"));
					Object resFrom = t.get("res_from");
					long now = System.currentTimeMillis() / 1000;
					Store.Channel c = store.find(thread);
					if (c == null || !c.thread.equals(thread)) {
						send("{\"thread\":{\"resultcode\":1,\"thread\":" + Json.quote(thread) + ",\"server_time\":" + now + "}}");
						continue;
					}
					// Held while registering and sending the past chats, so pushes come after them.
					synchronized (this) {
						List<Store.Chat> chats = store.watch(thread, this);
						send("{\"thread\":{\"resultcode\":0,\"thread\":" + Json.quote(thread) + ",\"last_res\":" + chats.size()
								+ ",\"revision\":1,\"server_time\":" + now + "}}");
						long n = resFrom instanceof Number ? ((Number) resFrom).longValue() : 0;
						for (Store.Chat chat : chats) {
							if (n < 0 ? chat.no > chats.size() + n : chat.no >= n) {
								send("{\"chat\":" + chat.json() + "}");
							}
						}
					}
				}
			}
		}
	}

	/** A stable id per user and thread for anonymous (184) chats. */
	private static String anonymousId(String userId, String thread) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(sha1(userId + ":" + thread)).substring(0, 27);
	}

	private static byte[] sha1(String s) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
