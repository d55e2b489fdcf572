// Stand-in for the app's backend server (ads, rewards, lock screen, weather), which can't be had here:
// a small in-memory HTTP server on 127.0.0.1 that answers the requests of torvito.backend.* and
// moo.locker.backend.* with the JSON fields their callers parse. Point the app at it with the system
// property moolocker.server=http://127.0.0.1:<port> (and weather.url=http://127.0.0.1:<port>/weather).
// Offers, gigs, search entries and the notice come from data.json beside this file (or -Dmooserver.data=<file>);
// the images they name (/img/...) are plain squares, one colour a path.
// System property mooserver.police=true (read per request) makes the notice say is_police.
// Encrypted fields use moo.locker.common.Crypto, so moolocker.crypt.key / moolocker.crypt.iv must match the app's.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.a.a.a.Purchase;
import moo.locker.common.Crypto;

public class MooServer {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static JsonObject data;
	static final Map<String, Member> bySid = new HashMap<>();
	static final Map<Integer, Member> byUid = new HashMap<>();
	static final Map<String, Member> sessions = new HashMap<>();
	static final Map<String, Set<String>> deviceSkips = new HashMap<>();
	static final List<String> searchLog = new ArrayList<>();
	/** Offer tracking-link hits, as "METHOD query". */
	public static final List<String> clickLog = new ArrayList<>();
	static int nextUid = 1001;

	static class Member {
		int uid;
		String sid, name, email, phone, inviteCode;
		long coins, joined, lastFreeGem;
		int gems, clicks;
		Integer referrer;
		final Set<String> skipped = new HashSet<>(), watched = new HashSet<>(), transIds = new HashSet<>(), visits = new HashSet<>();
		final Map<String, Install> installs = new LinkedHashMap<>();
		final Map<String, Long> issued = new HashMap<>();
	}

	static class Install {
		long installed, opened;
		boolean gemClaimed, postbackChecked;
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("MooServer listening on http://127.0.0.1:" + port);
	}

	/** Starts the server on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
	public static int start(int port) throws IOException {
		synchronized (MooServer.class) {
			if (data == null)
				data = loadData();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MooServer::handle);
		server.start();
		return server.getAddress().getPort();
	}

	static JsonObject loadData() throws IOException {
		String file = System.getProperty("mooserver.data");
		InputStream in = file != null ? Files.newInputStream(new File(file).toPath()) : MooServer.class.getResourceAsStream("data.json");
		if (in == null)
			in = Files.newInputStream(new File("stubs/server/data.json").toPath());
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new JsonParser().parse(r).getAsJsonObject();
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0; )
			body.write(buf, 0, n);
		parse(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		String token = cookie(ex, "msid");
		Object out;
		String type = "application/json; charset=utf-8";
		int status = 200;
		synchronized (MooServer.class) {
			Member m = token != null ? sessions.get(token) : null;
			Req r = new Req(ex, p, m, base);
			try {
				out = route(r);
			} catch (RuntimeException e) {
				status = 500;
				out = fail(String.valueOf(e));
			}
			if (out instanceof byte[]) {
				type = "image/png";
			} else if (out instanceof String) {
				type = "text/html; charset=utf-8";
			} else if (out == null && status == 200) {
				status = 404;
				out = fail("Unknown request");
			}
		}
		byte[] bytes = out instanceof byte[] ? (byte[]) out : (out instanceof String ? (String) out : GSON.toJson(out).replace("{base}", base)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!head)
				os.write(bytes);
		}
	}

	static class Req {
		final HttpExchange ex;
		final Map<String, String> p;
		Member m;
		final String base;

		Req(HttpExchange ex, Map<String, String> p, Member m, String base) {
			this.ex = ex;
			this.p = p;
			this.m = m;
			this.base = base;
		}

		String get(String k) {
			return p.get(k);
		}

		boolean has(String k) {
			return p.containsKey(k);
		}
	}

	/** The endpoint is the first path segment after an optional /ads or /rewards, else the act param. */
	static Object route(Req r) {
		String path = r.ex.getRequestURI().getPath();
		List<String> seg = new ArrayList<>();
		for (String s : path.split("/"))
			if (!s.isEmpty())
				seg.add(s);
		if (!seg.isEmpty() && (seg.get(0).equals("ads") || seg.get(0).equals("rewards")))
			seg.remove(0);
		String ep = seg.isEmpty() ? (r.has("act") ? r.get("act") : "") : seg.get(0);
		if (ep.equals("weather"))
			return weather(r);
		if (ep.equals("gem"))
			return gem(r);
		if (ep.equals("img")) // the icons and avatars that data.json and the answers name
			return icon(path);
		if (ep.equals("apk")) // an update download named by notice.upgrade / migrate
			return "APK " + path;
		if (ep.equals("click")) {
			clickLog.add(r.ex.getRequestMethod() + " " + r.ex.getRequestURI().getRawQuery());
			return ok();
		}
		if (ep.equals("fb_redirect")) // a page's callFacebook(url): the body is the Facebook address to open
			return "https://www.facebook.com/" + (r.has("id") ? r.get("id") : "");
		String op = r.get("op");
		if (op != null) {
			switch (op) {
				case "reg": return register(r);
				case "cr": return login(r);
				case "lo": return logout(r);
				case "civ": return invite(r);
				case "cig": return ok();
				case "pay": return pay(r);
				case "gui": return profile(r);
				case "ude": return updateCoin(r);
				case "uem": return updateEmail(r);
				case "clo": case "update_member_app_list": return r.m == null ? fail("Not logged in") : ok();
				case "update_postback_status": return postback(r);
				case "post_new_install_data": case "open_ad": case "skip_ad": case "delete_installed_ad": return installEvent(r, op);
				case "gsl": return with(ok(), "list", data.get("install_steps"));
				case "get_affiliates": return r.has("url") ? visitAffiliate(r) : affiliates();
				case "list_featured": return data.get("featured_gigs");
				case "lockscreen_gig": return lockscreenGigs(r);
				case "get_video": return nextGig(r, "youtube");
				case "get_page": return nextGig(r, "pages");
				case "watched": return watched(r);
				case "get_search_list": return data.get("search");
				default: return null;
			}
		}
		if (r.has("htype") || "history".equals(r.get("ty")))
			return history(r);
		if (r.has("code"))
			return encrypt(r);
		switch (ep) {
			case "get_ad": return ads(r);
			case "notice": return notice(r);
			case "tasks": return data.get("gig_categories");
			case "affiliates": return affiliates();
			case "lockscreen_search": return search(r);
			default: return null;
		}
	}

	// ---- members and sessions

	static Object register(Req r) {
		String sid = r.get("sid");
		if (sid == null || sid.isEmpty())
			return loginFail("Missing account id");
		Member known = bySid.get(sid);
		if (known != null && !hasEmail(known.email) && r.has("em")) { // the app re-sends reg with the email it was asked for
			known.email = r.get("em");
			return loginOk(known);
		}
		if (bySid.containsKey(sid))
			return loginFail("This account is already registered");
		Member m = new Member();
		m.uid = nextUid++;
		m.sid = sid;
		m.name = r.get("nm");
		m.email = r.get("em");
		m.phone = r.get("phn");
		m.joined = now();
		m.inviteCode = "MOO" + m.uid;
		m.coins = setting("start_coin");
		Member inviter = byInviteCode(r.get("ivc"));
		if (inviter != null) {
			m.referrer = inviter.uid;
			inviter.coins += setting("referral_coin");
			m.coins += setting("default_referrer_coin");
		}
		bySid.put(sid, m);
		byUid.put(m.uid, m);
		return loginOk(m);
	}

	static Object login(Req r) {
		Member m = bySid.get(r.get("sid"));
		if (m == null)
			return loginFail("Account not found");
		if (!hasEmail(m.email) && hasEmail(r.get("em"))) // the app re-sends cr with the email it was asked for
			m.email = r.get("em");
		String token = UUID.randomUUID().toString();
		sessions.put(token, m);
		r.ex.getResponseHeaders().add("Set-Cookie", "msid=" + token + "; Path=/");
		return loginOk(m);
	}

	static JsonObject loginOk(Member m) {
		JsonObject o = ok();
		o.addProperty("id", m.uid);
		o.addProperty("banned", false);
		o.addProperty("prompt_email", !hasEmail(m.email));
		return o;
	}

	/** The app sends id@facebook.com for a Facebook account that gives no email: that is no address to write to. */
	static boolean hasEmail(String email) {
		return email != null && !email.isEmpty() && !email.toLowerCase(Locale.ROOT).endsWith("@facebook.com");
	}

	static JsonObject loginFail(String reason) {
		JsonObject o = fail("");
		o.addProperty("id", 0);
		o.addProperty("banned", false);
		JsonObject why = new JsonObject();
		why.addProperty("em", reason);
		o.add("reason", why);
		return o;
	}

	static Object logout(Req r) {
		sessions.values().removeIf(v -> v == r.m);
		r.ex.getResponseHeaders().add("Set-Cookie", "msid=; Path=/; Max-Age=0");
		return ok();
	}

	static Object invite(Req r) {
		Member inviter = byInviteCode(r.get("ivc"));
		if (inviter == null)
			return fail("Invalid invite code");
		JsonObject o = ok();
		o.remove("message"); // the app shows any message that a valid code answers with
		o.addProperty("avatar", "{base}/img/avatar/" + inviter.uid + ".png");
		o.addProperty("fullname", inviter.name == null ? "" : inviter.name);
		o.addProperty("coin", setting("default_referrer_coin"));
		return o;
	}

	static Member byInviteCode(String code) {
		for (Member m : byUid.values())
			if (m.inviteCode.equalsIgnoreCase(code == null ? "" : code.trim()))
				return m;
		return null;
	}

	static Object profile(Req r) {
		Member m = r.m;
		if (m == null)
			return fail("Not logged in");
		JsonObject p = new JsonObject();
		NumberFormat us = NumberFormat.getNumberInstance(Locale.US);
		p.addProperty("uid", m.uid);
		p.addProperty("coin", us.format(m.coins));
		p.addProperty("gems", String.valueOf(m.gems));
		p.addProperty("u_mail", m.email == null ? "" : m.email);
		p.addProperty("u_name", m.name == null ? "" : m.name);
		p.addProperty("u_currency", data.getAsJsonObject("settings").get("currency").getAsString());
		p.addProperty("last_cashout", "0");
		p.addProperty("lifetime_earned", us.format(m.coins));
		p.addProperty("invite_code", m.inviteCode);
		p.addProperty("invite_url", "{base}/invite/?ivc=" + m.inviteCode);
		p.addProperty("charge_credits", "0");
		p.addProperty("claim_gem", "{base}/gem/?op=claim");
		p.addProperty("geo", r.has("ct") ? r.get("ct") : "MY");
		p.addProperty("sid", m.sid);
		p.addProperty("joined", String.valueOf(m.joined));
		p.addProperty("default_referrer_coin", String.valueOf(setting("default_referrer_coin")));
		p.addProperty("current_vpn_click", encrypt(String.valueOf(m.clicks)));
		p.addProperty("max_vpn_click", encrypt(String.valueOf(setting("max_vpn_click"))));
		p.addProperty("last_free_gem", String.valueOf(m.lastFreeGem));
		p.addProperty("is_vip", false);
		p.addProperty("intercom", setting("intercom") == 1);
		p.addProperty("enable_referral_sdk", setting("referral_sdk"));
		p.addProperty("gem_reset_duration", Math.max(0, m.lastFreeGem + setting("gem_reset_duration") - now()));
		p.addProperty("next_vpn_click_reset", 0);
		p.addProperty("postback_gem", 0);
		p.addProperty("referral_gem", 0);
		p.addProperty("referral_gem_steps", 0);
		p.addProperty("videos_gem", 0);
		p.addProperty("videos_watched", m.watched.size());
		int done = 0;
		for (Install i : m.installs.values())
			if (i.opened > 0)
				done++;
		JsonObject stats = new JsonObject();
		stats.addProperty("click", m.clicks);
		stats.addProperty("impression", 0);
		stats.addProperty("installs", done);
		p.add("stats", stats);
		JsonObject bonus = new JsonObject();
		bonus.addProperty("available", false);
		bonus.addProperty("countdown", 0);
		p.add("double_bonus_dialog", bonus);
		JsonObject o = ok();
		o.addProperty("tos", data.getAsJsonObject("settings").get("tos").getAsString());
		o.add("profile", p);
		return o;
	}

	/** Lock-screen coin reward: hash is the encrypted current time, trans_id the encrypted ad id (once each). */
	static Object updateCoin(Req r) {
		if (r.m == null)
			return fail("Not logged in");
		long t;
		try {
			t = Long.parseLong(decrypt(r.get("hash")).trim());
		} catch (Exception e) {
			return fail("Invalid hash");
		}
		if (Math.abs(now() - t) > setting("hash_window"))
			return fail("Expired hash");
		if (r.has("trans_id")) {
			String trans;
			try {
				trans = decrypt(r.get("trans_id"));
			} catch (Exception e) {
				return fail("Invalid transaction");
			}
			if (!r.m.transIds.add(trans))
				return fail("Already rewarded");
		}
		try {
			r.m.coins += Integer.parseInt(r.get("ulc"));
		} catch (NumberFormatException e) {
			return fail("Invalid coin");
		}
		return ok();
	}

	static Object updateEmail(Req r) {
		if (r.m == null)
			return fail("Not logged in");
		r.m.email = r.get("em");
		return with(ok(), "message", GSON.toJsonTree("Your email was updated."));
	}

	/** /gem/?op=claim: the free gem once per gem_reset_duration; /gem/?op=offer&aid=: an offer's gems once it completed (or, for an offer marked unqualified, its gem bonus). */
	static Object gem(Req r) {
		Member m = r.m;
		if (m == null)
			return fail("Not logged in");
		if ("offer".equals(r.get("op"))) {
			Install i = m.installs.get(r.get("aid"));
			JsonObject offer = offer(r.get("aid"));
			if (i == null || offer == null || (i.opened == 0 && !flag(offer, "unqualified")) || i.gemClaimed)
				return fail("No gem to claim");
			i.gemClaimed = true;
			m.gems += offer.has("gems") ? offer.get("gems").getAsInt() : 0;
			return ok();
		}
		if (now() - m.lastFreeGem < setting("gem_reset_duration"))
			return fail("The next free gem is not ready yet");
		m.lastFreeGem = now();
		m.gems += setting("free_gem");
		return ok();
	}

	// ---- offers

	static Object ads(Req r) {
		Set<String> known = new HashSet<>();
		try {
			for (String s : new String(Base64.getDecoder().decode(r.has("fkw") ? r.get("fkw").trim() : ""), StandardCharsets.UTF_8).split(","))
				known.add(s.trim());
		} catch (IllegalArgumentException ignored) {
		}
		Set<String> skipped = deviceSkips.get(r.has("udid") ? r.get("udid") : "");
		int limit = r.has("ads") ? Integer.parseInt(r.get("ads")) : 24;
		JsonArray ads = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("offers")) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			String aid = o.get("ad_id").getAsString();
			if (ads.size() >= limit || known.contains(o.get("app_id").getAsString()) || (skipped != null && skipped.contains(aid))
					|| (r.m != null && (r.m.skipped.contains(aid) || r.m.installs.containsKey(aid))))
				continue;
			o.addProperty("tracking_link", o.get("tracking_link").getAsString() + "&sid=" + (r.m == null ? 0 : r.m.uid) + "-" + aid);
			ads.add(o);
		}
		JsonObject out = ok();
		out.addProperty("no_offer", ads.size() == 0);
		out.addProperty("reason", ads.size() == 0 ? "No offers available" : "");
		out.add("ads", ads);
		return out;
	}

	static JsonObject offer(String aid) {
		for (JsonElement e : data.getAsJsonArray("offers"))
			if (e.getAsJsonObject().get("ad_id").getAsString().equals(aid))
				return e.getAsJsonObject();
		return null;
	}

	/** The member comes from the session, else from the tracking sid "<uid>-<aid>". */
	static Object installEvent(Req r, String op) {
		String aid = r.get("aid");
		Member m = r.m;
		if (m == null && r.get("sid") != null && r.get("sid").contains("-")) {
			try {
				m = byUid.get(Integer.parseInt(r.get("sid").split("-")[0]));
			} catch (NumberFormatException ignored) {
			}
		}
		if (offer(aid) == null)
			return fail("Unknown offer");
		if (op.equals("skip_ad")) {
			if (m != null)
				m.skipped.add(aid);
			else
				deviceSkips.computeIfAbsent(r.has("did") ? r.get("did") : "", k -> new HashSet<>()).add(aid);
			return ok();
		}
		if (m == null)
			return fail("Unknown member");
		Install i = m.installs.get(aid);
		switch (op) {
			case "post_new_install_data":
				if (i == null) {
					i = new Install();
					i.installed = now();
					m.installs.put(aid, i);
					m.clicks++;
				}
				return ok();
			case "open_ad":
				if (i == null)
					return fail("Offer not installed");
				if (i.opened == 0) {
					i.opened = now();
					m.coins += offer(aid).get("coins").getAsInt();
				}
				return ok();
			default:
				if (i != null && i.opened == 0)
					m.installs.remove(aid);
				return ok();
		}
	}

	static Object history(Req r) {
		if (r.m == null)
			return fail("Not logged in");
		JsonArray pending = new JsonArray(), completed = new JsonArray();
		for (Map.Entry<String, Install> e : r.m.installs.entrySet()) {
			Install i = e.getValue();
			JsonObject o = offer(e.getKey()).deepCopy();
			int total = o.has("day_total") ? o.get("day_total").getAsInt() : 1;
			o.remove("country_name");
			o.addProperty("pid", "pb-" + e.getKey());
			o.addProperty("timestamp", i.installed);
			o.addProperty("opened", i.opened > 0);
			o.addProperty("postback", i.postbackChecked);
			o.addProperty("day_total", total);
			o.addProperty("day_left", Math.max(0, total - (int) ((now() - i.installed) / 86400)));
			if ((i.opened > 0 || flag(o, "unqualified")) && !i.gemClaimed && o.has("gems") && o.get("gems").getAsInt() > 0)
				o.addProperty("gem_url", "{base}/gem/?op=offer&aid=" + e.getKey());
			(i.opened > 0 ? completed : pending).add(o);
		}
		JsonObject out = ok();
		out.add("pending", pending);
		out.add("completed", completed);
		return out;
	}

	static Object postback(Req r) {
		if (r.m == null)
			return fail("Not logged in");
		List<Install> marked = new ArrayList<>();
		for (String pid : (r.has("pid") ? r.get("pid") : "").split(",")) { // several uninstalled apps come joined by commas
			pid = pid.trim();
			Install i = r.m.installs.get(pid.startsWith("pb-") ? pid.substring(3) : pid);
			if (i == null)
				return fail("Unknown postback");
			marked.add(i);
		}
		for (Install i : marked)
			i.postbackChecked = true;
		return ok();
	}

	/**
	 * A Google Play purchase handed in for verification: data is the purchase JSON, sign its signature, pck the page's own key
	 * of the product (not the Play SKU in the purchase, so the signature alone tells a genuine purchase from junk).
	 */
	static Object pay(Req r) {
		if (r.m == null)
			return fail("Not logged in");
		String data = r.has("data") ? r.get("data") : "";
		try {
			new JsonParser().parse(data).getAsJsonObject();
		} catch (RuntimeException e) {
			return fail("Invalid purchase");
		}
		if (!Purchase.sign(data).equals(r.get("sign")))
			return fail("Invalid signature");
		return ok();
	}

	static Object affiliates() {
		return with(ok(), "affiliates", data.get("affiliates"));
	}

	static Object visitAffiliate(Req r) {
		for (JsonElement e : data.getAsJsonArray("affiliates")) {
			JsonObject a = e.getAsJsonObject();
			if (a.get("id").getAsString().equals(r.get("url")) || a.get("name").getAsString().equals(r.get("url"))) {
				if (r.m != null)
					r.m.visits.add(a.get("id").getAsString());
				return ok();
			}
		}
		return fail("Unknown affiliate");
	}

	// ---- gigs

	static Object lockscreenGigs(Req r) {
		JsonObject out = new JsonObject();
		out.add("featured_gigs", first(data.getAsJsonArray("featured_gigs"), r.get("skip_gid")));
		out.add("gig_category", first(data.getAsJsonArray("gig_categories"), r.get("skip_cid")));
		return out;
	}

	static JsonElement first(JsonArray list, String skip) {
		Set<String> skipped = new HashSet<>();
		if (skip != null)
			for (String s : skip.split(","))
				skipped.add(s.trim());
		for (JsonElement e : list)
			if (!skipped.contains(e.getAsJsonObject().get("id").getAsString()))
				return e;
		return null;
	}

	/** The member's next unwatched gig of the kind, stamped with the issue time ts that watched checks. */
	static Object nextGig(Req r, String kind) {
		if (r.m == null)
			return fail("Not logged in");
		for (JsonElement e : data.getAsJsonArray(kind)) {
			JsonObject g = e.getAsJsonObject().deepCopy();
			String gid = g.get("gid").getAsString();
			if (r.m.watched.contains(gid))
				continue;
			long ts = now();
			r.m.issued.put(gid, ts);
			g.remove("coin");
			g.addProperty("success", true);
			g.addProperty("ts", ts);
			return g;
		}
		return fail("No more gigs");
	}

	/** hsh must decrypt to "tid,ts" with the ts issued for tid, at least min_watch_time seconds ago. */
	static Object watched(Req r) {
		if (r.m == null)
			return fail("Not logged in");
		String tid = r.get("tid");
		String kind = null;
		JsonObject gig = null;
		for (String k : new String[]{"youtube", "pages"})
			for (JsonElement e : data.getAsJsonArray(k))
				if (e.getAsJsonObject().get("gid").getAsString().equals(tid)) {
					kind = k;
					gig = e.getAsJsonObject();
				}
		if (gig == null || r.m.watched.contains(tid))
			return fail("Unknown or finished gig");
		String[] parts;
		try {
			parts = decrypt(r.get("hsh")).split(",");
		} catch (Exception e) {
			return fail("Invalid hash");
		}
		Long issued = r.m.issued.get(tid);
		JsonObject info = gig.getAsJsonObject(kind.equals("youtube") ? "video_info" : "page_info");
		if (parts.length != 2 || !parts[0].equals(tid) || issued == null || !parts[1].equals(String.valueOf(issued)))
			return fail("Invalid hash");
		if (now() - issued < info.get("min_watch_time").getAsInt())
			return fail("Watched too short");
		r.m.watched.add(tid);
		r.m.issued.remove(tid);
		r.m.coins += gig.get("coin").getAsInt();
		return nextGig(r, kind);
	}

	/** code is the encrypted {"t": unix time, "v": value}; the callback hands the value back to the page. */
	static Object encrypt(Req r) {
		JsonObject in;
		try {
			in = new JsonParser().parse(decrypt(r.get("code"))).getAsJsonObject();
		} catch (Exception e) {
			return fail("Invalid code");
		}
		if (!in.has("t") || Math.abs(now() - in.get("t").getAsLong()) > setting("hash_window"))
			return fail("Expired code");
		String fn = data.getAsJsonObject("settings").get("encrypt_callback").getAsString();
		return with(ok(), "callback", GSON.toJsonTree(fn + "(" + GSON.toJson(in.get("v")) + ")"));
	}

	// ---- notice, search, weather

	static Object notice(Req r) {
		JsonObject n = data.getAsJsonObject("notice").deepCopy();
		n.addProperty("app", r.get("app"));
		if (!n.has("version")) // data.json may name a newer version to offer an update
			n.addProperty("version", r.get("ver"));
		if (Boolean.getBoolean("mooserver.police")) // setting: answer as the server does for a restricted region
			n.addProperty("is_police", true);
		return n;
	}

	static Object search(Req r) {
		String ty = r.get("ty");
		if ("installed".equals(ty)) {
			searchLog.add(r.get("q") + " " + r.get("title"));
			return ok();
		}
		if (ty == null)
			return null;
		String q = r.has("q") ? r.get("q") : "";
		return "<html><body><h1>" + ty + "</h1><p>" + q.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
	}

	static Object weather(Req r) {
		double lat, lon;
		try {
			lat = Double.parseDouble(r.get("lat"));
			lon = Double.parseDouble(r.get("lon"));
		} catch (RuntimeException e) {
			return fail("lat and lon required");
		}
		JsonObject best = null;
		double bestD = Double.MAX_VALUE;
		for (JsonElement e : data.getAsJsonArray("cities")) {
			JsonObject c = e.getAsJsonObject();
			double d = Math.pow(c.get("lat").getAsDouble() - lat, 2) + Math.pow(c.get("lon").getAsDouble() - lon, 2);
			if (d < bestD) {
				bestD = d;
				best = c;
			}
		}
		double t = best.get("temperature").getAsDouble();
		JsonObject out = new JsonObject();
		out.addProperty("code", best.get("code").getAsInt());
		out.addProperty("temperature", "f".equalsIgnoreCase(r.get("unit")) ? Math.round(t * 9 / 5 + 32) : t);
		out.addProperty("text", best.get("text").getAsString());
		out.addProperty("city", best.get("city").getAsString());
		return out;
	}

	/** A placeholder image: a 96 px square in a colour of its own for each path. */
	static byte[] icon(String path) {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((path.hashCode() & 0xff) / 256f, 0.6f, 0.8f);
		for (int x = 0; x < 96; x++)
			for (int y = 0; y < 96; y++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return png.toByteArray();
	}

	// ---- helpers

	static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.addProperty("message", "");
		return o;
	}

	static JsonObject fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		o.addProperty("message", message);
		return o;
	}

	static JsonObject with(JsonObject o, String key, JsonElement value) {
		o.add(key, value);
		return o;
	}

	static boolean flag(JsonObject o, String key) {
		return o.has(key) && o.get(key).getAsBoolean();
	}

	static int setting(String key) {
		return data.getAsJsonObject("settings").get(key).getAsInt();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String encrypt(String text) {
		try {
			return Crypto.encode(new Crypto().encrypt(text));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decrypt(String hex) throws Exception {
		return new String(new Crypto().decrypt(hex), StandardCharsets.UTF_8);
	}

	static String cookie(HttpExchange ex, String name) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null)
			for (String h : headers)
				for (String c : h.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty())
						return kv[1];
				}
		return null;
	}

	static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			String[] kv = pair.split("=", 2);
			try {
				into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			} catch (IOException | IllegalArgumentException ignored) {
			}
		}
	}
}
