/*
 * Spending part of the stand-in for the app's server (see AppServer): transactions of the user's linked
 * demo banks and the figures computed from them. The goals are about eating out, so the spend counted
 * is the debits of high-level category "restaurant". A newly linked bank's transactions are still being
 * imported at the first transactions/summary call, which answers transaction_pull_pending; later calls see them.
 */
package stubserver;

import com.google.gson.*;

import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;

import static stubserver.AppServer.*;

final class Spending {

	static final String TRACKED = "restaurant";

	record Txn(LocalDate date, String description, double amount, String category, String hlc) { }

	private Spending() { }

	static LocalDate monday(LocalDate d) { return d.with(DayOfWeek.MONDAY); }

	static String fmt(double v) { return String.format(Locale.US, "%.2f", v); }

	/** Transactions of the user's active banks, newest first. */
	static List<Txn> all(User u) {
		return u.activeBanks().stream().flatMap(l -> l.login.txns.stream()).sorted(Comparator.comparing(Txn::date).reversed()).toList();
	}

	/** The counted spend in [from, to), newest first. */
	static List<Txn> spending(User u, LocalDate from, LocalDate to) {
		return all(u).stream().filter(t -> t.hlc().equals(TRACKED) && t.amount() < 0 && !t.date().isBefore(from) && t.date().isBefore(to)).toList();
	}

	static double total(List<Txn> t) { return round2(-t.stream().mapToDouble(Txn::amount).sum()); }

	static JsonObject stats(List<Txn> t, String countKey) {
		return obj("total_spend", total(t), countKey, t.size(), "average_transaction_amount", t.isEmpty() ? 0 : round2(total(t) / t.size()));
	}

	static JsonObject week(LocalDate monday, List<Txn> t) {
		JsonObject w = stats(t.stream().filter(x -> !x.date().isBefore(monday) && x.date().isBefore(monday.plusWeeks(1))).toList(), "transaction_count");
		w.addProperty("week_of", monday.toString());
		return w;
	}

	private static JsonObject noBank() { return reply("no_active_site_cred", "Add a bank account first", "No bank account is linked"); }

	static JsonObject transactions(User u, Call c) {
		if (u.activeBanks().isEmpty()) return noBank();
		String hlc = c.str("high_level_category_id"), start = c.str("start_date"), end = c.str("end_date");
		JsonArray a = new JsonArray();
		for (Txn t : all(u)) {
			String day = t.date().toString();
			if ((hlc == null || hlc.equals(t.hlc())) && (start == null || day.compareTo(start) >= 0) && (end == null || day.compareTo(end) <= 0)) {
				a.add(obj("transaction_date", day, "description", t.description(), "category", t.category(), "amount", fmt(t.amount())));
			}
		}
		return withData(ok(null), obj("transactions", a));
	}

	/** Average weekly spend over the whole weeks from the first counted transaction up to this week (at least 2). */
	static JsonObject summary(User u, String start, String end) {
		if (u.activeBanks().isEmpty()) return noBank();
		List<Link> importing = u.activeBanks().stream().filter(l -> !l.imported).toList();
		if (!importing.isEmpty()) {
			importing.forEach(l -> l.imported = true);
			return reply("transaction_pull_pending", "Your bank transactions are being imported", "Try again in a few seconds");
		}
		LocalDate thisMonday = monday(LocalDate.now());
		List<Txn> t = spending(u, start == null ? LocalDate.MIN : LocalDate.parse(start), (end == null ? LocalDate.now() : LocalDate.parse(end)).plusDays(1));
		JsonObject stats = stats(t, "total_transaction_count"), data = obj("overall_stats", stats);
		String average = "not_enough_data", count = "not_enough_data";
		if (!t.isEmpty()) {
			LocalDate first = t.get(t.size() - 1).date(), last = t.get(0).date();
			long weeks = ChronoUnit.WEEKS.between(monday(first), thisMonday);
			if (weeks >= 2) {
				List<Txn> done = t.stream().filter(x -> x.date().isBefore(thisMonday)).toList();
				average = fmt(total(done) / weeks);
				count = fmt(done.size() / (double) weeks);
			}
			JsonArray weekly = new JsonArray();
			for (LocalDate w = monday(first); !w.isAfter(last); w = w.plusWeeks(1)) weekly.add(week(w, t));
			data = obj("overall_stats", stats, "first_txn_date", first.toString(), "last_txn_date", last.toString(),
					"days_between_first_and_last", String.valueOf(ChronoUnit.DAYS.between(first, last)), "weekly_stats", weekly);
		}
		stats.addProperty("average_weekly_spend", average);
		stats.addProperty("average_weekly_transaction_count", count);
		return withData(ok(null), data);
	}

	/** This week's (Monday to Sunday) spend and visits against the goal. */
	static JsonObject currentWeek(User u, JsonObject goal) {
		if (u.activeBanks().isEmpty()) return noBank();
		LocalDate m = monday(LocalDate.now());
		List<Txn> t = spending(u, m, m.plusWeeks(1));
		JsonObject stats = stats(t, "total_transaction_count");
		stats.addProperty("average_weekly_spend", fmt(total(t)));
		JsonArray weekly = new JsonArray();
		weekly.add(week(m, t));
		return withData(ok(null), obj("weekly_goal_max_dollar", goal.get("max_dollar"), "spending_data", obj("overall_stats", stats,
				"weekly_stats", weekly, "first_txn_date", t.isEmpty() ? null : t.get(t.size() - 1).date().toString(),
				"last_txn_date", t.isEmpty() ? null : t.get(0).date().toString())));
	}

	/**
	 * Baseline: average weekly spend over the whole weeks (within a year) before the goal's first week;
	 * current: average over the finished weeks since; weekly saving: baseline minus that week's spend.
	 * Debt-free dates pay the first debt goal monthly (interest_rate % a year; 1 % of the balance plus
	 * interest, at least $15), with MW adding the projected weekly saving on top.
	 */
	static JsonObject savingsCenter(User u, JsonObject goal) {
		if (u.activeBanks().isEmpty()) return noBank();
		LocalDate start = monday(LocalDate.parse(goal.get("start_date").getAsString())), thisMonday = monday(LocalDate.now());
		List<Txn> before = spending(u, start.minusWeeks(52), start);
		long weeks = before.isEmpty() ? 0 : ChronoUnit.WEEKS.between(monday(before.get(before.size() - 1).date()), start);
		double baseline = weeks < 2 ? 0 : total(before) / weeks, max = goal.get("max_dollar").getAsDouble();
		if (baseline <= 5) return reply("not_enough_transaction_data", "Too little eating-out spending to compare", "Under $5 a week or under 2 weeks");
		if (max > baseline) return reply("weekly_spending_goal_greater_than_baseline", "Your weekly goal is above your usual spend", fmt(baseline));
		JsonArray byWeek = new JsonArray();
		double saved = 0, doneSpend = 0;
		for (LocalDate w = start; !w.isAfter(thisMonday); w = w.plusWeeks(1)) {
			double spent = total(spending(u, w, w.plusWeeks(1)));
			saved += baseline - spent;
			byWeek.add(obj("week_start_date", w.toString(), "weekly_saving", round2(baseline - spent), "cumulative_saving", round2(saved)));
			if (w.isBefore(thisMonday)) doneSpend += spent;
		}
		long done = Math.max(0, ChronoUnit.WEEKS.between(start, thisMonday));
		JsonObject debt = u.userGoals.isEmpty() ? new JsonObject() : u.userGoals.get(0).getAsJsonObject();
		double balance = debt.has("current_balance") ? debt.get("current_balance").getAsDouble() : 0;
		double rate = debt.has("interest_rate") ? debt.get("interest_rate").getAsDouble() : 18;
		return withData(ok(null), obj("baseline_spend_per_week", round2(baseline),
				"current_spend_per_week", done == 0 ? "not_enough_data" : fmt(doneSpend / done),
				"projected_saving_per_week", round2(baseline - max), "cumulative_savings_by_week", byWeek,
				"debt_free_date_without_mw", debtFree(balance, rate, 0), "debt_free_date_with_mw", debtFree(balance, rate, (baseline - max) * 52 / 12)));
	}

	static String debtFree(double balance, double ratePct, double extraPerMonth) {
		int months = 0;
		for (; balance > 0.005 && months < 1200; months++) {
			double interest = balance * ratePct / 1200;
			balance += interest - Math.min(balance + interest, Math.max(balance * 0.01 + interest, 15) + extraPerMonth);
		}
		return LocalDate.now().plusMonths(months).toString();
	}
}
