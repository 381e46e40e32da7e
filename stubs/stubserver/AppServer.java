/*
 * Stand-in for the app's server, which can't be had: a small HTTP server on 127.0.0.1 answering every
 * call the app makes (shared notes server-api.md) under /API/v4/ from its in-memory store and the data
 * files banks.json (demo bank logins with transactions), places.json (places with deals, feedback
 * questions) and seed_data.json, read from the directory in system property "stubserver.data", else
 * from stubs/stubserver under the working directory. Any *.png / *.jpg path gets a generated plain
 * placeholder square.
 * Run: java -cp <classes>:gson-2.11.0.jar stubserver.AppServer [port]   (0 or none = any free port)
 * Tests: AppServer s = AppServer.start(0); base URL s.getUrl() + "/API/v4/"; s.stop();
 */
package stubserver;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.zip.*;

public class AppServer {

	static final String API = "/API/v4/";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final JsonObject NO_USER = new JsonObject(), NO_ROUTE = new JsonObject();

	/** A demo login of banks.json; transaction rows: [days_ago, description, amount, category, hlc]. */
	static class Login {
		String site_id, username, password, pin;
		List<Map<String, String>> mfa = List.of();
		List<List<Object>> transactions = List.of();
		transient List<Spending.Txn> txns = new ArrayList<>();
	}

	/** A user's link to a bank login; inactive while MFA question mfaStep waits, or once disabled. */
	static class Link {
		final Login login;
		boolean active, imported;
		int mfaStep;
		long linkedAt;
		String updated = now();
		Link(Login login) { this.login = login; }
	}

	static class User {
		final String id, token = UUID.randomUUID().toString().replace("-", "");
		String password, onboarding = "brands_cats";
		Double lat, lon;   // last known location
		final Map<String, Link> banks = new LinkedHashMap<>();
		final JsonArray weeklyGoals = new JsonArray(), userGoals = new JsonArray();
		final Map<String, String> answers = new HashMap<>();   // "type_identifier" -> chosen values
		final JsonObject saved = obj("favorite_categories", obj("high_level_category_ids", new JsonArray(),
				"category_ids", new JsonArray(), "category_group_ids", new JsonArray()));   // what the preference calls send
		User(String id, String password) { this.id = id; this.password = password; }
		List<Link> activeBanks() { return banks.values().stream().filter(l -> l.active).toList(); }
		JsonObject favorites() { return saved.getAsJsonObject("favorite_categories"); }
		void log(String key, JsonElement e) {
			if (!saved.has(key)) saved.add(key, new JsonArray());
			saved.getAsJsonArray(key).add(e);
		}
	}

	private final HttpServer http;
	private final JsonObject seed;
	private final List<Login> logins;
	private final Deals deals;
	private final Map<String, User> byEmail = new HashMap<>(), byToken = new HashMap<>(), bySession = new HashMap<>();
	private int nextUserId = 1001, nextGoalId = 1;
	/** Calls, as "GET transactions/summary", that answer a server error: for tests of the app's error paths. */
	public final Set<String> failing = Collections.synchronizedSet(new HashSet<>());

	private AppServer(int port) throws IOException {
		Path dir = Path.of(System.getProperty("stubserver.data", "stubs/stubserver"));
		seed = read(dir.resolve("seed_data.json"));
		logins = GSON.fromJson(read(dir.resolve("banks.json")).get("logins"), new TypeToken<List<Login>>() { }.getType());
		for (Login l : logins) {
			for (List<Object> r : l.transactions) {
				l.txns.add(new Spending.Txn(LocalDate.now().minusDays(((Number) r.get(0)).intValue()), (String) r.get(1),
						((Number) r.get(2)).doubleValue(), (String) r.get(3), (String) r.get(4)));
			}
		}
		deals = new Deals(read(dir.resolve("places.json")));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);   // default executor: one thread, so the store needs no locks
		http.start();
	}

	public static AppServer start(int port) throws IOException { return new AppServer(port); }

	public int getPort() { return http.getAddress().getPort(); }

	public String getUrl() { return "http://127.0.0.1:" + getPort(); }

	/** What the user with this token last sent to the calls that are only recorded (deal_providers, device, ...), for tests. */
	public JsonObject saved(String userToken) { return byToken.get(userToken).saved; }

	public void stop() { http.stop(0); }

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
	}

	private static JsonObject read(Path p) throws IOException { return JsonParser.parseString(Files.readString(p)).getAsJsonObject(); }

	static String now() { return LocalDateTime.now().withNano(0).toString(); }

	/** A JSON object from key/value pairs, leaving out null values. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	/** The envelope the app's response models read. */
	static JsonObject reply(String status, String reason, String description) {
		return obj("status_code", status, "reason", reason, "description", description);
	}

	static JsonObject ok(String description) { return reply("success", "Success", description); }

	static JsonObject withData(JsonObject reply, JsonElement data) {
		reply.add("data", data);
		return reply;
	}

	/** BankAuthResponseModel failures: the code in data.error_code too. */
	static JsonObject bankFailure(String code, String description) {
		return withData(reply(code, "Failed", description), obj("error_code", code));
	}

	static double round2(double v) { return Math.round(v * 100) / 100.0; }

	/** One request: query (keys may repeat), JSON body (null when not an object), session cookie. */
	static class Call {
		final HttpExchange ex;
		final Map<String, List<String>> query = new HashMap<>();
		JsonObject body = new JsonObject();

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			String q = ex.getRequestURI().getRawQuery();
			for (String pair : q == null ? new String[0] : q.split("&")) {
				String[] kv = pair.split("=", 2);
				query.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			try {
				JsonElement e = text.isEmpty() ? body : JsonParser.parseString(text);
				body = e.isJsonObject() ? e.getAsJsonObject() : null;
			} catch (JsonParseException e) {
				body = null;
			}
		}

		/** A value from the body, else the first of the query. */
		String str(String key) {
			JsonElement e = body.get(key);
			if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
			return query.containsKey(key) ? query.get(key).get(0) : null;
		}

		List<String> all(String key) { return query.getOrDefault(key, List.of()); }

		JsonElement get(String key) { return body.has(key) ? body.get(key) : new JsonArray(); }

		String session() {
			for (String c : String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of())).split(";")) {
				if (c.trim().startsWith("session=")) return c.trim().substring(8);
			}
			return null;
		}

		/** Where the client reached this server, for absolute image links. */
		String base() { return "http://" + ex.getRequestHeaders().getFirst("Host"); }
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.matches("(?i).+\\.(png|jpe?g)")) {
				send(ex, 200, "image/png", png(path));
				return;
			}
			Call c = new Call(ex);
			JsonElement out = !path.startsWith(API) ? NO_ROUTE : c.body == null
					? reply("not_json_payload", "Failed", "The body is not a JSON object")
					: route(c, path.substring(API.length()).split("/"));
			if (out == NO_USER) send(ex, 401, reply("access_denied", "Failed", "Session expired"));
			else if (out == NO_ROUTE) send(ex, 404, reply("not_found", "Failed", "No such call"));
			else if (out.isJsonArray()) stream(ex, out.getAsJsonArray());
			else send(ex, 200, out);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, reply("server_error", "Failed", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private JsonElement route(Call c, String[] s) {
		String id = s.length > 1 ? s[1] : null, method = c.ex.getRequestMethod();
		String key = method + " " + s[0] + (id == null ? "" : s[0].matches("stream|transactions") ? "/" + id : "/{id}")
				+ (s.length > 2 ? "/" + s[2] : "");
		if (failing.contains(key)) throw new IllegalStateException(key + " is failing");
		switch (key) {
			case "POST users": return signUp(c);
			case "POST login": return login(c);
			case "GET seed_data": return obj("statusCode", "success", "reason", "Success", "data", seed);
		}
		String token = c.str("user_token");
		User u = token != null && !token.isEmpty() ? byToken.get(token) : bySession.get(c.session());
		if (u == null) return NO_USER;
		switch (key) {
			case "POST logout":
				bySession.remove(c.session());
				return ok("Logged out");
			case "PUT change_password": return changePassword(c, u);
			case "GET profile_id": return withData(ok(null), obj("profile_id", u.id));
			case "PUT device":
			case "POST oauth_info":
			case "POST deal_providers":
			case "POST restaurant_profile":
				u.saved.add(s[0], c.body);
				return ok("Saved");
			case "POST favorite_categories":
				u.saved.add(s[0], obj("high_level_category_ids", c.get("high_level_category_ids"),
						"category_ids", c.get("category_ids"), "category_group_ids", c.get("category_group_ids")));
				return withData(ok("Saved"), u.favorites());
			case "GET favorite_categories": return withData(ok(null), u.favorites());
			case "POST upcoming_event":
			case "POST deal_alert_click":
				u.log(s[0], c.body);
				return ok("Recorded");
			case "POST user_feedback":
				if ("parked_car_feedback".equals(c.str("type"))) u.log(s[0], c.body);
				else u.answers.put(c.str("type") + "_" + c.str("identifier"), c.str("feedback"));
				return ok("Thanks for the feedback");
			case "POST site_credentials": return linkBank(c, u);
			case "PUT site_credentials/{id}": return answerMfa(c, u, id);
			case "GET site_credentials": return withData(ok(null), banks(u, "true".equals(c.str("only_active"))));
			case "DELETE site_credentials/{id}":
				Link l = u.banks.get(id);
				if (l == null || !l.active) return reply("not_found", "Failed", "This bank is not linked");
				l.active = false;
				l.updated = now();
				return ok("Bank disabled");
			case "GET user_goals":
			case "GET weekly_goals": return goals(u);
			case "POST user_goals":
			case "PUT user_goals/{id}": return saveGoal(u, u.userGoals, id, c, "label", "current_balance", "interest_rate");
			case "POST weekly_goals":
			case "PUT weekly_goals/{id}": return saveGoal(u, u.weeklyGoals, id, c, "label", "max_dollar", "start_date");
			case "GET weekly_goals/{id}/goal_performance_current_week":
			case "GET weekly_goals/{id}/savings_center":
				JsonObject goal = find(u.weeklyGoals, id);
				if (goal == null) return reply("not_found", "Weekly goal not found", "No weekly goal " + id);
				return s[2].equals("savings_center") ? Spending.savingsCenter(u, goal) : Spending.currentWeek(u, goal);
			case "GET transactions": return Spending.transactions(u, c);
			case "GET transactions/summary": return Spending.summary(u, c.str("start_date"), c.str("end_date"));
			case "GET places":
				locate(c, u);
				return deals.parked(u, c.base());
			case "GET stream/places":
				locate(c, u);
				return deals.stream(u, c.all("high_level_category_id"), c.all("category_id"), c.base());
			case "GET stream/news_feed": return deals.feed(u, c.base());
			case "GET news_feed": return withData(ok(null), obj("cards", deals.feed(u, c.base())));
			default: return NO_ROUTE;
		}
	}

	// ---------------------------------------------------------------- account

	private JsonObject signUp(Call c) {
		String email = c.str("username"), password = c.str("password");
		if (email == null || !email.contains("@")) return reply("bad_email_address", "Failed", "The e-mail address is not valid");
		if (password == null || password.length() < 8) return reply("invalid_password", "Failed", "The password needs at least 8 characters");
		if (byEmail.containsKey(email.toLowerCase())) return reply("username_exists", "Failed", "An account with this e-mail exists");
		return signedIn(c, newUser(email, password), false);
	}

	/** By e-mail and password, or by a Facebook access token, which names the identity. */
	private JsonObject login(Call c) {
		String provider = c.str("oauth_provider"), token = c.str("oauth_access_token");
		if (provider != null) {
			if (!provider.equals("facebook") || token == null || token.isEmpty()) return reply("login_failed", "Failed", "Unknown OAuth login");
			User u = byEmail.get("facebook:" + token);
			return u != null ? signedIn(c, u, true) : signedIn(c, newUser("facebook:" + token, null), false);
		}
		User u = byEmail.get(String.valueOf(c.str("username")).toLowerCase());
		if (u == null) return reply("login_failed", "Failed", "No account with this e-mail");
		if (!String.valueOf(c.str("password")).equals(u.password)) return reply("invalid_password", "Failed", "Wrong password");
		return signedIn(c, u, true);
	}

	private User newUser(String email, String password) {
		User u = new User(String.valueOf(nextUserId++), password);
		byEmail.put(email.toLowerCase(), u);
		byToken.put(u.token, u);
		return u;
	}

	private JsonObject signedIn(Call c, User u, boolean returning) {
		locate(c, u);
		String device = c.str("device_id");
		if (device != null && !device.isEmpty()) u.saved.add("device", obj("device_id", device));
		String session = UUID.randomUUID().toString();
		bySession.put(session, u);
		c.ex.getResponseHeaders().add("Set-Cookie", "session=" + session);
		return withData(reply("success", "Success", returning ? "Welcome back" : "Account created"),
				obj("user_token", u.token, "returning_user", returning, "profile_id", u.id, "tags", obj("bw_onboarding", u.onboarding),
						"banks", banks(u, false), "weekly_goals", u.weeklyGoals, "user_goals", u.userGoals));
	}

	private static void locate(Call c, User u) {
		if (c.str("lat") != null && c.str("long") != null) {
			u.lat = Double.valueOf(c.str("lat"));
			u.lon = Double.valueOf(c.str("long"));
		}
	}

	private static JsonObject changePassword(Call c, User u) {
		String next = c.str("new_password");
		if (u.password == null || !u.password.equals(c.str("current_password"))) return bankFailure("invalid_password", "The current password is not correct");
		if (next == null || next.length() < 8) return bankFailure("invalid_password", "The new password needs at least 8 characters");
		u.password = next;
		return ok("Password changed");
	}

	// ---------------------------------------------------------------- banks

	private JsonObject linkBank(Call c, User u) {
		String site = String.valueOf(c.str("site_id"));
		if (logins.stream().noneMatch(l -> l.site_id.equals(site))) return bankFailure("account_not_supported", "This bank is not supported");
		for (Login l : logins) {
			if (l.site_id.equals(site) && l.username.equalsIgnoreCase(String.valueOf(c.str("username")))
					&& l.password.equals(c.str("password")) && (l.pin == null || l.pin.equals(c.str("pin")))) {
				Link link = new Link(l);
				u.banks.put(site, link);
				return mfaOrLinked(link);
			}
		}
		return bankFailure("invalid_credentials", "The bank did not accept these credentials");
	}

	private static JsonObject answerMfa(Call c, User u, String site) {
		Link link = u.banks.get(site);
		if (link == null || link.mfaStep >= link.login.mfa.size()) return bankFailure("mfa_failed", "No security question is waiting");
		if (!String.valueOf(c.str("answer")).trim().equalsIgnoreCase(link.login.mfa.get(link.mfaStep).get("answer"))) {
			return bankFailure("mfa_failed", "The answer is not correct");
		}
		link.mfaStep++;
		return mfaOrLinked(link);
	}

	private static JsonObject mfaOrLinked(Link link) {
		int n = link.login.mfa.size();
		if (link.mfaStep < n) {
			return withData(reply("site_requires_mfa", "Security question " + (link.mfaStep + 1) + " of " + n, "The bank asks a security question"),
					obj("mfa_label", link.login.mfa.get(link.mfaStep).get("question")));
		}
		link.active = true;
		link.linkedAt = System.currentTimeMillis();
		link.updated = now();
		return ok("Bank account linked");
	}

	private static JsonArray banks(User u, boolean onlyActive) {
		JsonArray a = new JsonArray();
		u.banks.forEach((site, l) -> {
			if (l.active || !onlyActive) {
				a.add(obj("site_id", site, "active", String.valueOf(l.active), "updated_datetime", l.updated,
						"status", l.active ? "LOGIN_SUCCESS" : l.linkedAt > 0 ? "DISABLED" : "MFA_PENDING"));
			}
		});
		return a;
	}

	// ---------------------------------------------------------------- goals

	private static JsonObject goals(User u) {
		return withData(ok(null), obj("weekly_goals", u.weeklyGoals, "user_goals", u.userGoals));
	}

	static JsonObject find(JsonArray goals, String id) {
		for (JsonElement g : goals) {
			if (g.getAsJsonObject().get("id").getAsString().equals(id)) return g.getAsJsonObject();
		}
		return null;
	}

	/** POST (no id) adds a goal, PUT changes the keys sent; a weekly goal starts this Monday unless told. */
	private JsonObject saveGoal(User u, JsonArray list, String id, Call c, String... keys) {
		JsonObject goal = id == null ? obj("id", nextGoalId++) : find(list, id);
		if (goal == null) return reply("not_found", "Goal not found", "No goal " + id);
		for (String k : keys) {
			if (c.body.has(k)) goal.add(k, c.body.get(k));
		}
		if (id == null) {
			if (list == u.weeklyGoals && !goal.has("start_date")) goal.addProperty("start_date", Spending.monday(LocalDate.now()).toString());
			list.add(goal);
		}
		return goals(u);
	}

	// ---------------------------------------------------------------- output

	private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	/** Stream calls: a JSON array written element by element (chunked), ending with {"end":true}. */
	private static void stream(HttpExchange ex, JsonArray elements) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		elements.add(obj("end", true));
		for (int i = 0; i < elements.size(); i++) {
			out.write(((i == 0 ? "[" : ",") + GSON.toJson(elements.get(i)) + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		out.write(']');
	}

	/** A 48x48 solid-colour PNG; the colour is picked by the path, so images tell apart. */
	static byte[] png(String path) throws IOException {
		int rgb = new int[] {0x4A90D9, 0xE0674F, 0x50A86B, 0xE5A33B, 0x8E6CC9, 0x3BA9A0}[Math.floorMod(path.hashCode(), 6)];
		ByteArrayOutputStream pixels = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int i = 0; i < 48 * 49; i++) {   // each row: filter byte 0, then 48 RGB pixels
				if (i % 49 == 0) z.write(0);
				else z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
			}
		}
		DataOutputStream d = new DataOutputStream(png);
		d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(d, "IHDR", new byte[] {0, 0, 0, 48, 0, 0, 0, 48, 8, 2, 0, 0, 0});   // 8-bit RGB
		chunk(d, "IDAT", pixels.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
