/*
 * Shows the home news feed: a list of cards restored from a cached JSON string in Preferences or
 * fetched from the server, plus a header with spending and saving progress rings. On view creation
 * the feed is restored or requested, and then the header is loaded. The header load chains a
 * spending request and then a savings request, caches each JSON reply in Preferences, and calls
 * loadHeader again so the cached values drive the UI. Pull-to-refresh clears the header caches and
 * repeats both loads. A floating action menu opens the deals map for a category, and a feedback
 * overlay pages through a card's questions in a ViewPager.
 */
package com.qualeza.ui.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;
import com.qualeza.QualezaApp;
import com.qualeza.android.client.R;
import com.qualeza.model.Feedback;
import com.qualeza.model.GoalPerfomanceCurrentWeekResponseModel;
import com.qualeza.model.NewsFeed;
import com.qualeza.model.NewsFeedParser;
import com.qualeza.model.SavingsCenterModel;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.model.WeeklyStats;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.DealsOnMapActivity;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.ui.adapters.NewsFeedAdapter;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;
import com.qualeza.view.CircularSeekBar;
import com.qualeza.view.HorizontalDividerItemDecoration;
import com.qualeza.view.PageIndicator;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The host activity must be a HomeActivity because onAttach casts to it. The fragment is the
 * Volley listener and error listener for the news feed. It is also the interface that
 * QuestionFragment calls to move to the next question.
 */
public class MWHomeFragment extends BaseFragment implements Response.Listener<NewsFeed>, Response.ErrorListener,
        QuestionFragment.QuestionFragmentCommunicationInterface {
    /**
     * Checked in onResume. When it is true, the flag is reset and the cards are drawn again from
     * the current feed, so setting it before the fragment resumes forces one redraw.
     */
    public boolean reRenderList = false;
    /**
     * Static, so every instance shares it. It is filled once in the static block and maps category
     * ids to six-character hexadecimal strings.
     */
    private static HashMap<String, String> categoryIdToColorCodeMap = new HashMap<>();
    /**
     * These are the card types that renderNewsFeed keeps. The check uses contains, so it is an
     * exact, case-sensitive match, unlike the equalsIgnoreCase checks elsewhere.
     */
    private static ArrayList<String> allowedCards;

    static {
        categoryIdToColorCodeMap.put("restaurant", "DF5038");
        categoryIdToColorCodeMap.put("health-beauty", "3F50B5");
        categoryIdToColorCodeMap.put("beauty-spas", "449687");
        categoryIdToColorCodeMap.put("entertainment", "F0973F");
        categoryIdToColorCodeMap.put("automotive", "7845F7");
        categoryIdToColorCodeMap.put("pets", "8BC349");

        allowedCards = new ArrayList<>();
        allowedCards.add("card_with_link");
        allowedCards.add("text");
        allowedCards.add("deals");
        allowedCards.add("questions");
        allowedCards.add("info");
        allowedCards.add("image_card_with_link");
    }


    /**
     * Holds the feed parsed from the cache or taken from the latest network response.
     * renderNewsFeed removes filtered cards from its list in place, and loadHeader scans it for a
     * debt-goal card.
     */
    private NewsFeed feed;
    /**
     * Set in onAttach. The Volley requests and the question pager's fragment manager use it
     * instead of getActivity().
     */
    private HomeActivity mActivity;
    private NewsFeedAdapter mNewsFeedAdapter;
    private RecyclerView newsFeedView;
    private LinearLayout headerLayout;
    private RelativeLayout spendingLayout;
    private RelativeLayout savingLayout;
    private GsonRequest<NewsFeed> mRequest;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The root view kept from onCreateView, so the header and overlay methods can look up their
     * views later. It is null before that call.
     */
    private View view;
    /**
     * Assigned only in showFeedbackQuestionaire, so showNextQuestion depends on that method having
     * run first.
     */
    private ViewPager pager;

    public static MWHomeFragment newInstance() {
        return new MWHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        getActivity().setTitle(R.string.app_name);
        AppUtils.sendScreenViewAnalytics(getActivity(), getString(R.string.news_feed));
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "NewsFeed");
        setHasOptionsMenu(true);
        AppUtils.getProfileId(getActivity());
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with no data. renderNewsFeed gives it the feed's data once a feed is
        // available.
        mNewsFeedAdapter = new NewsFeedAdapter(getActivity(), null);
        newsFeedView = (RecyclerView) view.findViewById(R.id.news_feed);
        newsFeedView.setAdapter(mNewsFeedAdapter);

        headerLayout = (LinearLayout) view.findViewById(R.id.header);
        spendingLayout = (RelativeLayout) view.findViewById(R.id.spending);
        savingLayout = (RelativeLayout) view.findViewById(R.id.savings);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_primary_dark, R.color.color_accent);

        newsFeedView.setLayoutManager(new LinearLayoutManager(getActivity()));
        newsFeedView.setItemAnimator(new DefaultItemAnimator());
        newsFeedView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity()).color(Color.TRANSPARENT)
                .size(getResources().getDimensionPixelSize(R.dimen.divider_height)).build());
        final FloatingActionsMenu categoryLayout = (FloatingActionsMenu) view.findViewById(R.id.categories_menu);
        // setElevation exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            categoryLayout.setElevation(2.0f);
        }
        // Only FloatingActionButton children with a non-empty tag get a listener, and the tag must
        // be a String or the cast throws. The whole tag goes to showDealsPage, so it may use the
        // "cat:" form handled there.
        for (int i = 0; i < categoryLayout.getChildCount(); i++) {
            View v = categoryLayout.getChildAt(i);
            if (v instanceof FloatingActionButton) {
                FloatingActionButton floatingActionButton = (FloatingActionButton) v;
                final String tag = (String) floatingActionButton.getTag();
                if (!TextUtils.isEmpty(tag)) {
                    floatingActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDealsPage(tag);
                            // Collapsing after starting the deals screen leaves the menu closed
                            // when the user returns.
                            categoryLayout.collapse();
                        }
                    });
                }
            }
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppUtils.sendEventAnalytics(getActivity(), getString(R.string.news_feed_refreshed));
                loadNewsFeed();
                // The header is fetched again too, so it agrees with the refreshed cards.
                Preferences.setSpendingCenterResponse(getActivity(), "");
                Preferences.setSavingCenterResponse(getActivity(), "");
                // Both header caches are now empty strings, so loadHeader hides the header and
                // starts the spending-then-savings request chain again.
                loadHeader();
            }
        });
        // Use the cached news feed if there is one, otherwise load it
        Gson gson = new Gson();
        // The feed is parsed here, before the loadHeader call at the end, so the debt-goal card
        // check in loadHeader sees the cached cards.
        if (!TextUtils.isEmpty(Preferences.getNewsFeedResponse(getActivity()))) {
            Log.d(Preferences.getNewsFeedResponse(getActivity()));
            feed = gson.fromJson(Preferences.getNewsFeedResponse(getActivity()), NewsFeed.class);
        }
        if (feed == null) {
            loadNewsFeed();
            // Posted to the view's message queue so the spinner is switched on after the layout
            // pass. Calling setRefreshing directly during onViewCreated may not show it.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        } else {
            renderNewsFeed();
        }
        // Runs whether the feed came from the cache or is still loading. With no cached feed yet,
        // the debt-goal check finds no cards.
        loadHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before rendering, so a second resume without a new request does not
        // redraw again.
        if (reRenderList) {
            reRenderList = false;
            renderNewsFeed();
        }
    }

    /**
     * Builds the feed URL from the stored base URL, with the user token and API key added as query
     * parameters. NewsFeedParser gets this fragment as both listener and error listener, so the
     * result arrives in onResponse or onErrorResponse. Exceptions thrown here are only printed,
     * and the refresh spinner stays as it was.
     */
    private void loadNewsFeed() {
        try {
            getActivity().setProgressBarIndeterminate(true);
            getActivity().setProgressBarVisibility(true);
            // The path is appended with no separator, so the stored base URL has to end with a
            // slash for the request path to be well formed.
            URL url = new URL(Preferences.getBaseUrl(getActivity()) + "stream/news_feed"
                    + "?user_token=" + Preferences.getUserToken(getActivity()) + "&api_key=" + Preferences.getApiKey(getActivity()));
            NewsFeedParser parser = new NewsFeedParser(getActivity(), this, this);
            parser.parse(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If neither header cache is set, the header is hidden and at most one spending request
     * starts. When that request succeeds it caches its reply and requests savings, and the savings
     * reply calls this method again. By then the spending cache is filled, so the else branch
     * shows the header.
     */
    private void loadHeader() {
        if (TextUtils.isEmpty(Preferences.getSavingCenterResponse(getActivity()))
                && TextUtils.isEmpty(Preferences.getSpendingCenterResponse(getActivity()))) {
            headerLayout.setVisibility(View.GONE);
            boolean isSpendingCenterCallNeeded = true;
            // A "card_with_link" card whose app action is EDIT_DEBT_GOAL means no spending request
            // is made, and the header stays hidden.
            if (feed != null && feed.getData() != null && feed.getData().getCards() != null) {
                for (NewsFeed.Data.Card card : feed.getData().getCards()) {
                    if (card.getCardType().equalsIgnoreCase("card_with_link")
                            && card.getAppAction().equalsIgnoreCase("com.qualeza.action.EDIT_DEBT_GOAL")) {
                        isSpendingCenterCallNeeded = false;
                    }
                }
            }
            if (isSpendingCenterCallNeeded) {
                // Only the first weekly goal is used. If there are no goals, nothing is requested
                // and the header stays hidden.
                List<UserResponseModel.Data.WeeklyGoals> goals = UserDetails.getUserDetails(getActivity()).getData().getWeeklyGoals();
                if (AppUtils.isNotEmpty(goals)) {
                    int goalId = goals.get(0).getId();
                    getSpendingCenterInfo(goalId);
                }
            }
        } else {
            // This branch is reached when at least one cache is filled. Each setter then hides its
            // own section if its cache is empty.
            headerLayout.setVisibility(View.VISIBLE);
            setSavingCenterUI();
            setSpendingCenterUI();
        }
    }

    /**
     * This is the second step of the header chain and is called only after a successful spending
     * reply, with the same goal id. Its listener calls loadHeader even when the reply is not
     * "success", so the header appears with whatever is cached.
     */
    private void getSavingsCenterInfo(final int goalId) {
        RequestQueue requestQueue = QualezaApp.getRequestQueue(mActivity);
        GsonRequest<SavingsCenterModel> savingsCenterRequest = new GsonRequest<>(mActivity,
                Preferences.getBaseUrl(mActivity) + "weekly_goals/" + goalId + "/savings_center", SavingsCenterModel.class,
                Request.Method.GET, null, null, new Response.Listener<SavingsCenterModel>() {
            @Override
            public void onResponse(SavingsCenterModel responseModel) {
                // The reply is cached as JSON only when its status code is "success" (in any
                // letter case) and it carries data.
                if (responseModel != null && responseModel.getStatusCode().equalsIgnoreCase("success")
                        && responseModel.getData() != null) {
                    Gson gson = new Gson();
                    Preferences.setSavingCenterResponse(mActivity, gson.toJson(responseModel));
                }
                // The spending cache was already filled before this request, so this call takes
                // loadHeader's visible branch.
                loadHeader();
            }
        }, new Response.ErrorListener() {

            // When the request fails, nothing is cached and loadHeader is not called, so the
            // header keeps the hidden state set earlier.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(savingsCenterRequest);
    }

    /**
     * This is the first step of the header chain. Only a successful reply with data is cached, and
     * only then does it continue to the savings request for the same goal.
     */
    private void getSpendingCenterInfo(final int goalId) {
        RequestQueue requestQueue = QualezaApp.getRequestQueue(mActivity);
        GsonRequest<GoalPerfomanceCurrentWeekResponseModel> spendingCenterRequest = new GsonRequest<>(mActivity,
                Preferences.getBaseUrl(mActivity) + "weekly_goals/" + goalId + "/goal_performance_current_week",
                GoalPerfomanceCurrentWeekResponseModel.class, Request.Method.GET, null, null,
                new Response.Listener<GoalPerfomanceCurrentWeekResponseModel>() {
                    @Override
                    public void onResponse(GoalPerfomanceCurrentWeekResponseModel responseModel) {
                        if (responseModel != null && responseModel.getStatusCode().equalsIgnoreCase("success")
                                && responseModel.getData() != null) {

                            Gson gson = new Gson();
                            Preferences.setSpendingCenterResponse(mActivity, gson.toJson(responseModel));
                            getSavingsCenterInfo(goalId);
                        }
                    }
                }, new Response.ErrorListener() {

            // When the request fails, the chain stops before the savings request and the header
            // remains hidden.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(spendingCenterRequest);
    }

    /**
     * Draws the saving ring from the cached savings reply. For example, a baseline spend of 120.0
     * and a current average of "90.50" gives "$29.50", a ring maximum of 120 and progress animated
     * to 90.
     */
    private void setSavingCenterUI() {
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(Preferences.getSavingCenterResponse(getActivity()))) {
            savingLayout.setVisibility(View.VISIBLE);
            SavingsCenterModel responseModel = gson.fromJson(Preferences.getSavingCenterResponse(getActivity()), SavingsCenterModel.class);
            SavingsCenterModel.Data savingsCenterValues = responseModel.getData();
            // The string "not_enough_data" hides the section. Any other value is parsed as a
            // double, so a non-numeric string throws NumberFormatException.
            if (!savingsCenterValues.getCurrentAverageSpend().equalsIgnoreCase("not_enough_data")) {
                double before = savingsCenterValues.getBaselineSpend();
                double after = Double.parseDouble(savingsCenterValues.getCurrentAverageSpend());
                CircularSeekBar circularProgressBar = (CircularSeekBar) view.findViewById(R.id.saving_seek_bar);
                TextView scValue = (TextView) view.findViewById(R.id.saving_value_msg);
                DecimalFormat df = new DecimalFormat("#0.00");
                // The sign is dropped, so spending 20 more or 20 less than the baseline both show
                // "$20.00".
                double avgSaving = after - before;
                if (avgSaving < 0) avgSaving = avgSaving * -1;
                scValue.setText("$" + df.format(avgSaving));

                // The larger of the two amounts becomes the ring maximum and the smaller becomes
                // the progress, both truncated to int. With before 120.0 and after 90.5, that
                // gives max 120 and progress 90.
                if (before > after) {
                    circularProgressBar.setMax((int) before);
                    setProgres(circularProgressBar, (int) after, (int) before);
                } else {
                    circularProgressBar.setMax((int) after);
                    setProgres(circularProgressBar, (int) before, (int) after);
                }
                String scText = scValue.getText().toString();
                Spannable span = new SpannableString(scValue.getText());
                // Shrinks the last two characters (the cents) to half size. In "$29.50", that
                // covers positions 4 to 6, the "50".
                span.setSpan(new RelativeSizeSpan(0.5f), scText.length() - 2, scText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                scValue.setText(span);
            } else {
                view.findViewById(R.id.separator).setVisibility(View.GONE);
                savingLayout.setVisibility(View.GONE);
            }

        } else {
            view.findViewById(R.id.separator).setVisibility(View.GONE);
            savingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the spending ring from the cached weekly-goal reply. The amount left is the goal's
     * weekly maximum minus the spend in the first weekly stats entry.
     */
    private void setSpendingCenterUI() {
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(Preferences.getSpendingCenterResponse(getActivity()))) {
            spendingLayout.setVisibility(View.VISIBLE);
            GoalPerfomanceCurrentWeekResponseModel responseModel = gson.fromJson(Preferences.getSpendingCenterResponse(getActivity()),
                    GoalPerfomanceCurrentWeekResponseModel.class);
            GoalPerfomanceCurrentWeekResponseModel.Data.SpendingData performance = responseModel.getData().getSpendingData();
            // Only the first stats entry is read, so an empty array throws
            // ArrayIndexOutOfBoundsException.
            WeeklyStats weeklyStat = performance.getWeeklyStats()[0];
            double amountLeft = responseModel.getData().getWeeklyGoalMaxDollar() - weeklyStat.getTotalSpend();
            DecimalFormat df = new DecimalFormat("#0.00");
            TextView scMessage = (TextView) view.findViewById(R.id.sc_label_msg);
            TextView scValue = (TextView) view.findViewById(R.id.sc_value_msg);
            CircularSeekBar circularProgressBar = (CircularSeekBar) view.findViewById(R.id.spending_seek_bar);
            int progress, maxValue;
            // Overspent case: with a maximum of 200 and a spend of 230, amountLeft is -30. That
            // gives progress 30, max 230 and the text "$30.00".
            if (amountLeft < 0) {
                progress = (int) (-1 * amountLeft);
                maxValue = (int) (responseModel.getData().getWeeklyGoalMaxDollar() - amountLeft);
                scMessage.setText(R.string.overspent);
                scValue.setText("$" + df.format(-1 * amountLeft));

            } else {
                // Within-budget case: with a maximum of 200 and a spend of 150, that gives
                // progress 150, max 200 and the text "$50.00" for what is left.
                progress = (int) (weeklyStat.getTotalSpend());
                maxValue = (int) (responseModel.getData().getWeeklyGoalMaxDollar());
                scMessage.setText(R.string.whats_left);
                scValue.setText("$" + df.format(amountLeft));
            }
            // As in the savings section, the two cent digits are drawn at half size.
            String scText = scValue.getText().toString();
            Spannable span = new SpannableString(scValue.getText());
            span.setSpan(new RelativeSizeSpan(0.5f), scText.length() - 2, scText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scValue.setText(span);
            circularProgressBar.setMax(maxValue);
            setProgres(circularProgressBar, progress, maxValue);
        } else {
            view.findViewById(R.id.separator).setVisibility(View.GONE);
            spendingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses one color for the ring's track and another for its progress arc, pointer and pointer
     * halo. It also logs whether the fragment is attached.
     */
    private void updateProgressBarUI(CircularSeekBar circularProgressBar, int circleColor, int circleProgressColor) {
        Log.e("updateProgressBarUI : is added " + isAdded());
        circularProgressBar.setCircleColor(circleColor);
        circularProgressBar.setCircleProgressColor(circleProgressColor);
        circularProgressBar.setPointerColor(circleProgressColor);
        circularProgressBar.setPointerHaloColor(circleProgressColor);
    }

    /**
     * Animates the ring from 0 to progress. ValueAnimator delivers the values on later frames, and
     * each value is written to the seek bar.
     */
    private void setProgres(final CircularSeekBar circularProgressBar, int progress, int max) {
        circularProgressBar.setInteractable(true);
        // The duration is the filled fraction of one second. For example, progress 90 of max 120
        // gives 0.75 × 1000 = 750 ms, and a full ring takes 1000 ms.
        long duration = (long) (((double) progress / max) * 1000);
        ValueAnimator anim = ValueAnimator.ofInt(0, progress);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (Integer) animation.getAnimatedValue();
                circularProgressBar.setProgress(animProgress);
            }
        });
        anim.start();
        circularProgressBar.setInteractable(false);
    }

    /**
     * Logs a manual deal search event and opens the deals map for the given category
     *
     * @param category string represents category or high_level_category
     */
    private void showDealsPage(String category) {
        AppUtils.sendEventAnalytics(getActivity(), "Manual Deal Search - " + category);
        String[] categoryArray;
        // A "cat:" prefix holds category ids joined by "::". For example, "cat:food::bars" becomes
        // ["food", "bars"] under "category_id". A plain tag such as "restaurant" becomes a
        // one-element array under "high_level_category_id".
        if (category.startsWith("cat:")) {
            categoryArray = category.substring(4, category.length()).split("::");
        } else {
            categoryArray = new String[]{category};
        }
        Intent i = new Intent(getActivity(), DealsOnMapActivity.class);
        i.putExtra("USER_INITIATED", true);
        if (AppUtils.isNotEmpty(categoryArray)) {
            if (category.startsWith("cat:")) {
                i.putExtra("category_id", categoryArray);
            } else {
                i.putExtra("high_level_category_id", categoryArray);
            }
        }
        // A stored value of -1 means no location. Longitude is added only when latitude was also
        // added.
        if (Preferences.getLatitude(getActivity()) != -1) {
            i.putExtra("LATITUDE", Preferences.getLatitude(getActivity()));
            if (Preferences.getLongitude(getActivity()) != -1) {
                i.putExtra("LONGITUDE", Preferences.getLongitude(getActivity()));
            }
        }
        startActivity(i);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a HomeActivity.
        mActivity = (HomeActivity) activity;
    }

    /**
     * Removes cards that should not be shown and renders the news feed
     */
    public void renderNewsFeed() {
        // Called from the network callback and from onResume. The guard skips drawing when the
        // fragment is not attached to an activity.
        if (isAdded()) {
            if (feed != null && feed.getData() != null && feed.getData().getCards() != null) {
                // Cards to drop are collected first and removed afterwards, because removing
                // during the for-each loop would throw ConcurrentModificationException.
                ArrayList<NewsFeed.Data.Card> toRemove = new ArrayList<>();
                for (NewsFeed.Data.Card card : feed.getData().getCards()) {
                    // A card is dropped if its type is not in allowedCards, or if it is the
                    // "info"/"welcome" card and Preferences says the welcome card may not be
                    // shown.
                    if (!allowedCards.contains(card.getCardType())
                            || (card.getCardType().equalsIgnoreCase("info")
                            && card.getCardSubType().equalsIgnoreCase("welcome")
                            && !Preferences.canShowWelcomeCard(getActivity()))
                            ) {
                        toRemove.add(card);
                    }
                }
                // Removal changes the feed's own list, so dropped cards stay gone when this method
                // runs again.
                feed.getData().getCards().removeAll(toRemove);
                mNewsFeedAdapter.setData(feed.getData());
            }
            mNewsFeedAdapter.setData(feed.getData());
            mNewsFeedAdapter.notifyDataSetChanged();
        }
    }

    private void onFailure(String reason) {
        GUIUtils.showToast(getActivity(), reason, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the error message as a short toast and stops the pull-to-refresh spinner.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        onFailure(error.getMessage());
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(NewsFeed feed) {
        // A non-null feed replaces the stored one and is drawn straight away.
        if (feed != null) {
            this.feed = feed;
            renderNewsFeed();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            AppUtils.clearAnsweredExposedQuestionList();
            Gson gson = new Gson();
            Preferences.setNewsFeedResponse(mActivity, gson.toJson(this.feed));
        }
    }

    /**
     * Fills and slides in the feedback overlay for a card's questions. Each question gets its own
     * page, and there is a dot indicator and a "next" button. If the card has no questions, the
     * overlay is hidden instead.
     */
    public void showFeedbackQuestionaire(NewsFeed.Data.Card card) {

        final RelativeLayout feedbackQuestionaireLayout =
                (RelativeLayout) view.findViewById(R.id.feedback_questionairre);

        final Feedback.FeedbackQuestion questions[] = card.getFeedbackQuestions();

        if (AppUtils.isNotEmpty(questions)) {

            // The close button hides the overlay and then plays the slide-out-top animation on it.
            feedbackQuestionaireLayout.findViewById(R.id.feedback_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedbackQuestionaireLayout.setVisibility(View.GONE);
                    feedbackQuestionaireLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.support.design.R.anim.abc_slide_out_top));
                }
            });

            ImageView next = (ImageView) feedbackQuestionaireLayout.findViewById(R.id.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNextQuestion();
                }
            });

            final PageIndicator pageIndicator = (PageIndicator) feedbackQuestionaireLayout.findViewById(R.id.question_page_indicator);
            pageIndicator.setDotType(0);
            pageIndicator.setGravity(Gravity.RIGHT);

            pager = (ViewPager) feedbackQuestionaireLayout.findViewById(R.id.question_pager);
            // Uses the activity's fragment manager to host the question pages.
            QuestionPagerAdapter adapter = new QuestionPagerAdapter(mActivity.getSupportFragmentManager(), questions);
            pager.setAdapter(adapter);
            // The offscreen limit equals the question count, so every question page stays alive
            // while the user pages back and forth.
            pager.setOffscreenPageLimit(questions.length);

            pageIndicator.setDotCount(questions.length);
            pageIndicator.setActiveDot(0);
            TextView titleTextView = (TextView) feedbackQuestionaireLayout.findViewById(R.id.title);
            titleTextView.setText(card.getHeader());
            TextView subTitleTextView = (TextView) feedbackQuestionaireLayout.findViewById(R.id.sub_title);
            subTitleTextView.setText(card.getSubText());
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the active dot in step with the pager's current item after each page
                    // change.
                    pageIndicator.setActiveDot(pager.getCurrentItem());
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // With a single question, paging is not possible, so the indicator and next button are
            // made invisible but still take up their space.
            if (questions.length == 1) {
                pageIndicator.setVisibility(View.INVISIBLE);
                next.setVisibility(View.INVISIBLE);
            } else {
                pageIndicator.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);
            }

            feedbackQuestionaireLayout.setVisibility(View.VISIBLE);
            feedbackQuestionaireLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.support.design.R.anim.abc_slide_in_bottom));
        } else {
            feedbackQuestionaireLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showNextQuestion() {
        // Moves forward one page with a smooth scroll while the current index is below the pager's
        // child count minus one, and otherwise returns to page 0. With three children, the pages
        // go 0→1→2→0.
        int currentItem = pager.getCurrentItem();
        if( currentItem < pager.getChildCount()-1) {
            pager.setCurrentItem(pager.getCurrentItem()+1, true);
        } else {
            pager.setCurrentItem(0, true);
        }
    }

    /**
     * Creates one QuestionFragment per question in the array, by position.
     */
    class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        private Feedback.FeedbackQuestion questions[];

        public QuestionPagerAdapter(FragmentManager fragmentManager, Feedback.FeedbackQuestion[] questions) {
            super(fragmentManager);
            this.questions = questions;
        }

        @Override
        public Fragment getItem(int position) {
            return QuestionFragment.newInstance(questions[position]);
        }

        @Override
        public int getCount() {
            return questions.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every page as changed, so all question
            // fragments are rebuilt when the adapter's data set changes.
            return POSITION_NONE;
        }
    }

    /**
     * Returns true only for VISIBLE. Both INVISIBLE and GONE count as not showing.
     */
    public boolean isShowingQuestionLayout() {
        return (view.findViewById(R.id.feedback_questionairre).getVisibility() == View.VISIBLE);
    }

    public void hideQuestionlayout() {
        // Hides the overlay at once, without the slide-out animation that the close button uses.
        view.findViewById(R.id.feedback_questionairre).setVisibility(View.GONE);
    }
}
