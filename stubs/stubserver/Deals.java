/*
 * Deals part of the stand-in for the app's server (see AppServer): places with deals of places.json near a
 * location (stream/places, the parked-car alert of GET places) and the news feed built from the user's
 * state: goals, this and last week's eating-out spend, deals near the last known location, and the
 * feedback questions not answered yet.
 */
package stubserver;

import com.google.gson.*;

import java.time.LocalDate;
import java.util.*;

import static stubserver.AppServer.*;

final class Deals {

	static final double NEAR_KM = 10, PARKED_KM = 2;

	private final List<JsonObject> places = new ArrayList<>(), questions = new ArrayList<>();

	Deals(JsonObject file) {
		file.getAsJsonArray("places").forEach(p -> places.add(p.getAsJsonObject()));
		file.getAsJsonArray("feedback_questions").forEach(q -> questions.add(q.getAsJsonObject()));
	}

	private static double lat(JsonObject p) { return p.get("latitude").getAsDouble(); }

	private static double lon(JsonObject p) { return p.get("longitude").getAsDouble(); }

	private static double km(User u, JsonObject p) {
		double a = Math.pow(Math.sin(Math.toRadians(lat(p) - u.lat) / 2), 2) + Math.cos(Math.toRadians(u.lat))
				* Math.cos(Math.toRadians(lat(p))) * Math.pow(Math.sin(Math.toRadians(lon(p) - u.lon) / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	private static List<String> strings(JsonElement a) {
		List<String> s = new ArrayList<>();
		a.getAsJsonArray().forEach(e -> s.add(e.getAsString()));
		return s;
	}

	/** Places within km of the user in the given categories (none given = all), nearest first. */
	private List<JsonObject> near(User u, double km, List<String> hlcs, List<String> cats) {
		if (u.lat == null) return List.of();
		return places.stream().filter(p -> km(u, p) <= km && (hlcs.isEmpty() && cats.isEmpty()
				|| hlcs.contains(p.get("high_level_category_id").getAsString()) || strings(p.get("categories")).stream().anyMatch(cats::contains)))
				.sorted(Comparator.comparingDouble(p -> km(u, p))).toList();
	}

	/** Near the user, in the user's favourite categories when some were chosen. */
	private List<JsonObject> nearFavorites(User u, double km) {
		List<String> cats = strings(u.favorites().get("category_ids"));
		cats.addAll(strings(u.favorites().get("category_group_ids")));
		return near(u, km, strings(u.favorites().get("high_level_category_ids")), cats);
	}

	/** A copy with the data's image paths turned into links to this server. */
	private static JsonElement absolute(JsonElement e, String base) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			e.getAsJsonObject().entrySet().forEach(x -> o.add(x.getKey(), absolute(x.getValue(), base)));
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			e.getAsJsonArray().forEach(x -> a.add(absolute(x, base)));
			return a;
		}
		return e.isJsonPrimitive() && e.getAsString().startsWith("/images/") ? new JsonPrimitive(base + e.getAsString()) : e;
	}

	private static JsonObject placeInfo(JsonObject p, String base) {
		JsonObject info = absolute(p, base).getAsJsonObject();
		info.remove("deals");
		return info;
	}

	private static JsonArray dealsOf(JsonObject p, String base) { return absolute(p.get("deals"), base).getAsJsonArray(); }

	private static String key(JsonObject q) { return q.get("type").getAsString() + "_" + q.get("identifier").getAsString(); }

	/** The exposed (two-answer) questions not answered yet, or all the others with their current answers. */
	private JsonArray questions(User u, boolean exposed) {
		JsonArray a = new JsonArray();
		for (JsonObject q : questions) {
			String answer = u.answers.get(key(q));
			if (q.get("expose").getAsBoolean() == exposed && !(exposed && answer != null)) {
				JsonObject c = q.deepCopy();
				c.add("current_answer", GSON.toJsonTree(answer == null ? new String[0] : answer.split(",")));
				a.add(c);
			}
		}
		return a;
	}

	/** stream/places: each place followed by its deals, then the bounds, the nearest as selected, open questions. */
	JsonArray stream(User u, List<String> hlcs, List<String> cats, String base) {
		JsonArray out = new JsonArray();
		List<JsonObject> found = near(u, NEAR_KM, hlcs, cats);
		for (JsonObject p : found) {
			out.add(obj("place_info", placeInfo(p, base)));
			dealsOf(p, base).forEach(d -> out.add(obj("deal_info", d)));
		}
		if (!found.isEmpty()) {
			DoubleSummaryStatistics la = found.stream().mapToDouble(Deals::lat).summaryStatistics();
			DoubleSummaryStatistics lo = found.stream().mapToDouble(Deals::lon).summaryStatistics();
			la.accept(u.lat);
			lo.accept(u.lon);
			out.add(obj("bounding_info", obj("center_lat", u.lat, "center_long", u.lon, "north_lat", la.getMax(),
					"south_lat", la.getMin(), "east_long", lo.getMax(), "west_long", lo.getMin())));
			out.add(obj("selected_place", found.get(0).get("id")));
		}
		JsonArray open = questions(u, true);
		if (open.size() > 0) out.add(obj("feedback_questions", open));
		return out;
	}

	/**
	 * GET places (the car was just parked): the nearest place with deals in the user's categories. At a
	 * restaurant, while the user has saved no restaurant profile, the alert opens the profile screen.
	 */
	JsonObject parked(User u, String base) {
		List<JsonObject> found = nearFavorites(u, PARKED_KM);
		if (found.isEmpty()) return reply("no_deals_nearby", "Failed", "No deals near this place");
		JsonObject p = found.get(0), deal = dealsOf(p, base).get(0).getAsJsonObject();
		String name = p.get("name").getAsString(), dealName = deal.get("name").getAsString();
		JsonArray list = new JsonArray();
		list.add(obj("place_info", placeInfo(p, base), "deals_info", dealsOf(p, base)));
		String screen = u.saved.has("restaurant_profile") || !p.get("high_level_category_id").getAsString().equals("restaurant")
				? null : "com.qualeza.ui.activities.CreateRestaurantProfileActivity";
		JsonObject r = withData(ok(null), obj("places", list, "screen", screen, "alert_notification_data",
				obj("title", "A deal where you parked", "body", name + ": " + dealName, "image_url", deal.get("image_url"))));
		r.addProperty("notification_tray_body", dealName + " at " + name);
		return r;
	}

	private static JsonObject link(String header, String body, String action) {
		return obj("card_type", "card_with_link", "header", header, "body", body, "action_title", "OPEN", "app_action", "com.qualeza.action." + action);
	}

	/** The news feed cards for the user as things stand now. */
	JsonArray feed(User u, String base) {
		JsonArray cards = new JsonArray();
		cards.add(obj("card_type", "info", "sub_type", "welcome", "header", "Welcome", "image_url", base + "/images/cards/welcome.png",
				"body", "<b>Eat out, save more.</b> Set a weekly eating-out budget and find deals around you."));
		if (u.userGoals.isEmpty() || u.weeklyGoals.isEmpty()) {
			cards.add(link("Set your goals", "Pick a debt to pay down and a weekly eating-out budget.", "EDIT_DEBT_GOAL"));
		}
		if (u.activeBanks().isEmpty()) {
			cards.add(link("Link your bank", "Link a bank account so your spending can be followed.", "ADD_BANK"));
		} else {
			LocalDate m = Spending.monday(LocalDate.now());
			List<Spending.Txn> week = Spending.spending(u, m, m.plusWeeks(1)), last = Spending.spending(u, m.minusWeeks(1), m);
			if (!u.weeklyGoals.isEmpty()) {
				double max = u.weeklyGoals.get(0).getAsJsonObject().get("max_dollar").getAsDouble(), spent = Spending.total(week);
				cards.add(spent > max
						? link("Over your weekly goal", String.format(Locale.US, "You spent $%.2f of your $%.2f budget this week in %d visits.",
								spent, max, week.size()), "MW_SPENDING_CENTER_OVERSPEND")
						: link("On track this week", String.format(Locale.US, "$%.2f spent in %d visits, $%.2f left of your $%.2f budget.",
								spent, week.size(), max - spent, max), "MW_SPENDING_CENTER_GOAL_SUCCESS"));
			}
			cards.add(obj("card_type", "text", "header", "Last week",
					"body", String.format(Locale.US, "You spent $%.2f eating out in %d visits.", Spending.total(last), last.size())));
		}
		List<JsonObject> near = nearFavorites(u, NEAR_KM);
		if (!near.isEmpty()) {
			JsonArray ps = new JsonArray();
			near.stream().limit(3).forEach(p -> ps.add(obj("place_info", placeInfo(p, base), "deals_info", dealsOf(p, base))));
			cards.add(obj("card_type", "deals", "header", "Deals near you", "subtext", near.size() + " places with deals within 10 km",
					"places", ps, "feedback_questions", questions(u, true), "lat-long", u.lat + "," + u.lon));
		}
		if (questions.stream().anyMatch(q -> !q.get("expose").getAsBoolean() && !u.answers.containsKey(key(q)))) {
			cards.add(obj("card_type", "questions", "header", "Help us pick your deals", "questions", questions(u, false)));
		}
		return cards;
	}
}
