/*
 * Drives the home feed section against a local AppServer. setUp builds a user with a linked bank
 * and a weekly goal whose start is moved back three weeks, and tells the server a location. It
 * then opens home and blocks until the feed response is cached in Preferences. Tests read cards
 * through the feed's own adapter, binding view holders by hand as the RecyclerView would, and
 * compare them with figures fetched fresh from the server. Pull-to-refresh is driven by calling
 * the SwipeRefreshLayout's stored listener through reflection.
 */
package com.qualeza.ui.fragments;

import static com.qualeza.ui.activities.HomeActivityTest.home;
import static com.qualeza.ui.activities.HomeActivityTest.section;
import static com.qualeza.ui.activities.HomeActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.model.NewsFeed;
import com.qualeza.model.UserDetails;
import com.qualeza.ui.activities.DealDetailsActivity;
import com.qualeza.ui.activities.DealsOnMapActivity;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.ui.adapters.NewsFeedAdapter;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;

/** Home feed (issue 11): the streamed cards, their actions, the header rings, category buttons, feedback questions. */
@RunWith(RobolectricTestRunner.class)
public class MWHomeFragmentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;
    private HomeActivity activity;
    private MWHomeFragment home;
    private RecyclerView feed;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "feed@example.com");
        TestSupport.linkBankAndSetGoal(ctx, 20);
        TestSupport.logIn(ctx);
        // the goal began three weeks ago, so savings so far exist; the user is near the San Francisco deals
        int goalId = UserDetails.getUserDetails(ctx).getData().getWeeklyGoals().get(0).getId();
        // Takes this week's Monday minus three weeks and writes it in ISO yyyy-MM-dd form via
        // LocalDate.toString, so the goal spans three finished weeks plus the current one.
        TestSupport.api(ctx, "PUT", "weekly_goals/" + goalId,
                "{\"start_date\":\"" + LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(3) + "\"}");
        // The response is discarded; the request only gives the server a location before the home
        // screen asks for deals.
        TestSupport.api(ctx, "GET", "places?lat=37.7793&long=-122.4192", null);
        activity = home(null);
        home = (MWHomeFragment) section(activity);
        feed = home.getView().findViewById(R.id.news_feed);
        // The feed arrives asynchronously, and an empty cached response means it has not come yet,
        // so every test starts with cards present.
        TestSupport.waitFor("the feed cached", () -> !Preferences.getNewsFeedResponse(ctx).isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NewsFeedAdapter adapter() {
        return (NewsFeedAdapter) feed.getAdapter();
    }

    private List<String> cardTypes() {
        List<String> types = new ArrayList<>();
        for (NewsFeed.Data.Card card : adapter().getData().getCards()) {
            types.add(card.getCardType());
        }
        return types;
    }

    /** The view of the card of this type, bound by the feed's adapter as the list does. */
    private View card(String type) {
        // indexOf gives -1 for a type the feed lacks, so the type asked for must be present or the
        // bind below fails.
        int pos = cardTypes().indexOf(type);
        // Creating and binding a fresh holder for that position mirrors the list's own binding
        // without depending on which rows are laid out on screen.
        RecyclerView.ViewHolder holder = adapter().createViewHolder(feed, adapter().getItemViewType(pos));
        adapter().bindViewHolder((NewsFeedAdapter.ViewHolder) holder, pos);
        return holder.itemView;
    }

    /** What this week's ring should read, from the server's current figures. */
    private String thisWeekLeft() throws Exception {
        int goalId = UserDetails.getUserDetails(ctx).getData().getWeeklyGoals().get(0).getId();
        JsonObject week = JsonParser.parseString(TestSupport.api(ctx, "GET", "weekly_goals/" + goalId
                + "/goal_performance_current_week", null)).getAsJsonObject().getAsJsonObject("data");
        // Goal maximum minus the first weekly_stats total_spend. For example, a 20 goal with 27.50
        // spent gives -7.50, so the overspent label and $7.50; 12.25 spent gives the what's-left
        // label and $7.75.
        double left = week.get("weekly_goal_max_dollar").getAsDouble() - week.getAsJsonObject("spending_data")
                .getAsJsonArray("weekly_stats").get(0).getAsJsonObject().get("total_spend").getAsDouble();
        // Label and amount are joined with a space so the result can be compared with the header's
        // label and value views joined the same way.
        return ctx.getString(left < 0 ? R.string.overspent : R.string.whats_left) + " $" + new DecimalFormat("#0.00").format(Math.abs(left));
    }

    private void pull() throws Exception {
        // Reads the private mListener field of the support SwipeRefreshLayout and calls onRefresh
        // on it, as a finished pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.getView().findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    private void pullToRefresh() throws Exception {
        // Clearing the cache first lets the wait below tell the newly streamed feed from the one
        // cached in setUp.
        Preferences.setNewsFeedResponse(ctx, "");
        pull();
        TestSupport.waitFor("the feed streamed again", () -> !Preferences.getNewsFeedResponse(ctx).isEmpty());
    }

    // Job 2: the streamed cards are shown and cached, a card's button starts its action, a deal opens its place,
    // the header shows this week's spend and the savings, a category button opens the deals map, a pull refreshes.
    @Test
    public void newsFeedShowsCardsHeaderAndRefreshes() throws Exception {
        // The server's feed holds these five types in this order; later lookups by index, such as
        // get(1) for the link card, rely on it.
        assertEquals(List.of("info", "card_with_link", "text", "deals", "questions"), cardTypes());

        card("card_with_link").findViewById(R.id.action_text).performClick();
        // The link card's button starts an intent whose action is that card's app action.
        assertEquals(adapter().getData().getCards().get(1).getAppAction(), shadowOf(activity).getNextStartedActivity().getAction());

        RecyclerView deals = card("deals").findViewById(R.id.deals_list);
        // A row of view type 0 is bound to the second place (index 1), so the click opens that
        // place's details.
        RecyclerView.ViewHolder place = deals.getAdapter().createViewHolder(deals, 0);
        deals.getAdapter().bindViewHolder(place, 1);
        place.itemView.findViewById(R.id.deal_layout).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealDetailsActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the whole place as a Serializable extra, and its name must match
        // the one the bound row showed.
        assertEquals(text(place.itemView, R.id.place_name),
                ((AlertData.Data.Places) detail.getSerializableExtra("LOAD_DEAL_DETAIL")).getPlace_info().getName());

        View header = home.getView().findViewById(R.id.header);
        // The header stays hidden until this week's figures have loaded.
        TestSupport.waitFor("the header", () -> header.getVisibility() == View.VISIBLE);
        assertEquals(thisWeekLeft(), text(header, R.id.sc_label_msg) + " " + text(header, R.id.sc_value_msg));

        // Category buttons are found by tag. The map gets the category as a one-element array and
        // USER_INITIATED set to true.
        home.getView().findViewWithTag("restaurant").performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealsOnMapActivity.class.getName(), map.getComponent().getClassName());
        assertArrayEquals(new String[]{"restaurant"}, map.getStringArrayExtra("high_level_category_id"));
        assertTrue(map.getBooleanExtra("USER_INITIATED", false));

        // a second bank adds today's spend: a pull refreshes the cards and the header alike
        TestSupport.api(ctx, "POST", "site_credentials", "{\"site_id\":\"amex\",\"username\":\"demo\",\"password\":\"demo1234\"}");
        // Read before the pull so the expected text already includes the spend added by the second
        // bank.
        String left = thisWeekLeft();
        pullToRefresh();
        // Right after the pull the header may still show the old figures, so the wait polls until
        // visibility and text both match.
        TestSupport.waitFor("the header refreshed", () -> header.getVisibility() == View.VISIBLE
                && left.equals(text(header, R.id.sc_label_msg) + " " + text(header, R.id.sc_value_msg)));
        // The second card's body must equal the server's current one, showing the cards themselves
        // were replaced and not only the header.
        assertEquals(JsonParser.parseString(TestSupport.api(ctx, "GET", "news_feed", null)).getAsJsonObject().getAsJsonObject("data")
                .getAsJsonArray("cards").get(1).getAsJsonObject().get("body").getAsString(), adapter().getData().getCards().get(1).getBody());

        // with the server unreachable, a pull shows a toast and stops the spinner
        server.stop();
        pull();
        TestSupport.waitFor("the failure", () -> ShadowToast.getLatestToast() != null);
        // The spinner must be stopped even though the refresh ended in failure.
        assertFalse(((SwipeRefreshLayout) home.getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());

        // the cached feed and header show at once on the next visit, with no server
        Preferences.setSavingCenterResponse(ctx, "{\"status_code\":\"success\",\"data\":"
                + "{\"baseline_spend_per_week\":80,\"current_spend_per_week\":\"50\"}}");
        // With a cached baseline of 80 and current spend of 50 per week, the new screen shows
        // savings of 80 - 50 = $30.00 without asking the server.
        View next = section(home(null)).getView();
        // The cached feed is what was last streamed, so the new list holds as many items as the
        // current adapter.
        assertEquals(adapter().getItemCount(), ((RecyclerView) next.findViewById(R.id.news_feed)).getAdapter().getItemCount());
        assertEquals("$30.00", text(next, R.id.saving_value_msg));
    }

    // Job 2: a deals row rebound to a free deal with no image, or to a place with no deals (and no reviews),
    // shows no prices of the place it showed before, in the list and in the single-deal card alike.
    @Test
    public void reboundDealRowsShowNoEarlierPrices() throws Exception {
        // The first place is the card's real one, with prices. The JSON adds a free deal with an
        // empty image URL, a place with no deals, and a place with no deals and an empty reviews
        // object.
        NewsFeed.Data.Card card = adapter().getData().getCards().get(cardTypes().indexOf("deals"));
        AlertData.Data.Places[] places = new Gson().fromJson("[{}, {'place_info':{'name':'Cafe'},'deals_info':[{'name':'Tea','image_url':''}]},"
                + "{'place_info':{'name':'Deli'}}, {'place_info':{'name':'Bar','yelp_info':{}}}]", AlertData.Data.Places[].class);
        places[0] = card.getPlaces()[0];
        card.setPlaces(places);
        RecyclerView list = card("deals").findViewById(R.id.deals_list);
        // One row holder is reused for every bind, so any price text left from an earlier place
        // would still show.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        // A feed holder of view type 1 is rebound at the deals position each round, after the card
        // is cut down to the single place being checked.
        RecyclerView.ViewHolder single = adapter().createViewHolder(feed, 1);
        // The order 0,1,0,2,0,3 returns to the priced place before each empty case, so every empty
        // case is bound over a holder that has just shown prices. Only index 0 may show a deal or
        // original price.
        for (int i : new int[]{0, 1, 0, 2, 0, 3}) {
            list.getAdapter().bindViewHolder(row, i);
            assertEquals(i == 0, !text(row.itemView, R.id.deal_price).isEmpty());
            assertEquals(i == 0, !text(row.itemView, R.id.orignal_price).isEmpty());
            card.setPlaces(new AlertData.Data.Places[]{places[i]});
            adapter().bindViewHolder((NewsFeedAdapter.ViewHolder) single, cardTypes().indexOf("deals"));
            assertEquals(i == 0, !text(single.itemView, R.id.deal_price).isEmpty());
        }
    }

    // Job 3: a question card, an exposed question in a deals card and the questionnaire over home post the answers;
    // answered questions are not asked again.
    @Test
    public void feedbackAnswersArePostedAndNotAskedAgain() throws Exception {
        // Checks the first and third options of the multi-answer card and submits them.
        View questions = card("questions");
        LinearLayout options = questions.findViewById(R.id.multi_answer_group);
        ((CheckBox) options.getChildAt(0)).setChecked(true);
        ((CheckBox) options.getChildAt(2)).setChecked(true);
        questions.findViewById(R.id.submit).performClick();

        View deals = card("deals");
        assertEquals("Would you use deals like these?", text(deals, R.id.question_text));
        ((RadioButton) deals.findViewById(R.id.ans_a)).setChecked(true);
        // Choosing an answer hides the question on the bound view. A freshly bound deals card then
        // shows the next question.
        assertEquals(View.GONE, deals.findViewById(R.id.feedback_question_layout).getVisibility());
        assertEquals("How far would you go for a deal?", text(card("deals"), R.id.question_text));
        // The overflow button opens the questionnaire over home.
        deals.findViewById(R.id.overflow).performClick();
        assertTrue(activity.getHomeFragment().isShowingQuestionLayout());
        QuestionFragment[] second = new QuestionFragment[1];
        // Question pages appear asynchronously in the fragment manager. The poll keeps the
        // matching fragment in a one-element array because the lambda cannot assign a local.
        TestSupport.waitFor("the second question's page", () -> {
            for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof QuestionFragment && f.getView() != null && text(f.getView(), R.id.question_text).startsWith("How far")) {
                    second[0] = (QuestionFragment) f;
                }
            }
            return second[0] != null;
        });
        ((RadioButton) second[0].getView().findViewById(R.id.ans_b)).setChecked(true);
        // Back closes the questionnaire while the home activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.getHomeFragment().isShowingQuestionLayout());
        assertFalse(activity.isFinishing());

        // Polls the server until its feed holds no question_text, that is, until every answer is
        // stored. A failed request is wrapped in a RuntimeException so it ends the poll with an
        // error.
        TestSupport.waitFor("the answers stored", () -> {
            try {
                return !TestSupport.api(ctx, "GET", "news_feed", null).contains("\"question_text\"");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        pullToRefresh();
        assertFalse(cardTypes().contains("questions"));
        // After the refresh, neither a question card nor a question inside the deals card is
        // offered again.
        assertEquals(View.GONE, card("deals").findViewById(R.id.feedback_question_layout).getVisibility());

        // made again (e.g. turned) once the header is in, the screen restores the checked answer without answering it again
        View header = home.getView().findViewById(R.id.header);
        TestSupport.waitFor("the header", () -> header.getVisibility() == View.VISIBLE);
        activity.recreate();
        // No assertion follows. The step passes when recreation and all queued main-thread work
        // finish without an exception.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
