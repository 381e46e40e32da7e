/*
 * Chooses the first screen a user sees: home, login, or an onboarding tour. A user who has not
 * logged out goes straight to HomeActivity; a logged-out user with a saved email goes to the login
 * entry screen; anyone else gets a tour whose layouts, name, indicator visibility and screen names
 * are picked by a branch on a tour number. The tour pager builds HelpFragment pages, whose
 * optional buttons call back into this activity to move to slide two or open signup or login in
 * UserEntryActivity. Login and signup share request code 100, and a RESULT_OK reply closes this
 * activity.
 */
package com.qualeza.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qualeza.android.client.R;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Preferences;
import com.qualeza.view.PageIndicator;

public class LandingActivity extends BaseActivity {


    /**
     * Set only on the tour path; the adapter's page count and the page listener's last-page check
     * both read it.
     */
    private int[] layouts;
    private ViewPager pager;
    /**
     * Filled only by the card-focused branch and left null otherwise, which is why every use is
     * guarded by a not-empty check.
     */
    private String screens[];

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_tour);

        // A user who has not logged out skips the tour; finish() removes this screen so back from
        // home does not land here.
        if (!Preferences.hasUserLoggedOut(getApplicationContext())){
            Intent i = new Intent(this,HomeActivity.class);
            startActivity(i);
            finish();

        }else {

            // if an email is saved, go to login screen
            if (!TextUtils.isEmpty(Preferences.getEmail(this))) {
                // No tour was shown on this path, so the tour name passed on is null.
                showLoginScreen(null);
                finish();
            } else {

                AppUtils.sendScreenViewAnalytics(this, R.string.product_tour);

                final PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
                pageIndicator.setDotType(0);
                pageIndicator.setGravity(Gravity.RIGHT);

                pager = ((ViewPager) findViewById(R.id.tutorial_pager));

                String tourName;

                // a time based number from 0-200 is computed, but the tour is fixed to the card focused one
                int number = (int) (System.currentTimeMillis() % 200);
                int tour = 133;
                // The bounds are strict comparisons, so values of exactly 50, 100 or 150 fall
                // through to the final else branch.
                if (tour < 50) {

                    layouts = new int[]{R.layout.help_one, R.layout.help_three, R.layout.help_four, R.layout.help_five};
                    tourName = "06162015-girl-tour";

                    pageIndicator.setVisibility(View.VISIBLE);


                } else if (tour > 50 && tour < 100) {
                    // Single-page tour, so the dot indicator is hidden.
                    layouts = new int[]{R.layout.cardwand_no_tour_onboarding};

                    tourName = "05302105-cardwand-notour";

                    pageIndicator.setVisibility(View.GONE);

                }
                else if (tour > 100 && tour < 150){
                    // screen names for localytics tracking
                    screens = new String[]{"Intro_PersonalBeautyDeals",
                            "CardInsights_PersonalBeautyDeals",
                            "FindDealsForYou_PersonalBeautyDeals",
                            "SuperPerfectDeals_PersonalBeautyDeals",
                            "TourConclusion_PersonalBeautyDeals"
                    };

                    // Five layouts line up one-to-one with the five screen names above, so
                    // screens[position] names the page on screen.
                    layouts= new int[]{R.layout.card_focused_one,R.layout.card_focused_two,R.layout.card_focused_three,R.layout.card_focused_four,
                            R.layout.help_five};

                    // The tour name goes to every page, then on to signup and login as TOUR_NAME,
                    // and into each page's analytics label.
                    tourName = "07072015-card-focused-onboarding";

                    pageIndicator.setVisibility(View.VISIBLE);
                }



                else {

                    layouts = new int[]{R.layout.girl_no_tour_onboarding};

                    tourName = "06162015-girl-notour";

                    pageIndicator.setVisibility(View.GONE);
                }


                pager.setAdapter(new HomePagerAdapter(getSupportFragmentManager(), layouts, tourName));

                // One dot per page, starting on the first.
                pageIndicator.setDotCount(layouts.length);
                pageIndicator.setActiveDot(0);

                // The first page is reported here because the listener below fires only when the
                // page changes.
                if (AppUtils.isNotEmpty(screens)){
                    AppUtils.sendLocalyticsScreenViewAnalytics(this,screens[0]);
                }



                pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {

                        pageIndicator.setActiveDot(pager.getCurrentItem());


                        // The last page hides the indicator, e.g. at position 4 in the five-page
                        // card tour, and swiping back shows it again.
                        if (position == (layouts.length - 1)) {
                            pageIndicator.setVisibility(View.GONE);
                        } else {
                            pageIndicator.setVisibility(View.VISIBLE);
                        }

                        //SEND LOCALYTICS SCREEN VIEW TOO

                        if (AppUtils.isNotEmpty(screens) && screens.length > position) {


                            // The length check stops tours with more pages than screen names from
                            // indexing past the array.
                            AppUtils.sendLocalyticsScreenViewAnalytics(LandingActivity.this,screens[position]);
                        }
                    }
                });
            }

        }
     }

    /**
     * Called from a tour page's continue button; it relies on pager having been set up on the tour
     * path.
     */
    public void moveToSecondSlide() {
        // go to 2nd slide
        pager.setCurrentItem(1, true);
    }

    /**
     * Shares request code 100 with signup, so onActivityResult treats a successful result from
     * either the same way.
     */
    private void showLoginScreen(String tourName) {
        Intent intent = new Intent();
        intent.setClass(this, UserEntryActivity.class);
        intent.putExtra("GO_TO_LOGIN", true);
        intent.putExtra("TOUR_NAME", tourName);
        startActivityForResult(intent, 100);
    }

    public void showSignupScreen(String tourName) {
        Intent intent = new Intent();
        intent.setClass(this, UserEntryActivity.class);
        intent.putExtra("GO_TO_SIGNUP", true);
        intent.putExtra("TOUR_NAME",tourName);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 with RESULT_OK closes the tour; any other result leaves it showing.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            finish();
        }
    }

    class  HomePagerAdapter extends FragmentPagerAdapter {

        private int [] layouts;
        private String tourName;

        public HomePagerAdapter(FragmentManager fm,int[] layoutResIds,String tourName) {
            super(fm);
            this.layouts = layoutResIds;
            this.tourName = tourName;

        }

        @Override
        public Fragment getItem(int position) {

            // FragmentPagerAdapter calls getItem only when it has no fragment for that position
            // yet, so the analytics event below fires when a page is first created, which can be
            // while it is still the next page off screen, not on every view.
            HelpFragment frag = new HelpFragment();
            Bundle args = new Bundle();
            args.putInt("layoutResId",layouts[position]);
            args.putString("TOUR_NAME",tourName);


            // The label is one-based, e.g. position 0 is reported as the tour name followed by
            // "Tour Page - 1".
            AppUtils.sendScreenViewAnalytics(LandingActivity.this,tourName+" "+"Tour Page - "+(position+1));

            frag.setArguments(args);

            return frag;
        }

        @Override
        public int getCount() {
            return layouts.length;

        }
    }

  /**
   * Inflates whichever layout id the adapter put in its arguments; each layout may hold only some
   * of the three buttons, so each is wired only if found. The casts require the host activity to
   * be a LandingActivity.
   */
  public static class HelpFragment extends  Fragment {


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final View view = inflater.inflate(getArguments().getInt("layoutResId"),container,false);
            final String tourName = getArguments().getString("TOUR_NAME");

            Button continueTutorial = (Button) view.findViewById(R.id.continue_tutorial);

            if (continueTutorial != null){

                continueTutorial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //go to 2nd slide
                        ((LandingActivity)getActivity()).moveToSecondSlide();
                    }
                });

            }

            Button notAMemberButton = (Button) view.findViewById(R.id.not_a_member);

            if (notAMemberButton!=null){
                notAMemberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((LandingActivity)getActivity()).showSignupScreen(tourName);
                    }
                });
            }

            Button alreadyAMemberButton = (Button) view.findViewById(R.id.already_a_member);


            if (alreadyAMemberButton!=null){

                alreadyAMemberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((LandingActivity)getActivity()).showLoginScreen(tourName);
                    }
                });

            }

            return view;
        }
    }


}
