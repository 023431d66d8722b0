/*
 * Part of the stand-in for the app maker's servers (see StandInServer): one XMPP client connection
 * (stream, SASL PLAIN, bind, session) and what its stanzas do: roster and subscriptions, presence,
 * chat with faces and offline storage, vCards, the groups' MUC rooms and the IM gateways.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

class Session extends Thread {
	static final String DOMAIN = StandInServer.DOMAIN, ROOMS = "group." + DOMAIN;
	static final String ROSTER = "jabber:iq:roster", REGISTER = "jabber:iq:register",
			STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas", MUC_USER = "http://jabber.org/protocol/muc#user";
	private static int pushes;

	private final StandInServer s;
	private final Socket sock;
	private Writer out;
	private String account; // uid after SASL
	String uid, jid;        // after bind
	El presence;            // what contacts see while visible; null = unavailable or invisible
	private boolean initial, closed;

	/** A room occupant: its session, nick and last presence to the room. */
	static class Occ {
		final Session s;
		final String nick;
		El p;

		Occ(Session s, String nick, El p) {
			this.s = s;
			this.nick = nick;
			this.p = p;
		}

		boolean hidden() {
			return "invisible".equals(p.attr("type"));
		}

		El presence(String room, boolean self) {
			El e = new El("presence").attr("from", room + "/" + nick);
			if (hidden() && !self) {
				e.attr("type", "unavailable");
			} else {
				for (Object o : p.kids) {
					if (o instanceof El && !((El) o).ns().startsWith("http://jabber.org/protocol/muc")) {
						e.add(((El) o).copy());
					}
				}
			}
			El x = new El("x").attr("xmlns", MUC_USER).add(new El("item").attr("affiliation", "member")
					.attr("role", "participant").attr("jid", s.jid));
			return e.add(self ? x.add(new El("status").attr("code", "110")) : x);
		}
	}

	Session(StandInServer s, Socket sock) {
		this.s = s;
		this.sock = sock;
		setDaemon(true);
		setName("standin-xmpp");
	}

	@Override
	public void run() {
		try {
			out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
			Reader in = new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8);
			stream: while (true) {
				XmlPullParser p = new MXParser();
				p.setInput(in);
				int ev = p.next();
				while (ev != XmlPullParser.START_TAG) {
					if (ev == XmlPullParser.END_DOCUMENT) {
						return;
					}
					ev = p.next();
				}
				// Only SASL PLAIN is offered and no STARTTLS, unlike an RFC 6120 server; after a
				// successful auth the same reader gets a fresh parser for the restarted stream,
				// which then offers bind and session.
				send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
						+ " xmlns:stream='http://etherx.jabber.org/streams' id='" + Long.toHexString(System.nanoTime())
						+ "' from='" + DOMAIN + "' version='1.0'><stream:features>" + (account == null
						? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
						: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
						+ "</stream:features>");
				while ((ev = p.next()) != XmlPullParser.END_TAG && ev != XmlPullParser.END_DOCUMENT) {
					if (ev != XmlPullParser.START_TAG) {
						continue;
					}
					El e = El.read(p);
					if (account == null) {
						if (auth(e)) {
							continue stream;
						}
					} else {
						synchronized (s) {
							if (!closed) {
								stanza(e);
							}
						}
					}
				}
				send("</stream:stream>");
				return;
			}
		} catch (Exception e) {
			// connection gone
		} finally {
			close();
		}
	}

	synchronized void send(Object x) {
		try {
			out.write(x.toString());
			out.flush();
		} catch (IOException e) {
			try {
				sock.close();
			} catch (IOException ignored) {
			}
		}
	}

	void cut() throws IOException {
		sock.close();
	}

	/** Ends the session: contacts and rooms see it leave. */
	void close() {
		synchronized (s) {
			if (!closed) {
				closed = true;
				if (uid != null && s.sessions.get(uid) == this) {
					s.sessions.remove(uid);
				}
				if (presence != null) {
					presence = null;
					broadcast();
				}
				for (Map.Entry<String, Map<String, Occ>> r : s.rooms.entrySet()) {
					Occ me = mine(r.getValue());
					if (me != null) {
						leave(r.getKey(), r.getValue(), me);
					}
				}
			}
		}
		try {
			sock.close();
		} catch (IOException ignored) {
		}
	}

	private boolean auth(El e) {
		String[] a = new String(Base64.getMimeDecoder().decode(e.text().trim()), StandardCharsets.UTF_8).split("\0", -1);
		String u = a.length == 3 && "PLAIN".equals(e.attr("mechanism")) ? s.login(a[1], a[2]) : null;
		if (u == null) {
			send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
			return false;
		}
		account = u;
		send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
		return true;
	}

	// ---- helpers
	static String bare(String j) {
		int p = j.indexOf('/');
		return p < 0 ? j : j.substring(0, p);
	}

	static String local(String j) {
		int p = bare(j).indexOf('@');
		return p < 0 ? null : j.substring(0, p);
	}

	static String domain(String j) {
		String b = bare(j);
		return b.substring(b.indexOf('@') + 1);
	}

	static String res(String j) {
		int p = j.indexOf('/');
		return p < 0 ? null : j.substring(p + 1);
	}

	/** Sends a copy to the uid's session; false when it is not online. */
	boolean to(String u, El e) {
		Session t = u == null ? null : s.sessions.get(u);
		if (t == null) {
			return false;
		}
		t.send(e.copy().attr("to", t.jid));
		return true;
	}

	/** Sends now, or keeps it for the next login (messages get a delay stamp). */
	void deliver(String u, El e) {
		if (!to(u, e)) {
			if (e.name.equals("message")) {
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				e.add(new El("x").attr("xmlns", "jabber:x:delay").attr("from", DOMAIN).attr("stamp", f.format(new Date())));
			}
			s.held(u).add(e);
		}
	}

	/** What contacts see of this session. */
	El seen() {
		return (presence != null ? presence.copy() : new El("presence").attr("type", "unavailable")).attr("from", jid);
	}

	/** Sends my presence to contacts subscribed to me that have sent theirs. */
	void broadcast() {
		for (El it : s.items(uid).values()) {
			Session t = s.sessions.get(s.uidOf(it.attr("jid")));
			if (has(it, "from") && t != null && t.initial) {
				t.send(seen().attr("to", t.jid));
			}
		}
	}

	El reply(El e, String type) {
		return new El(e.name).attr("type", type).attr("id", e.attr("id")).attr("from", e.attr("to")).attr("to", jid);
	}

	El error(El e, String type, String cond, int code) {
		El r = reply(e, "error");
		if (e.name.equals("message")) {
			r.add("body", e.childText("body"));
		} else if (e.child(null, null) != null && !e.name.equals("presence")) {
			r.add(e.child(null, null).copy());
		}
		return r.add(new El("error").attr("code", code).attr("type", type).add(new El(cond).attr("xmlns", STANZAS)));
	}

	// ---- stanzas
	private void stanza(El e) {
		String to = e.attr("to");
		if (jid == null && !e.name.equals("iq")) {
			return;
		}
		if (e.name.equals("iq")) {
			iq(e, to);
		} else if (e.name.equals("message") && to != null) {
			message(e, to);
		} else if (e.name.equals("presence")) {
			String type = e.attr("type");
			if (to == null) {
				myPresence(e, "available".equals(type) ? null : type);
			} else if (domain(to).equals(ROOMS)) {
				room(e, to);
			} else if (gateway(to) != null) {
				gatewayPresence(e, gateway(to));
			} else if (type != null && type.matches("(un)?subscribed?")) {
				subscription(type, uid, bare(to), e.attr("id"));
			} else if (!"probe".equals(type)) {
				to(s.uidOf(to), e.copy().attr("from", jid));
			}
		}
	}

	private void iq(El iq, String to) {
		String type = iq.attr("type");
		if (!"get".equals(type) && !"set".equals(type)) {
			// A result or error iq is forwarded only when addressed to a full JID; any other one
			// is dropped without a reply.
			if (to != null && res(to) != null) {
				to(s.uidOf(to), iq.copy().attr("from", jid));
			}
			return;
		}
		El q = iq.child(null, null);
		String ns = q == null ? "" : q.ns();
		if (jid == null) {
			if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
				bind(iq, q);
			} else {
				send(error(iq, "auth", "not-authorized", 401));
			}
		} else if (gateway(to) != null && ns.equals(REGISTER)) {
			register(iq, q, gateway(to), type);
		} else if (to != null && res(to) != null && s.sessions.containsKey(s.uidOf(to)) && !bare(to).equals(bare(jid))) {
			to(s.uidOf(to), iq.copy().attr("from", jid));
		} else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
			send(reply(iq, "result"));
		} else if (ns.equals(ROSTER) && (to == null || bare(to).equals(bare(jid)))) {
			roster(iq, q, type);
		} else if (ns.equals("vcard-temp")) {
			vcard(iq, q, type, to);
		} else {
			send(error(iq, "cancel", "service-unavailable", 503));
		}
	}

	private void bind(El iq, El q) {
		String r = q.childText("resource");
		// One session per account: binding closes the account's earlier session with a conflict
		// stream error whatever its resource, where an RFC 6120 server lets several resources of
		// one account stay online together.
		Session old = s.sessions.get(account);
		if (old != null) {
			old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
			old.close();
		}
		uid = account;
		// An empty or missing resource becomes "android" here, where a standard server would
		// generate one of its own.
		jid = uid + "@" + DOMAIN + "/" + (r == null || r.isEmpty() ? "android" : r);
		s.sessions.put(uid, this);
		send(reply(iq, "result").add(new El("bind").attr("xmlns", "urn:ietf:params:xml:ns:xmpp-bind").add("jid", jid)));
	}

	// ---- roster and subscriptions
	private void roster(El iq, El q, String type) {
		Map<String, El> items = s.items(uid);
		if (type.equals("get")) {
			El query = new El("query").attr("xmlns", ROSTER);
			for (El it : items.values()) {
				query.add(it.copy());
			}
			send(reply(iq, "result").add(query));
			return;
		}
		El it = q.child("item", null);
		if (it == null || it.attr("jid") == null) {
			send(error(iq, "modify", "bad-request", 400));
			return;
		}
		String c = bare(it.attr("jid"));
		if ("remove".equals(it.attr("subscription"))) {
			El old = items.get(c);
			if (old != null) {
				if (has(old, "to")) {
					subscription("unsubscribe", uid, c, null);
				}
				if (has(old, "from")) {
					subscription("unsubscribed", uid, c, null);
				}
				items.remove(c);
				push(uid, new El("item").attr("jid", c).attr("subscription", "remove"));
			}
		} else {
			El cur = item(uid, c, true).attr("name", it.attr("name"));
			cur.kids.clear();
			for (Object g : it.kids) {
				if (g instanceof El && ((El) g).name.equals("group")) {
					cur.add(((El) g).copy());
				}
			}
			push(uid, cur);
		}
		send(reply(iq, "result"));
	}

	El item(String owner, String c, boolean create) {
		Map<String, El> items = s.items(owner);
		if (items.get(c) == null && create) {
			items.put(c, new El("item").attr("jid", c).attr("subscription", "none"));
		}
		return items.get(c);
	}

	static boolean has(El it, String bit) {
		String sub = it.attr("subscription");
		return "both".equals(sub) || bit.equals(sub);
	}

	/** Sets the to / from halves of a subscription (null keeps that half). */
	static void set(El it, Boolean to, Boolean from) {
		boolean t = to != null ? to : has(it, "to"), f = from != null ? from : has(it, "from");
		it.attr("subscription", t && f ? "both" : t ? "to" : f ? "from" : "none");
		if (to != null) {
			it.attr("ask", null);
		}
	}

	void push(String owner, El it) {
		El q = new El("query").attr("xmlns", ROSTER).add(it.copy());
		to(owner, new El("iq").attr("type", "set").attr("id", "push" + (++pushes)).add(q));
	}

	/** A subscription presence from uid a about contact c (its id kept, else a new one), reflected in both rosters. */
	void subscription(String type, String a, String c, String id) {
		String b = s.uidOf(c), aj = a + "@" + DOMAIN;
		El it = item(a, c, type.equals("subscribe") || type.equals("subscribed"));
		El back = b == null ? null : item(b, aj, false);
		if (type.equals("subscribe")) {
			it.attr("ask", "subscribe");
			push(a, it);
			if (back != null && has(back, "from")) {
				subscription("subscribed", b, aj, null);
				return;
			}
		} else if (it != null) {
			if (type.equals("subscribed") || type.equals("unsubscribed")) {
				set(it, null, type.equals("subscribed"));
			} else {
				set(it, false, null);
			}
			push(a, it);
		}
		if (b == null) {
			return;
		}
		if (back != null && !type.equals("subscribe")) {
			if (type.equals("subscribed") || type.equals("unsubscribed")) {
				set(back, type.equals("subscribed"), null);
			} else {
				set(back, null, false);
			}
			push(b, back);
		}
		deliver(b, new El("presence").attr("type", type).attr("id", id != null ? id : "sub" + (++pushes)).attr("from", aj));
		Session sa = s.sessions.get(a);
		if (sa != null && type.equals("subscribed") && sa.presence != null) {
			to(b, sa.seen());
		} else if (sa != null && type.equals("unsubscribed")) {
			to(b, new El("presence").attr("type", "unavailable").attr("from", sa.jid));
		}
	}

	// ---- presence
	private void myPresence(El p, String type) {
		String show = p.childText("show");
		s.lastPresence.put(uid, type == null ? "available" + (show == null ? "" : "/" + show) : type);
		boolean was = presence != null;
		presence = type == null ? p.copy().attr("to", null).attr("from", null).attr("id", null) : null;
		if (presence != null || was) {
			broadcast();
		}
		if (!initial) {
			initial = true;
			for (El it : s.items(uid).values()) {
				Session t = s.sessions.get(s.uidOf(it.attr("jid")));
				if (has(it, "to") && t != null && t.presence != null) {
					send(t.seen().attr("to", jid));
				}
			}
			List<El> held = s.held.remove(uid);
			for (El e : held == null ? new ArrayList<El>() : held) {
				send(e.attr("to", jid));
			}
		}
	}

	// ---- messages
	private void message(El m, String to) {
		String type = m.attr("type");
		if (domain(to).equals(ROOMS)) {
			groupchat(m, to);
		} else if (s.uidOf(to) != null) {
			deliver(s.uidOf(to), faces(m.copy().attr("from", jid).attr("to", null)));
		} else if (!"error".equals(type)) {
			// There is no routing to other servers: a message to any address that is neither a
			// room nor a known uid gets item-not-found back, unless it is itself an error.
			send(error(m, "cancel", "item-not-found", 404));
		}
	}

	/**
	 * Adds the xhtml-im body for faces marked "\t\t" + code (UcUtils.getInput): an img per face with
	 * type "1", start / end counted as UcPacketManager.getRealIndex counts (a char up to 0xFF is 1,
	 * others 2; end exclusive) and src the code. A message that has its own xhtml body keeps it.
	 */
	El faces(El m) {
		String body = m.childText("body");
		if (body == null || m.child("html", null) != null) {
			return m;
		}
		El b = new El("body").attr("xmlns", "http://www.w3.org/1999/xhtml");
		int units = 0, last = 0, i = 0;
		while (i < body.length()) {
			String code = null;
			for (String f : body.startsWith("\t\t", i) ? s.faces : new ArrayList<String>()) {
				if (body.startsWith(f, i + 2)) {
					code = f;
					break;
				}
			}
			if (code == null) {
				units += body.charAt(i++) <= 0xFF ? 1 : 2;
				continue;
			}
			if (last < i) {
				b.add(body.substring(last, i));
			}
			int end = i + 2 + code.length(), u = units;
			for (; i < end; i++) {
				units += body.charAt(i) <= 0xFF ? 1 : 2;
			}
			b.add(new El("img").attr("type", "1").attr("start", u).attr("end", units).attr("src", code));
			last = end;
		}
		if (last == 0) {
			return m;
		}
		if (last < body.length()) {
			b.add(body.substring(last));
		}
		return m.add(new El("html").attr("xmlns", "http://jabber.org/protocol/xhtml-im").add(b));
	}

	// ---- MUC rooms of the data's groups
	Occ mine(Map<String, Occ> occ) {
		for (Occ o : occ.values()) {
			if (o.s == this) {
				return o;
			}
		}
		return null;
	}

	private void room(El p, String to) {
		String gid = local(to), room = bare(to), nick = res(to);
		Map<String, Occ> occ = s.room(gid);
		Occ me = occ == null ? null : mine(occ);
		if ("unavailable".equals(p.attr("type"))) {
			if (me != null) {
				leave(gid, occ, me);
			}
			return;
		}
		// Rooms exist only for the data's groups and only members may join, so a join to an
		// unknown room gets item-not-found, where XEP-0045 lets a join create a new room.
		if (occ == null) {
			send(error(p, "cancel", "item-not-found", 404));
			return;
		}
		boolean join = me == null;
		if (join) {
			if (nick == null || !s.isMember(gid, uid)) {
				send(error(p, "auth", "registration-required", 407));
				return;
			}
			if (occ.containsKey(nick)) {
				send(error(p, "cancel", "conflict", 409));
				return;
			}
			for (Occ o : occ.values()) {
				if (!o.hidden()) {
					send(o.presence(room, false).attr("to", jid));
				}
			}
			me = new Occ(this, nick, p);
			occ.put(nick, me);
			send(me.presence(room, true).attr("to", jid));
			if (me.hidden()) {
				return;
			}
		} else {
			boolean was = !me.hidden();
			me.p = p;
			if (!was && me.hidden()) {
				return;
			}
		}
		for (Occ o : occ.values()) {
			if (o != me || !join && !me.hidden()) {
				o.s.send(me.presence(room, o == me).attr("to", o.s.jid));
			}
		}
	}

	void leave(String gid, Map<String, Occ> occ, Occ me) {
		String room = gid + "@" + ROOMS;
		occ.remove(me.nick);
		El u = new El("presence").attr("type", "unavailable").attr("from", room + "/" + me.nick).add(new El("x")
				.attr("xmlns", MUC_USER).add(new El("item").attr("affiliation", "member").attr("role", "none")));
		for (Occ o : me.hidden() ? new ArrayList<Occ>() : occ.values()) {
			o.s.send(u.copy().attr("to", o.s.jid));
		}
		if (!closed) {
			u.child("x", null).add(new El("status").attr("code", "110"));
			send(u.attr("to", jid));
		}
	}

	private void groupchat(El m, String to) {
		Map<String, Occ> occ = s.room(local(to));
		Occ me = occ == null ? null : mine(occ);
		// Only groupchat messages from an occupant pass; private messages to room/nick, which
		// XEP-0045 supports, are rejected here with not-acceptable.
		if (me == null || !"groupchat".equals(m.attr("type"))) {
			if (!"error".equals(m.attr("type"))) {
				send(error(m, "cancel", "not-acceptable", 406));
			}
			return;
		}
		El out = faces(m.copy().attr("from", bare(to) + "/" + me.nick));
		for (Occ o : occ.values()) {
			o.s.send(out.copy().attr("to", o.s.jid));
		}
	}

	// ---- gateways (weibo. / msn. / gtalk. + domain), jabber:iq:register
	static String gateway(String to) {
		for (String g : new String[] { "weibo", "msn", "gtalk" }) {
			if ((g + "." + DOMAIN).equals(to)) {
				return g;
			}
		}
		return null;
	}

	private void register(El iq, El q, String gw, String type) {
		Map<String, String[]> b = s.binds(uid);
		if (type.equals("get")) {
			String[] a = b.get(gw);
			send(a == null ? error(iq, "cancel", "item-not-found", 404) : reply(iq, "result")
					.add(new El("query").attr("xmlns", REGISTER).add("username", a[0]).add("password", a[1])));
		} else if (q.child("remove", null) != null) {
			b.remove(gw);
			send(reply(iq, "result"));
		} else {
			String u = q.childText("username"), pw = q.childText("password");
			if (u == null || u.isEmpty() || pw == null || pw.isEmpty()) {
				send(error(iq, "modify", "not-acceptable", 406));
			} else {
				b.put(gw, new String[] { u, pw });
				send(reply(iq, "result"));
			}
		}
	}

	/** Logging in to a gateway checks the bound account against the data's third-party accounts. */
	private void gatewayPresence(El p, String gw) {
		String from = gw + "." + DOMAIN, type = p.attr("type");
		String[] a = s.binds(uid).get(gw);
		boolean off = "unavailable".equals(type);
		if (!off && (a == null || !a[1].equals(s.thirdParty(gw, a[0])))) {
			send(new El("message").attr("type", "error").attr("from", from).attr("to", jid)
					.add("body", a == null ? "没有绑定" + gw + "帐号" : gw + "帐号或密码错误"));
			return;
		}
		send(new El("presence").attr("from", from).attr("to", jid).attr("type", off ? "unavailable" : null)
				.add(off ? null : new El("status").add("available")));
		// Every roster contact under the gateway's domain is reported online at once, with no
		// contact lookup on any third-party service.
		for (El it : s.items(uid).values()) {
			if (domain(it.attr("jid")).equals(from)) {
				send(new El("presence").attr("from", it.attr("jid") + "/" + gw).attr("to", jid)
						.attr("type", off ? "unavailable" : null));
			}
		}
	}

	// ---- vCards
	private void vcard(El iq, El q, String type, String to) {
		String owner = to == null ? uid : s.uidOf(to);
		if (type.equals("set")) {
			if (!uid.equals(owner)) {
				send(error(iq, "auth", "forbidden", 403));
				return;
			}
			s.vcards.put(uid, q.copy());
			send(reply(iq, "result"));
		} else if (owner == null) {
			send(error(iq, "cancel", "item-not-found", 404));
		} else {
			El v = s.vcards.get(owner);
			send(reply(iq, "result").add(v != null ? v.copy() : new El("vCard").attr("xmlns", "vcard-temp")));
		}
	}
}
