/*
 * Stand-in for the web service the app talks to (not reachable here), written from the app's
 * callers: the data (account, channels, past chats from stubs/server/data) and what the service
 * keeps in memory (sessions, waybackkeys, audience tokens, posted chats, message-server viewers).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Store {

	static final class Account {
		String mail, password, userId, nickname;
	}

	static final class Channel {
		String kind, name, video, ch, thread, lv;
	}

	static final class Chat {
		String thread, mail, userId, text;
		int no;
		long vpos, date;

		boolean anonymous() {
			return (" " + mail + " ").contains(" 184 ");
		}

		/** The chat object as the message server and postCommentResult give it. */
		String json() {
			return "{\"thread\":" + Json.quote(thread) + ",\"no\":" + no + ",\"vpos\":" + vpos
					+ ",\"date\":" + date + ",\"date_usec\":0,\"mail\":" + Json.quote(mail)
					+ ",\"user_id\":" + Json.quote(userId) + ",\"premium\":0,\"anonymity\":" + (anonymous() ? 1 : 0)
					+ ",\"content\":" + Json.quote(text) + "}";
		}

		String toXml() {
			return "<chat thread=\"" + thread + "\" no=\"" + no + "\" vpos=\"" + vpos + "\" date=\"" + date
					+ "\" date_usec=\"0\" mail=\"" + xml(mail) + "\" user_id=\"" + xml(userId) + "\""
					+ (anonymous() ? " anonymity=\"1\"" : "") + ">" + xml(text) + "</chat>";
		}
	}

	/** A watch page visit: its channel and the logged-in account, null for a guest. */
	static final class Audience {
		Channel channel;
		Account account;
	}

	/** A message-server connection that receives the chats of the threads it asked for. */
	interface Viewer {
		void send(String text);
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Server start in epoch seconds; the data's "minutes ago" count from its minute. */
	final long now = System.currentTimeMillis() / 1000;
	/** Begin (vposBaseTime, base_time) of every channel's programme: 4 days before the start minute. */
	final long baseTime = now - now % 60 - 4 * 86400;
	final List<Account> accounts = new ArrayList<>();
	final List<Channel> channels = new ArrayList<>();
	private final Map<String, List<Chat>> chats = new HashMap<>();
	private final Map<String, Account> sessions = new HashMap<>();
	private final Map<String, String> waybackKeys = new HashMap<>();
	private final Map<String, Audience> audiences = new HashMap<>();
	private final Map<String, List<Viewer>> viewers = new HashMap<>();

	Store(File dir) throws IOException {
		for (String[] f : read(new File(dir, "account.txt"), 4)) {
			Account a = new Account();
			a.mail = f[0];
			a.password = f[1];
			a.userId = f[2];
			a.nickname = f[3];
			accounts.add(a);
		}
		for (String[] f : read(new File(dir, "channels.txt"), 6)) {
			Channel c = new Channel();
			c.kind = f[0];
			c.name = f[1];
			c.video = f[2];
			c.ch = f[3];
			c.thread = f[4];
			c.lv = f[5];
			channels.add(c);
			chats.put(c.thread, new ArrayList<>());
		}
		long minute = now - now % 60;
		for (String[] f : read(new File(dir, "chats.txt"), 5)) {
			Chat c = new Chat();
			c.thread = find(f[0]).thread;
			// Half a minute off the whole minute, so no chat falls on a range bound the app sets.
			c.date = minute - Long.parseLong(f[1]) * 60 - 30;
			c.vpos = (c.date - baseTime) * 100;
			c.userId = f[2];
			c.mail = f[3];
			c.text = f[4].replace("\\n", "\n");
			chats.get(c.thread).add(c);
		}
		for (List<Chat> list : chats.values()) {
			list.sort((a, b) -> Long.compare(a.date, b.date));
			for (int i = 0; i < list.size(); i++) {
				list.get(i).no = i + 1;
			}
		}
	}

	/** Tab-separated lines of n fields; blank lines and lines starting with # are skipped. */
	private static List<String[]> read(File file, int n) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", n);
			if (f.length != n) {
				throw new IOException(file + ": " + n + " tab-separated fields expected: " + line);
			}
			rows.add(f);
		}
		return rows;
	}

	static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The channel with this jk video id, ch id, lv id or thread id, or null. */
	Channel find(String id) {
		for (Channel c : channels) {
			if (id.equals(c.video) || id.equals(c.ch) || id.equals(c.lv) || id.equals(c.thread)) {
				return c;
			}
		}
		return null;
	}

	synchronized String login(String mail, String password) {
		for (Account a : accounts) {
			if (a.mail.equals(mail) && a.password.equals(password)) {
				String session = "user_session_" + random(16);
				sessions.put(session, a);
				return session;
			}
		}
		return null;
	}

	synchronized Account session(String session) {
		return session == null ? null : sessions.get(session);
	}

	synchronized String newWaybackKey(String thread) {
		String key = now + "." + random(8);
		waybackKeys.put(key, thread);
		return key;
	}

	synchronized boolean validWaybackKey(String key, String thread) {
		return key != null && thread.equals(waybackKeys.get(key));
	}

	synchronized String newAudience(Channel channel, Account account) {
		Audience a = new Audience();
		a.channel = channel;
		a.account = account;
		String token = random(16);
		audiences.put(token, a);
		return token;
	}

	synchronized Audience audience(String token) {
		return token == null ? null : audiences.get(token);
	}

	/** The newest count chats of the thread dated before when (all of them for Long.MAX_VALUE). */
	synchronized List<Chat> chats(String thread, long when, int count) {
		List<Chat> before = new ArrayList<>();
		for (Chat c : chats.get(thread)) {
			if (c.date < when) {
				before.add(c);
			}
		}
		return new ArrayList<>(before.subList(Math.max(0, before.size() - count), before.size()));
	}

	synchronized int lastRes(String thread) {
		return chats.get(thread).size();
	}

	/** Adds a viewer of the thread and returns the chats it already holds, atomically. */
	synchronized List<Chat> watch(String thread, Viewer viewer) {
		viewers.computeIfAbsent(thread, t -> new ArrayList<>()).add(viewer);
		return new ArrayList<>(chats.get(thread));
	}

	synchronized void leave(Viewer viewer) {
		for (List<Viewer> list : viewers.values()) {
			list.remove(viewer);
		}
	}

	/** Stores a new chat of the thread, numbered next, dated now, and pushes it to its viewers. */
	Chat post(String thread, long vpos, String mail, String userId, String text) {
		Chat c = new Chat();
		List<Viewer> to;
		synchronized (this) {
			List<Chat> list = chats.get(thread);
			c.thread = thread;
			c.no = list.size() + 1;
			c.vpos = vpos;
			c.date = System.currentTimeMillis() / 1000;
			c.mail = mail;
			c.userId = userId;
			c.text = text;
			list.add(c);
			to = new ArrayList<>(viewers.getOrDefault(thread, new ArrayList<>()));
		}
		for (Viewer v : to) {
			v.send("{\"chat\":" + c.json() + "}");
		}
		return c;
	}
}
