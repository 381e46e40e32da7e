/*
 * Binds a list of news-feed cards to a RecyclerView, picking a layout for each card from its type
 * string and wiring taps on each layout to navigation, analytics and question answering.
 * getItemViewType maps the type string to an integer. onCreateViewHolder inflates the layout for
 * that integer and tags its root view with a string, and the ViewHolder constructor reads that tag
 * to decide which child views to look up and which get listeners. onBindViewHolder fills those
 * views and stores the card, place, position or a Feedback.FeedbackTag on the clickable views,
 * which the holder's click and check handlers read back. The cards live in the shared data field;
 * neither setter calls notifyDataSetChanged, so any redraw is left to the caller.
 */
package com.qualeza.ui.adapters;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.model.Feedback;
import com.qualeza.model.NewsFeed;
import com.qualeza.ui.activities.DealDetailsActivity;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.util.AppConstants;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;
import com.qualeza.view.HotFixRecyclerView;
import com.qualeza.view.VerticalDividerItemDecoration;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.ViewHolder> implements AppConstants {
    /**
     * One span instance is reused for every original-price label and covers the whole text, from 0
     * to its length, so an original price of 12.6 rounds to "$13" and all three characters are
     * struck through.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    /**
     * Holds the cards being shown; null means an empty list, which getItemCount reports as 0, so
     * onBindViewHolder and getItemViewType are only reached while it holds cards.
     */
    private NewsFeed.Data data;
    /**
     * Used for Picasso loads, preferences, analytics and starting activities; click handlers also
     * test whether it is a HomeActivity to reach the home fragment.
     */
    private Context context;

    public NewsFeedAdapter(Context context, NewsFeed newsFeed) {
        this.context = context;
        setNewsFeed(newsFeed);
    }

    /**
     * Keeps only the Data part of the feed, and a null feed clears the list.
     */
    public void setNewsFeed(NewsFeed newsFeed) {
        if(newsFeed != null){
            this.data = newsFeed.getData();
        } else {
            this.data = null;
        }
    }

    @Override
    public int getItemCount() {
        // A null data object and a null card list both count as zero items.
        return (data != null && data.getCards() != null) ? data.getCards().size() : 0;
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int pos) {
        // pos indexes the same list getItemViewType used, so the branch taken here matches the
        // layout the holder was built for; both methods compare the type ignoring case.
        NewsFeed.Data.Card card = data.getCards().get(pos);
        // A card_with_link card stores itself on the action text so onClick can read its app
        // action and sub type.
        if (card.getCardType().equalsIgnoreCase("card_with_link")) {
            viewHolder.cardHeaderTextView.setText(card.getHeader());
            viewHolder.cardBodyTextView.setText(card.getBody());
            viewHolder.cardActionTextView.setText(card.getActionTitle());
            viewHolder.cardActionTextView.setTag(card);
        } else if (card.getCardType().equalsIgnoreCase("deals")) {
            viewHolder.categoryNameTextView.setText(card.getHeader());
            viewHolder.categorySubTextView.setText(card.getSubText());
            // Exactly one place shows the inline single-deal card; zero places, several places or
            // a null array go to the horizontal list instead. For example, a places array of
            // length 1 shows singleDealLayout and hides dealsRecyclerView, while length 3 does the
            // reverse.
            if (card.getPlaces() != null && card.getPlaces().length == 1) {
                    viewHolder.singleDealLayout.setVisibility(View.VISIBLE);
                    viewHolder.dealsRecyclerView.setVisibility(View.GONE);
                    // These children are looked up on each bind rather than kept in the holder,
                    // since only this branch uses them.
                    ImageView dealProviderImageView = (ImageView) viewHolder.singleDealLayout.findViewById(R.id.deal_provider);
                    TextView placeNameTextView = (TextView) viewHolder.singleDealLayout.findViewById(R.id.place_name);
                    TextView dealTextView = (TextView) viewHolder.singleDealLayout.findViewById(R.id.deal_text);
                    TextView originalPriceTextView = (TextView) viewHolder.singleDealLayout.findViewById(R.id.orignal_price);
                    TextView dealPriceTextView = (TextView) viewHolder.singleDealLayout.findViewById(R.id.deal_price);

                    // The single place supplies the name, and only the first entry of its deal
                    // list is shown when that list has any.
                    AlertData.Data.Places place = card.getPlaces()[0];
                    AlertData.Data.Deals[] deals = place.getDeals_info();
                    placeNameTextView.setText(place.getPlace_info().getName());
                    if (AppUtils.isNotEmpty(deals)) {
                        AlertData.Data.Deals deal = deals[0];
                        // using Picasso to load the url
                        String dealProviderImageUrl = Preferences.getDealProviderImageBaseUrl(this.context) + deal.getProvider_type() + "-medium.png";
                        // The provider icon URL is the base URL from preferences, then the
                        // provider type, then a fixed medium-size suffix; a provider type "x"
                        // yields base + "x-medium.png".
                        Picasso.with(this.context).load(dealProviderImageUrl).into(dealProviderImageView);

                        Log.d("deal image url : " + deal.getImage_url());

                        dealTextView.setText(deal.getName());
                        // Picasso rejects an empty path; a null one shows the placeholder.
                        Picasso.with(this.context)
                                .load(TextUtils.isEmpty(deal.getImage_url()) ? null : deal.getImage_url())
                                .placeholder(R.drawable.mw_gradient_bg)
                                .error(R.drawable.mw_gradient_bg)
                                .into(viewHolder.restaurantImageView);
                        // Prices appear only when the deal price is positive; a zero or negative
                        // deal price blanks both labels. Both prices are rounded to whole dollars,
                        // so an original price of 19.5 shows as "$20" and a deal price of 9.49 as
                        // "$9".
                        if (deal.getDeal_price() > 0){
                            // BufferType.SPANNABLE makes getText return a Spannable, which the
                            // cast on the next line depends on.
                            originalPriceTextView.setText("$"+Math.round(deal.getOriginal_price()), TextView.BufferType.SPANNABLE);
                            Spannable spannable = (Spannable) originalPriceTextView.getText();
                            spannable.setSpan(STRIKE_THROUGH_SPAN, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            dealPriceTextView.setText("$"+Math.round(deal.getDeal_price()));
                        } else {
                            // Blanking both labels keeps a recycled holder from still showing an
                            // earlier card's prices.
                            originalPriceTextView.setText("");
                            dealPriceTextView.setText("");
                        }
                    } else {
                        // With no deal info, the deal text, prices and provider icon are cleared,
                        // and the image falls back to the place's own image, or to a default icon
                        // when there is none.
                        dealTextView.setText("");
                        originalPriceTextView.setText("");
                        dealPriceTextView.setText("");
                        // Loading a null path cancels any pending request into the provider icon
                        // and leaves it without an image.
                        Picasso.with(this.context).load((String) null).into(dealProviderImageView);
    
    
                        AlertData.Data.PlaceInfo.Yelp_info yelp = place.getPlace_info().getYelp_info();
                        // A missing Yelp block and an empty image URL both lead to the default
                        // icon.
                        String restaurantIconUrl = yelp != null ? yelp.getImage_url() : null;
                        if (!TextUtils.isEmpty(restaurantIconUrl)) {
                            Log.d("restaurantIconUrl:" + restaurantIconUrl);
                            Picasso.with(this.context)
                                    .load(restaurantIconUrl)
                                    .placeholder(R.drawable.fa_picture_o)
                                    .error(R.drawable.fa_picture_o)
                                    .into(viewHolder.restaurantImageView);
                        } else {
                            viewHolder.restaurantImageView.setImageResource(R.drawable.fa_picture_o);
                        }
    
                    }
                    // The place is stored on the card view so the single_deal click case can pass
                    // it to DealDetailsActivity.
                    viewHolder.singleDealLayout.setTag(place);
            } else {
                viewHolder.singleDealLayout.setVisibility(View.GONE);
                viewHolder.dealsRecyclerView.setVisibility(View.VISIBLE);
                // A new inner adapter is built on each bind, so the horizontal list shows this
                // card's places.
                viewHolder.dealsRecyclerView.setAdapter(new NewsFeedDealsAdapter(this.context, card.getPlaces()));
            }

            // The overflow icon carries the adapter position so onClick can look the card up again
            // in data.
            viewHolder.overflow.setTag(pos);

            // Only the first exposed question is shown at bind; the tag starts at index 0 of the
            // exposed-position list and also records this card's position. The question is found
            // indirectly: if the exposed list is [2, 5], feedback question 2 is shown first and
            // answering it moves to question 5.
            if (card.hasAnyExposedQuestions()) {
                viewHolder.feedbackQuestionLayout.setVisibility(View.VISIBLE);
                viewHolder.answerRadioGroup.setTag(new Feedback.FeedbackTag(0, pos, card));
                Feedback.FeedbackQuestion question = card.getFeedbackQuestions()[card.getExposedQuestionPosList().get(0)];
                viewHolder.questionTextView.setText(question.getQuestionText());
                // Only the first two answer options are used, one for each radio button.
                viewHolder.answerARadioButton.setText(question.getAnswerOptions()[0].getText());
                viewHolder.answerBRadioButton.setText(question.getAnswerOptions()[1].getText());
            } else {
                viewHolder.feedbackQuestionLayout.setVisibility(View.GONE);
            }
        } else if (card.getCardType().equalsIgnoreCase("questions")) {

            // A questions card shows its first question at bind; the submit handler then moves
            // through the rest.
            viewHolder.cardHeaderTextView.setText(card.getHeader());
            Feedback.FeedbackQuestion question = card.getQuestions()[0];
            viewHolder.cardBodyTextView.setText(question.getQuestionText());
            CheckBox checkBox;
            // Old checkboxes are removed first because the holder may have shown another questions
            // card.
            viewHolder.multiAnswerLinearLayout.removeAllViews();
            for (Feedback.AnswerOptions option : question.getAnswerOptions()) {
                checkBox = new CheckBox(this.context);
                checkBox.setText(option.getText());
                // A box starts checked when the question's current answer contains the option's
                // value.
                if(question.getCurrentAnswer() != null && question.getCurrentAnswer().contains(option.getValue())) {
                    checkBox.setChecked(true);
                }
                viewHolder.multiAnswerLinearLayout.addView(checkBox);
            }
            // The submit tag starts at question 0 and is replaced after each submit with the next
            // index.
            viewHolder.submitButton.setTag(new Feedback.FeedbackTag(0, card));
        } else if (card.getCardType().equalsIgnoreCase("info")) {
            viewHolder.cardHeaderTextView.setText(card.getHeader());
            // The body is parsed as HTML so markup in the card text is rendered.
            viewHolder.cardBodyTextView.setText(Html.fromHtml(card.getBody()));
            // The image becomes the info card's background rather than an ImageView source, so a
            // Target callback is used; a failed load and the placeholder phase leave the
            // background as it was.
            Picasso.with(this.context).load(card.getImageUrl()).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Wrapping the bitmap with the context's resources lets the drawable take the
                    // screen density.
                    viewHolder.infoCardView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            // The close icon carries the card so onClick can check its sub type.
            viewHolder.closeInfoCardImageView.setTag(card);
        } else if (card.getCardType().equalsIgnoreCase("image_card_with_link")) {
            // The card's image path is appended to a base URL from preferences.
            Picasso.with(this.context)
                    .load(Preferences.getImageBaseUrl(context) + card.getImageUrl())
                    .into(viewHolder.infoCardImageView);
            // The card view carries the card for the small-height layout, whose only tap target it
            // is.
            viewHolder.infoCardView.setTag(card);
            // actionButton is null for the small-height layout, whose holder never looks it up.
            if (viewHolder.actionButton != null) {
                viewHolder.actionButton.setText(card.getActionTitle());
                viewHolder.actionButton.setTag(card);
            }
        } else {
            // Text cards and any unrecognised type show only header and body.
            viewHolder.cardHeaderTextView.setText(card.getHeader());
            viewHolder.cardBodyTextView.setText(card.getBody());
        }
    }


    @Override
    public int getItemViewType(int pos) {

        NewsFeed.Data.Card card = data.getCards().get(pos);
        // Type strings map to view types: card_with_link 0, deals 1, text 2, questions 3, info 4,
        // and image_card_with_link 5 or 6 by height. Only a height equal to "small", in any case,
        // gives 6; a null, empty or other height gives 5. Any other type gives -1.
        return card.getCardType().equalsIgnoreCase("card_with_link") ? 0 :
                card.getCardType().equalsIgnoreCase("deals") ? 1 :
                        card.getCardType().equalsIgnoreCase("text") ? 2 :
                                card.getCardType().equalsIgnoreCase("questions") ? 3 :
                                        card.getCardType().equalsIgnoreCase("info") ? 4 :
                                                card.getCardType().equalsIgnoreCase("image_card_with_link")
                                                        ? TextUtils.isEmpty(card.getHeight()) || !card.getHeight().equalsIgnoreCase("small") ? 5 : 6 :
                                                        -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        View view;
        // Types 2 and -1 have no branch of their own and fall to the text layout at the end.
        if (viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_with_link, viewGroup, false);
            // The string tag set on each root view is what the ViewHolder constructor compares
            // against, so each tag here must match one of its comparisons exactly.
            view.setTag("card_with_link");
        } else if (viewType == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_with_deals, viewGroup, false);
            view.setTag("card_with_deals");
        } else if (viewType == 3) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_type_questions, viewGroup, false);
            view.setTag("card_with_questions");
        } else if (viewType == 4) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_type_info, viewGroup, false);
            view.setTag("card_info");
        } else if (viewType == 5) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_type_image_with_link, viewGroup, false);
            view.setTag("card_image_with_link");
        } else if (viewType == 6) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_type_image_with_link_with_small_height, viewGroup, false);
            view.setTag("card_image_with_link_with_small_height");
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_type_text, viewGroup, false);
            view.setTag("card_text");
        }

        return new ViewHolder(view);
    }


    /**
     * Looks up only the views of its own layout, leaving the other fields null, and listens for
     * clicks and radio checks on them; being an inner class, its handlers read the adapter's data
     * and context directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

        //card_type text and link
        private TextView cardHeaderTextView;
        private TextView cardBodyTextView;
        private TextView cardActionTextView;

        //card_type_deals
        private TextView categoryNameTextView;
        private TextView categorySubTextView;
        /**
         * Only one of these two is visible for a deals card: singleDealLayout for exactly one
         * place, dealsRecyclerView otherwise.
         */
        private HotFixRecyclerView dealsRecyclerView;
        private CardView singleDealLayout;
        private ImageView restaurantImageView;
        private LinearLayout dealLayout;

        //previous action question
        private LinearLayout feedbackQuestionLayout;
        private TextView questionTextView;
        /**
         * Its tag holds a Feedback.FeedbackTag whose position indexes the card's exposed-question
         * list and advances on each answer.
         */
        private RadioGroup answerRadioGroup;
        private RadioButton answerARadioButton;
        private RadioButton answerBRadioButton;
        private ImageView overflow;

        //card_with_questions
        private LinearLayout multiAnswerLinearLayout;
        /**
         * Its tag holds the index of the question shown, which advances, wrapping to 0, on each
         * submit.
         */
        private Button submitButton;

        //card_info
        private RelativeLayout infoCardView;
        private ImageView closeInfoCardImageView;

        //card_image_with_link
        private ImageView infoCardImageView;
        private Button actionButton;

        public ViewHolder(View view) {
            super(view);

            // Branches on the tag set in onCreateViewHolder using case-sensitive equals; card_text
            // and any tag not listed get only header and body.
            if (view.getTag().equals("card_with_link")) {
                cardHeaderTextView = (TextView) view.findViewById(R.id.header);
                cardBodyTextView = (TextView) view.findViewById(R.id.body);
                cardActionTextView = (TextView) view.findViewById(R.id.action_text);
                cardActionTextView.setOnClickListener(this);
            } else if (view.getTag().equals("card_with_deals")) {
                categoryNameTextView = (TextView) view.findViewById(R.id.category_name);
                categorySubTextView = (TextView) view.findViewById(R.id.category_sub_text);
                dealsRecyclerView = (HotFixRecyclerView) view.findViewById(R.id.deals_list);
                singleDealLayout = (CardView) view.findViewById(R.id.single_deal);
                restaurantImageView = (ImageView) view.findViewById(R.id.restaurant_image);
                dealLayout = (LinearLayout) view.findViewById(R.id.deal_layout);

                // The nested deals list scrolls horizontally, with transparent dividers sized from
                // divider_height. This setup runs once per holder, so a rebind only swaps the
                // adapter.
                dealsRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                dealsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                dealsRecyclerView.addItemDecoration(new VerticalDividerItemDecoration.Builder(context)
                        .color(Color.TRANSPARENT)
                        .size(context.getResources().getDimensionPixelSize(R.dimen.divider_height))
                        .build());

                //previous action question
                feedbackQuestionLayout = (LinearLayout) view.findViewById(R.id.feedback_question_layout);
                questionTextView = (TextView) view.findViewById(R.id.question_text);
                answerRadioGroup = (RadioGroup) view.findViewById(R.id.answer_radio_group);
                answerARadioButton = (RadioButton) view.findViewById(R.id.ans_a);
                answerBRadioButton = (RadioButton) view.findViewById(R.id.ans_b);
                overflow = (ImageView) view.findViewById(R.id.overflow);

                // In a deals layout only the overflow icon, the radio group and the single deal
                // card get listeners.
                overflow.setOnClickListener(this);
                answerRadioGroup.setOnCheckedChangeListener(this);
                singleDealLayout.setOnClickListener(this);

            } else if (view.getTag().equals("card_with_questions")) {
                cardHeaderTextView = (TextView) view.findViewById(R.id.header);
                cardBodyTextView = (TextView) view.findViewById(R.id.body);
                multiAnswerLinearLayout = (LinearLayout) view.findViewById(R.id.multi_answer_group);
                submitButton = (Button) view.findViewById(R.id.submit);


                submitButton.setOnClickListener(this);
            } else if (view.getTag().equals("card_info")) {
                cardHeaderTextView = (TextView) view.findViewById(R.id.header);
                cardBodyTextView = (TextView) view.findViewById(R.id.body);
                infoCardView = (RelativeLayout) view.findViewById(R.id.info_card_view);
                closeInfoCardImageView = (ImageView) view.findViewById(R.id.close);
                closeInfoCardImageView.setOnClickListener(this);
            } else if (view.getTag().equals("card_image_with_link")) {
                infoCardImageView = (ImageView) view.findViewById(R.id.info_card_img_view);
                infoCardView = (RelativeLayout) view.findViewById(R.id.info_card_view);
                actionButton = (Button) view.findViewById(R.id.action_button);
                actionButton.setOnClickListener(this);
            } else if (view.getTag().equals("card_image_with_link_with_small_height")) {
                infoCardImageView = (ImageView) view.findViewById(R.id.info_card_img_view);
                infoCardView = (RelativeLayout) view.findViewById(R.id.info_card_view);
                // In the small-height layout the whole card is the tap target, since it has no
                // action button.
                infoCardView.setOnClickListener(this);
            } else {
                cardHeaderTextView = (TextView) view.findViewById(R.id.header);
                cardBodyTextView = (TextView) view.findViewById(R.id.body);
            }
        }

        @Override
        public void onClick(View view) {
            // Dispatches on the clicked view's id, and each case reads back the tag
            // onBindViewHolder stored on that view.
            switch (view.getId()) {
                case R.id.overflow:
                    // The tag is the adapter position from bind, so the card is looked up again in
                    // the current data.
                    int pos = (int) view.getTag();
                    NewsFeed.Data.Card c = data.getCards().get(pos);
                    if(context instanceof HomeActivity) {
                        ((HomeActivity) context).showQuestionLayout(c);
                    }
                    break;

                // Both image-link targets build an intent from the card's app action string. Any
                // exception while doing so, such as no activity matching the action, leads to a
                // non-cancelable upgrade dialog.
                case R.id.info_card_view:
                case R.id.action_button:
                    NewsFeed.Data.Card card = (NewsFeed.Data.Card) view.getTag();
                    try {
                        Intent i = new Intent(card.getAppAction());
                        context.startActivity(i);
                    } catch (Exception e) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                                .setMessage("Please upgrade your app. You are using an older version and this functionality isn't supported.")
                                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The upgrade button first tries the store app's
                                            // market URI for this package, and opens the store's
                                            // web page when no activity handles that.
                                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + context.getPackageName())));
                                        } catch (ActivityNotFoundException anfe) {
                                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                                        }
                                    }
                                }).setCancelable(false);
                        alertDialog.create().show();
                    }
                    break;
                case R.id.single_deal:
                    AppUtils.sendEventAnalytics(context, context.getString(R.string.news_feed_featured_deal_clicked));
                    AlertData.Data.Places place = (AlertData.Data.Places) view.getTag();
                    Intent i = new Intent(context, DealDetailsActivity.class);
                    // The place from bind goes to DealDetailsActivity as the LOAD_DEAL_DETAIL
                    // extra, so its type must be Serializable or Parcelable for this putExtra call
                    // to compile.
                    i.putExtra("LOAD_DEAL_DETAIL", place);
                    context.startActivity(i);
                    break;
                case R.id.submit:
                    AppUtils.sendEventAnalytics(context, context.getString(R.string.news_feed_question_card_answered));
                    Feedback.FeedbackTag multiFeedbackTag = (Feedback.FeedbackTag) view.getTag();
                    CheckBox checkBox;
                    // Answers are the indexes of checked boxes among the layout's children, which
                    // follow the order the options were added in; checking the first and third
                    // boxes gives [0, 2].
                    ArrayList<Integer> answers = new ArrayList<Integer>();
                    for (int counter = 0; counter < multiAnswerLinearLayout.getChildCount(); counter++) {
                        if (multiAnswerLinearLayout.getChildAt(counter) instanceof CheckBox) {
                            checkBox = (CheckBox) multiAnswerLinearLayout.getChildAt(counter);
                            if (checkBox.isChecked()) {
                                answers.add(counter);
                            }
                        }
                    }
                    // The response is sent for the question at the tag's index before the view
                    // moves to the next one.
                    AppUtils.submitQuestionResponse(context, multiFeedbackTag.card.getQuestions()[multiFeedbackTag.currentPos], answers);

                    // The next index wraps to 0 after the last question; with 3 questions,
                    // submitting index 2 shows index 0 again.
                    int nextPos = multiFeedbackTag.currentPos + 1;
                    if(nextPos >= multiFeedbackTag.card.getQuestions().length) {
                        nextPos = 0;
                    }
                    Feedback.FeedbackQuestion question = multiFeedbackTag.card.getQuestions()[nextPos];
                    // The next question's checkboxes are rebuilt the same way as in
                    // onBindViewHolder.
                    multiAnswerLinearLayout.removeAllViews();
                    for (Feedback.AnswerOptions option : question.getAnswerOptions()) {
                        checkBox = new CheckBox(context);
                        checkBox.setText(option.getText());
                        if(question.getCurrentAnswer() != null && question.getCurrentAnswer().contains(option.getValue())) {
                            checkBox.setChecked(true);
                        }
                        multiAnswerLinearLayout.addView(checkBox);
                    }
                    // A new tag replaces the old one so the following submit uses nextPos.
                    submitButton.setTag(new Feedback.FeedbackTag(nextPos, multiFeedbackTag.card));
                    break;
                case R.id.action_text:
                    NewsFeed.Data.Card linkCard = (NewsFeed.Data.Card) view.getTag();
                    // The welcome analytics event is sent on every tap of a welcome card, while
                    // the preference change below happens only while the welcome card is still
                    // allowed.
                    if(linkCard.getCardSubType().equalsIgnoreCase("welcome")) {
                        AppUtils.sendEventAnalytics(context, context.getString(R.string.news_feed_welcome_card_clicked));
                    }
                    // Turning the welcome card off also sets the home fragment's reRenderList
                    // flag, but only when the context is a HomeActivity.
                    if(Preferences.canShowWelcomeCard(context) && linkCard.getCardSubType().equalsIgnoreCase("welcome")){
                        if(context instanceof HomeActivity){
                            ((HomeActivity)context).getHomeFragment().reRenderList = true;
                        }
                        Preferences.setShowWelcomeCard(context, false);
                    }

                    // Unlike the image-link case, a failure to start the action here only shows a
                    // toast naming the action.
                    try {
                        Intent actionIntent = new Intent(linkCard.getAppAction());
                        context.startActivity(actionIntent);
                    } catch (Exception e) {
                        GUIUtils.showToast(context, "no activity found to handle this action" + linkCard.getAppAction());
                    }
                    break;

                // Closing an info card re-renders the home news feed; its welcome handling matches
                // the action_text case.
                case R.id.close:
                    NewsFeed.Data.Card infoCard = (NewsFeed.Data.Card) view.getTag();
                    if(infoCard.getCardSubType().equalsIgnoreCase("welcome")) {
                        AppUtils.sendEventAnalytics(context, context.getString(R.string.news_feed_welcome_card_clicked));
                    }

                    if(Preferences.canShowWelcomeCard(context) && infoCard.getCardSubType().equalsIgnoreCase("welcome")) {
                        if(context instanceof HomeActivity){
                            ((HomeActivity)context).getHomeFragment().reRenderList = true;
                        }
                        Preferences.setShowWelcomeCard(context, false);
                    }
                    ((HomeActivity) context).getHomeFragment().renderNewsFeed();


            }
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // checkedId is -1 when the group is cleared, which this handler itself does below, so
            // that call is ignored; groups without a feedback tag are skipped too.
            if (checkedId != -1 && radioGroup.getTag() instanceof Feedback.FeedbackTag) {
                Feedback.FeedbackTag tag = (Feedback.FeedbackTag) radioGroup.getTag();
                int currentPos = tag.currentPos;
                NewsFeed.Data.Card card = tag.card;
                // currentPos indexes the exposed-question list, whose value in turn indexes
                // getFeedbackQuestions.
                Feedback.FeedbackQuestion currentQuestion = card.getFeedbackQuestions()[card.getExposedQuestionPosList().get(currentPos)];

                // The answered question is recorded under its type and identifier joined by an
                // underscore.
                AppUtils.addQuestionToAnsweredList(currentQuestion.getType()+"_"+currentQuestion.getIdentifier());

                // Moves to the next exposed question if one remains. With two exposed questions,
                // answering at position 0 shows position 1, and answering at position 1 hides the
                // layout with a thank-you toast and a slide-up animation.
                if (card.hasAnyExposedQuestions() && card.getExposedQuestionPosList().size() > (currentPos + 1)) {
                    int newCurrentPos = currentPos + 1;
                    answerRadioGroup.setTag(new Feedback.FeedbackTag(newCurrentPos, tag.cardPos, card));
                    Feedback.FeedbackQuestion question = tag.card.getFeedbackQuestions()[card.getExposedQuestionPosList().get(newCurrentPos)];
                    questionTextView.setText(question.getQuestionText());
                    answerARadioButton.setText(question.getAnswerOptions()[0].getText());
                    answerBRadioButton.setText(question.getAnswerOptions()[1].getText());
                } else {
                    GUIUtils.showToast(context, "Thanks for submitting your feedback!");
                    feedbackQuestionLayout.setVisibility(View.GONE);
                    feedbackQuestionLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up));
                }

                // The chosen option is read before clearCheck resets the group; any checked button
                // other than ans_b counts as answer 0.
                int which = 0;
                if(radioGroup.getCheckedRadioButtonId() == R.id.ans_b) {
                    which = 1;
                }
                // Clearing lets the same button be picked again for the next question, and the -1
                // callback this causes is skipped by the guard above.
                radioGroup.clearCheck();

                AppUtils.sendEventAnalytics(context, context.getString(R.string.news_feed_exposed_question_answered));
                AppUtils.submitQuestionResponse(context, currentQuestion, which);

            }
        }
    }

    /**
     * Returns the data object itself, not a copy, so changes made through it change what the
     * adapter shows.
     */
    public NewsFeed.Data getData() {
        return data;
    }

    /**
     * Replaces the cards directly, where setNewsFeed unwraps a feed.
     */
    public void setData(NewsFeed.Data data) {
        this.data = data;
    }
}
