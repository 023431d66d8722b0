/*
 * Stand-in for the app maker's servers, which can't be had (test scope; named in the README).
 * One small program on 127.0.0.1: an XMPP server (port 5222, domain uc.galvevio.com.cn: SASL PLAIN,
 * roster, presence, chat, vCards, group rooms, IM gateways; see Session) and the HTTP services (port 80:
 * NAS, TGT update, group lists and members, friend search with check code, sensitive words, update
 * check, location lookup, avatar and photo images). Everything is computed from the request and the
 * data file beside this class (data.json, images under img/). Written from the app's callers only.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
	static final String DOMAIN = "uc.galvevio.com.cn", HOST = "127.0.0.1";
	static final int XMPP_PORT = 5222, HTTP_PORT = 80;
	private static StandInServer running;

	private final JSONObject data;
	private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> tokens = new HashMap<String, String>(); // ticket or issued tgt -> uid
	private final Map<String, Map<String, El>> rosters = new HashMap<String, Map<String, El>>();
	private final Map<String, Map<String, String[]>> binds = new HashMap<String, Map<String, String[]>>();
	private final Map<String, Integer> searches = new HashMap<String, Integer>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Random random = new Random();
	final Map<String, El> vcards = new HashMap<String, El>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, List<El>> held = new HashMap<String, List<El>>(); // kept for the next login
	final Map<String, String> lastPresence = new HashMap<String, String>();
	final Map<String, Map<String, Session.Occ>> rooms = new HashMap<String, Map<String, Session.Occ>>();
	final List<String> faces = new ArrayList<String>(); // longest first
	private final Map<String, Integer> down = new HashMap<String, Integer>(); // HTTP path taken down -> refusals
	private final Map<String, Integer> slow = new HashMap<String, Integer>(); // HTTP path -> ms before it answers

	/** Starts the servers once per JVM (daemon threads) and returns the running instance. */
	public static synchronized StandInServer start() {
		if (running == null) {
			try {
				StandInServer s = new StandInServer();
				s.listen();
				running = s;
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
		}
		return running;
	}

	private StandInServer() throws Exception {
		data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
		JSONArray a = data.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject acc = a.getJSONObject(i);
			String uid = acc.getString("uid"), login = acc.getString("login"), pw = acc.getString("password");
			accounts.put(uid, acc);
			tokens.put(md5(login + pw), uid);
			tokens.put(md5(login.replace("@", "\\40") + pw), uid);
			tokens.put(md5(uid + pw), uid);
			JSONObject v = acc.optJSONObject("vcard");
			if (v != null) {
				El card = new El("vCard").attr("xmlns", "vcard-temp");
				for (String k : keys(v)) {
					JSONObject adr = v.optJSONObject(k);
					El f = new El(k).add(adr == null ? v.getString(k) : null);
					if (adr != null) {
						f.add(new El("HOME"));
						for (String part : keys(adr)) {
							f.add(part, adr.getString(part));
						}
					}
					card.add(f);
				}
				vcards.put(uid, card);
			}
			JSONArray r = acc.optJSONArray("roster");
			for (int j = 0; r != null && j < r.length(); j++) {
				JSONObject it = r.getJSONObject(j);
				String jid = it.has("uid") ? it.getString("uid") + "@" + DOMAIN : it.getString("jid");
				El item = new El("item").attr("jid", jid).attr("name", it.optString("name", null))
						.attr("subscription", it.getString("subscription"));
				JSONArray g = it.optJSONArray("groups");
				for (int k = 0; g != null && k < g.length(); k++) {
					item.add("group", g.getString(k));
				}
				items(uid).put(jid, item);
			}
			JSONObject gw = acc.optJSONObject("gateways");
			for (String k : gw == null ? new ArrayList<String>() : keys(gw)) {
				binds(uid).put(k, new String[] { gw.getJSONArray(k).getString(0), gw.getJSONArray(k).getString(1) });
			}
		}
		JSONArray f = data.getJSONArray("faces");
		for (int i = 0; i < f.length(); i++) {
			faces.add(f.getString(i));
		}
		faces.sort((x, y) -> y.length() - x.length());
	}

	private void listen() throws Exception {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(HOST, XMPP_PORT));
		new Acceptor(ss).start();
		HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		http.createContext("/", this::http);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread d = new Thread(r, "standin-http");
			d.setDaemon(true);
			return d;
		}));
		// the dispatcher thread takes its daemon flag from the thread that starts it
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	/** Accepts XMPP connections, one Session each. */
	private class Acceptor extends Thread {
		private final ServerSocket ss;

		Acceptor(ServerSocket ss) {
			super("standin-xmpp-accept");
			this.ss = ss;
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					new Session(StandInServer.this, ss.accept()).start();
				} catch (IOException e) {
					return;
				}
			}
		}
	}

	// ---- accessors for tests
	/** The uid's roster: contact JID -> its item as XML (name, subscription, ask, groups). */
	public synchronized Map<String, String> roster(String uid) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, El> e : items(uid).entrySet()) {
			m.put(e.getKey(), e.getValue().toString());
		}
		return m;
	}

	/** Whether the uid has a bound XMPP session. */
	public synchronized boolean isOnline(String uid) {
		return sessions.containsKey(uid);
	}

	/** The last presence the uid sent to all: "available" (+ "/" + show), "invisible" or "unavailable". */
	public synchronized String lastPresence(String uid) {
		return lastPresence.get(uid);
	}

	/** The account bound to the uid on a gateway ("weibo", "msn", "gtalk"), or null. */
	public synchronized String boundAccount(String uid, String gateway) {
		String[] a = binds(uid).get(gateway);
		return a == null ? null : a[0];
	}

	/** The check code the friend search now asks of this requid (drawn in /ucsearch/validate), or null. */
	public synchronized String checkCode(String requid) {
		return codes.get(requid);
	}

	/** Bodies of the chat messages kept for the uid until its next login. */
	public synchronized List<String> offlineMessages(String uid) {
		List<String> l = new ArrayList<String>();
		for (El e : held.containsKey(uid) ? held.get(uid) : new ArrayList<El>()) {
			if (e.name.equals("message")) {
				l.add(e.childText("body"));
			}
		}
		return l;
	}

	/** Takes the HTTP service under this path down (an outage): it answers 503 until up(path). */
	public synchronized void down(String path) {
		down.put(path, 0);
	}

	public synchronized void up(String path) {
		down.remove(path);
	}

	/** Drops the uid's XMPP link without a word, as a lost network does. */
	public synchronized void cut(String uid) throws IOException {
		sessions.get(uid).cut();
	}

	/** Makes the service under this path answer only after ms, as over a slow network (0: at once). */
	public synchronized void slow(String path, int ms) {
		slow.put(path, ms);
	}

	/** How many requests the service under this path has refused since it went down. */
	public synchronized int refused(String path) {
		return down.containsKey(path) ? down.get(path) : 0;
	}

	// ---- state used by the sessions
	Map<String, El> items(String uid) {
		return rosters.computeIfAbsent(uid, k -> new LinkedHashMap<String, El>());
	}

	Map<String, String[]> binds(String uid) {
		return binds.computeIfAbsent(uid, k -> new HashMap<String, String[]>());
	}

	List<El> held(String uid) {
		return held.computeIfAbsent(uid, k -> new ArrayList<El>());
	}

	/** The uid of an account JID (bare or full), else null. */
	String uidOf(String jid) {
		if (jid == null || !Session.domain(jid).equals(DOMAIN)) {
			return null;
		}
		String u = Session.local(jid);
		return accounts.containsKey(u) ? u : null;
	}

	/** The login name (as typed, or as UcUtils.emailEncode gives it) or the uid, with the password. */
	String login(String name, String pw) {
		for (JSONObject acc : accounts.values()) {
			String l = acc.optString("login");
			if ((name.equals(l) || name.equals(l.replace("@", "\\40")) || name.equals(acc.optString("uid")))
					&& pw.equals(acc.optString("password"))) {
				return acc.optString("uid");
			}
		}
		return null;
	}

	String thirdParty(String gateway, String user) {
		JSONObject t = data.optJSONObject("thirdParty").optJSONObject(gateway);
		return t == null ? null : t.optString(user, null);
	}

	JSONObject group(String gid) {
		JSONArray g = data.optJSONArray("groups");
		for (int i = 0; i < g.length(); i++) {
			if (g.optJSONObject(i).optString("groupid").equals(gid)) {
				return g.optJSONObject(i);
			}
		}
		return null;
	}

	boolean isMember(String gid, String uid) {
		JSONArray m = group(gid).optJSONArray("uids");
		for (int i = 0; i < m.length(); i++) {
			if (m.optString(i).equals(uid)) {
				return true;
			}
		}
		return false;
	}

	/** The occupants of a group's room, or null when there is no such group. */
	Map<String, Session.Occ> room(String gid) {
		return group(gid) == null ? null : rooms.computeIfAbsent(gid, k -> new LinkedHashMap<String, Session.Occ>());
	}

	private String field(String uid, String name) {
		El v = vcards.get(uid);
		String t = v == null ? null : v.childText(name);
		return t == null ? "" : t;
	}

	// ---- HTTP
	private void http(HttpExchange x) throws IOException {
		Object r;
		try {
			Map<String, String> q = new HashMap<String, String>();
			String raw = x.getRequestURI().getRawQuery();
			for (String kv : raw == null ? new String[0] : raw.split("&")) {
				int p = kv.indexOf('=');
				q.put(URLDecoder.decode(p < 0 ? kv : kv.substring(0, p), "UTF-8"),
						p < 0 ? "" : URLDecoder.decode(kv.substring(p + 1), "UTF-8"));
			}
			int wait = 0;
			synchronized (this) {
				for (Map.Entry<String, Integer> d : slow.entrySet()) {
					if (x.getRequestURI().getPath().startsWith(d.getKey())) {
						wait = d.getValue();
					}
				}
			}
			Thread.sleep(wait);
			synchronized (this) {
				r = null;
				for (Map.Entry<String, Integer> d : down.entrySet()) {
					if (x.getRequestURI().getPath().startsWith(d.getKey())) {
						d.setValue(d.getValue() + 1);
						r = 503;
					}
				}
				r = r != null ? r : route(x.getRequestURI().getPath(), q, x.getRequestHeaders());
			}
		} catch (Exception e) {
			r = 400;
		}
		byte[] body = r instanceof Integer ? new byte[0] : r instanceof byte[] ? (byte[]) r
				: r.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "image/png"
				: r instanceof String ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
		x.sendResponseHeaders(r instanceof Integer ? (Integer) r : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	private Object route(String path, Map<String, String> q, Headers h) throws Exception {
		String host = HTTP_PORT == 80 ? HOST : HOST + ":" + HTTP_PORT;
		if (path.equals("/")) { // NAS
			String main = HOST + ":" + XMPP_PORT;
			return new JSONObject().put("domain", DOMAIN).put("main", main).put("backup", new JSONArray().put(main))
					.put("udp", new JSONArray()).put("tcp", new JSONArray()).put("p2p", new JSONArray())
					.put("friends", new JSONArray().put(host)).put("group", new JSONArray().put(host))
					.put("tgt", new JSONArray().put(host)).put("stat", new JSONArray()).put("advert", "").put("ucapi", "");
		}
		if (path.equals("/sso/update")) {
			String uid = tokens.get(q.get("tgt"));
			return new JSONObject().put("retcode", uid == null ? "1" : "0").put("tgt", uid == null ? "" : newTgt(uid));
		}
		if (path.startsWith("/group-list/") || path.startsWith("/group-user/")) {
			boolean list = path.startsWith("/group-list/");
			String id = path.substring(12), uid = list ? id : q.get("uid");
			String auth = tokens.get(h.getFirst("X-UC-AUTH"));
			if (uid == null || !uid.equals(auth) || !"tgt".equals(h.getFirst("X-UC-AUTH-TYPE"))) {
				return 401;
			}
			JSONArray out = new JSONArray();
			if (list) {
				JSONArray g = data.getJSONArray("groups");
				for (int i = 0; i < g.length(); i++) {
					JSONObject o = new JSONObject(g.getJSONObject(i).toString());
					if (isMember(o.getString("groupid"), uid)) {
						out.put(o.put("members", ((JSONArray) o.remove("uids")).length()));
					}
				}
				return out;
			}
			if (group(id) == null) {
				return 404;
			}
			if (!isMember(id, uid)) {
				return 403;
			}
			JSONArray m = group(id).getJSONArray("uids");
			for (int i = 0; i < m.length(); i++) {
				String u = m.getString(i);
				out.put(new JSONObject().put("uid", u).put("nickname", field(u, "NICKNAME")).put("avatar", field(u, "x-avatar"))
						.put("props", new JSONObject().put("realname", field(u, "FN"))));
			}
			return out;
		}
		if (path.startsWith("/ucsearch/")) {
			return search(path.substring(10), q);
		}
		if (path.equals("/fetch_keyword.php")) {
			if (!"phone_keyword_download".equals(q.get("action"))) {
				return 400;
			}
			return Base64.getEncoder().encodeToString(data.getJSONObject("sensitiveWords").toString()
					.getBytes(StandardCharsets.UTF_8));
		}
		if (path.equals("/js/5/20120119/6.json")) {
			JSONObject u = data.getJSONObject("update");
			return new JSONObject().put("version", u.getString("version")).put("url", u.getString("url"));
		}
		if (path.equals("/interface/location_api.php")) {
			double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
			JSONArray p = data.getJSONArray("places");
			String best = null;
			double d = Double.MAX_VALUE;
			for (int i = 0; i < p.length(); i++) {
				JSONObject o = p.getJSONObject(i);
				double dy = o.getDouble("latitude") - lat, dx = (o.getDouble("longitude") - lon) * Math.cos(Math.toRadians(lat));
				if (dx * dx + dy * dy < d) {
					d = dx * dx + dy * dy;
					best = o.getString("name");
				}
			}
			return new JSONObject().put("latitude", lat).put("longitude", lon).put("address", best);
		}
		String[] p = path.split("/");
		if (path.startsWith("/nd/img1uc/") && p.length == 6 && p[5].length() > 4 && p[3].equals(p[5].substring(0, 2))
				&& p[4].equals(p[5].substring(2, 4)) || path.startsWith("/avatar/") && p.length == 3) {
			String name = p[p.length - 1];
			JSONArray images = data.getJSONArray("images");
			for (int i = 0; i < images.length(); i++) {
				if (images.getString(i).equals(name)) {
					return resource("img/" + name);
				}
			}
		}
		return 404;
	}

	/** findById / findBynickname / validate; after a few searches a check code is asked for. */
	private Object search(String op, Map<String, String> q) throws Exception {
		String req = q.get("requid");
		if (req == null || !req.equals(tokens.get(q.get("tgt"))) && !op.equals("validate")) {
			return 401;
		}
		JSONObject conf = data.getJSONObject("search");
		String code = codes.get(req);
		if (op.equals("validate")) {
			if (code == null) {
				codes.put(req, code = String.valueOf(1000 + random.nextInt(9000)));
			}
			return png(code);
		}
		boolean byId = op.equals("findById");
		if (!byId && !op.equals("findBynickname")) {
			return 404;
		}
		JSONObject out = new JSONObject().put("maxReturnSize", conf.getInt("maxReturnSize"));
		int n = searches.containsKey(req) ? searches.get(req) : 0;
		if (n >= conf.getInt("freeSearches")) {
			if (code == null || !code.equalsIgnoreCase(q.get("checkcode"))) {
				if (code == null) {
					codes.put(req, String.valueOf(1000 + random.nextInt(9000)));
				}
				return out.put("nextNeedValidate", "1").put("friends", new JSONArray());
			}
			codes.remove(req);
			n = 0;
		}
		searches.put(req, n + 1);
		String want = byId ? q.get("uid") : q.get("nick");
		JSONArray friends = new JSONArray();
		for (String uid : accounts.keySet()) {
			String nick = field(uid, "NICKNAME"), bday = field(uid, "BDAY");
			if (friends.length() < conf.getInt("maxReturnSize") && want != null && !want.isEmpty()
					&& (byId ? uid.equals(want) : nick.toLowerCase().contains(want.toLowerCase()))) {
				String age = "";
				if (bday.length() >= 10) {
					Calendar b = Calendar.getInstance(), now = Calendar.getInstance();
					b.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(bday));
					int y = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
					age = String.valueOf(now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? y - 1 : y);
				}
				El adr = vcards.containsKey(uid) ? vcards.get(uid).child("ADR", null) : null;
				Session s = sessions.get(uid);
				friends.put(new JSONObject().put("uid", uid).put("nick", nick).put("avatar", field(uid, "x-avatar"))
						.put("gender", field(uid, "x-gender")).put("age", age)
						.put("province", adr == null || adr.childText("REGION") == null ? "" : adr.childText("REGION"))
						.put("city", adr == null || adr.childText("LOCALITY") == null ? "" : adr.childText("LOCALITY"))
						.put("isonline", s != null && s.presence != null));
			}
		}
		return out.put("nextNeedValidate", "0").put("friends", friends);
	}

	private String newTgt(String uid) {
		String t = md5(uid + System.nanoTime() + random.nextLong());
		tokens.put(t, uid);
		return t;
	}

	/** The check code drawn with java.awt (headless). */
	private static byte[] png(String code) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage im = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.BLUE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
		g.drawString(code, 14, 22);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("missing " + name);
			}
			return in.readAllBytes();
		}
	}

	private static List<String> keys(JSONObject o) {
		List<String> l = new ArrayList<String>();
		for (java.util.Iterator<String> i = o.keys(); i.hasNext();) {
			l.add(i.next());
		}
		return l;
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
