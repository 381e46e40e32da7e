/*
 * Shows a four-page swipeable tutorial where each page pairs an image with a caption whose first
 * word is enlarged and bolded. onCreate builds parallel image and message arrays and hands them to
 * a fragment pager adapter, which creates one HowItWorksFragment per index and passes its data
 * through the fragment's arguments. A line indicator follows the pager, with each segment one
 * page's share of the screen width. A page listener disables the next button on the last page, the
 * next button steps forward one page, and the exit button and toolbar up arrow both close the
 * screen.
 */
package com.qualeza.ui.activities;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.util.AppUtils;
import com.qualeza.view.LinePageIndicator;

public class HowItWorksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_works);

        //set up toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //set up the view pager
        final int[] imageResIds = {R.drawable.how_it_works_one,
                R.drawable.how_it_works_two,
                R.drawable.how_it_works_three,
                R.drawable.how_it_works_four};

        // Each message belongs to the image at the same index; the adapter takes its page count
        // from imageResIds, so this array must be at least as long or getItem would throw at the
        // missing index.
        final String[] messages = {"Find deals on the things you regularly buy on the home page",
                "Search for deals in Categories from floating circle",
                "Notification of special offers that matter to you",
                "Deep-Link you to the deal providers for one-click purchase"};

        final ViewPager pager = ((ViewPager) findViewById(R.id.tutorial_pager));
        pager.setAdapter(new HowItWorksPagerAdapter(getSupportFragmentManager(), imageResIds, messages));

        // The indicator follows the pager only after setViewPager is called, so the adapter has to
        // be set first.
        final LinePageIndicator linePageIndicator = (LinePageIndicator) findViewById(R.id.indicator);

        linePageIndicator.setViewPager(pager);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen width is split evenly across the pages, e.g. a 1080 px wide display with 4
        // images gives 270 px per line, so the segments together span the screen.
        int width = size.x / imageResIds.length;
        linePageIndicator.setLineWidth(width);

        //add listener to disable/enable next button
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With four images the last index is 3; there is no page after it, so next is
                // disabled there and enabled again when swiping back.
                if (position == imageResIds.length - 1) {
                    findViewById(R.id.next).setEnabled(false);
                } else {
                    findViewById(R.id.next).setEnabled(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Taps are ignored on the last page because the listener above disables this button there.
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() < pager.getChildCount()) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });

        // Both analytics services get the screen, under a spaced display name and a spaceless
        // name.
        AppUtils.sendScreenViewAnalytics(this, "How It Works");
        AppUtils.sendLocalyticsScreenViewAnalytics(this, "HowItWorks");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id is the toolbar up arrow enabled in onCreate; finishing returns to whatever
        // screen opened this one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner adapter that reads the two arrays by position; getCount comes from the image array
     * alone.
     */
    class HowItWorksPagerAdapter extends FragmentPagerAdapter {

        private int[] imageResIds;
        private String[] messages;

        public HowItWorksPagerAdapter(FragmentManager fm, int[] imageResIds, String[] messages) {
            super(fm);
            this.imageResIds = imageResIds;
            this.messages = messages;
        }

        @Override
        public Fragment getItem(int position) {
            // Position runs from 0 to getCount() - 1 and indexes both arrays in step.
            return HowItWorksFragment.newInstance(imageResIds[position], messages[position]);
        }

        @Override
        public int getCount() {
            return imageResIds.length;
        }
    }

    /**
     * Static with a factory so the fragment keeps a no-argument constructor; the framework can
     * then recreate it and restore image and text from the arguments bundle.
     */
    public static class HowItWorksFragment extends Fragment {

        public static HowItWorksFragment newInstance(int resId, String message) {
            HowItWorksFragment howItWorksFragment = new HowItWorksFragment();
            Bundle args = new Bundle();
            // These keys must match the ones read back in onCreateView.
            args.putInt("IMAGE", resId);
            args.putString("TEXT", message);
            howItWorksFragment.setArguments(args);

            return howItWorksFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_how_it_works, container, false);

            // Bold together with the 1.25x size span makes the message's first word stand out.
            StyleSpan textBoldStyleSpan = new StyleSpan(Typeface.BOLD);
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.25f);

            ImageView imageView = (ImageView) view.findViewById(R.id.how_it_works_image);
            imageView.setImageResource(getArguments().getInt("IMAGE"));

            String message = getArguments().getString("TEXT");

            // Index of the first space marks the end of the first word, e.g. 4 for "Find
            // deals...", so the spans cover "Find"; a message with no space gives -1 and setSpan
            // would throw.
            int wordOneEnd = message.indexOf(" ");

            TextView howItWorksLabelOne = (TextView) view.findViewById(R.id.how_it_works_label);
            howItWorksLabelOne.setText(message);

            // The label's text is copied into a SpannableString so spans can be attached, then set
            // back on the label.
            Spannable spanOne = new SpannableString(howItWorksLabelOne.getText());
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the first word from taking
            // on the size or bold style.
            spanOne.setSpan(relativeSizeSpan, 0, wordOneEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanOne.setSpan(textBoldStyleSpan, 0, wordOneEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            howItWorksLabelOne.setText(spanOne);

            return view;
        }
    }
}
