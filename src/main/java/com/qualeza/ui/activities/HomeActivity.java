/*
 * Main screen, where a navigation drawer picks the fragment that fills the content container. A
 * drawer selection first shows a PlaceholderFragment holding position + 1. Its onAttach calls
 * onSectionAttached, which replaces it with the real screen for that number; the numbering depends
 * on whether the user has goals. Launch intents with the two spending-center actions jump to
 * section 2 with a variant index. On resume, a news-feed receiver is registered, and the screen
 * may prompt to uninstall an older app. Back, logout and an exit dialog are also handled here.
 */
package com.qualeza.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;
import com.qualeza.android.client.AppUpgradeService;
import com.qualeza.android.client.R;
import com.qualeza.model.NewsFeed;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.ui.fragments.LogoutFragment;
import com.qualeza.ui.fragments.MWHomeFragment;
import com.qualeza.ui.fragments.NavigationDrawerFragment;
import com.qualeza.ui.fragments.SavingsCenterFragment;
import com.qualeza.ui.fragments.SettingsFragment;
import com.qualeza.ui.fragments.SpendingCenterFragment;
import com.qualeza.ui.fragments.TransactionFragment;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import java.util.List;

public class HomeActivity extends BaseTrackingActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Created once in onCreate and reused whenever section 1 is shown, so its isAdded() state
     * tells whether home is on screen.
     */
    private MWHomeFragment mwCenterFragment;
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mTitle;
    private MyReceiver newsFeedDownloadBroadcastReceiver;
    /**
     * Limits the uninstall dialog to once per activity instance across resumes. It is reset when
     * the uninstall button is tapped.
     */
    private boolean hasShownDialog = false;

    public final String[] supportedIntents = {
            "com.qualeza.action.MW_SPENDING_CENTER_GOAL_SUCCESS",
            "com.qualeza.action.MW_SPENDING_CENTER_OVERSPEND"
    };

    /**
     * Section last shown, with 1 meaning home, and read by onBackPressed. A drawer tap sets it to
     * the 0-based position, and onSectionAttached then overwrites it with the 1-based number.
     */
    public int lastPosition = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mRequestQueue = Volley.newRequestQueue(this);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout) findViewById(R.id.drawer_layout));

        mwCenterFragment = MWHomeFragment.newInstance();
        showSpendingCenter(getIntent());
        // The registration id is sent only while the preference says it has not reached the
        // server.
        if (!Preferences.isGcmRegIdSentToServer(this)) {
            AppUpgradeService.sendRegIDtoServer(this, Preferences.getGcmRegId(this));
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Home is kept when it is already shown: replacing it would remove the single instance.
        if (position == 0 && mwCenterFragment.isAdded()) {
            return;
        }
        // update the main content by replacing fragments
        lastPosition = position;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A tap at position 2, for example, shows PlaceholderFragment.newInstance(3). Its onAttach
        // calls onSectionAttached(3), which with goals shows SavingsCenterFragment and sets
        // lastPosition to 3.
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets an already running instance handle the spending-center actions as well.
        showSpendingCenter(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and unregistered in onPause, so
        // registrations stay paired.
        newsFeedDownloadBroadcastReceiver = new MyReceiver(this);
        registerReceiver(newsFeedDownloadBroadcastReceiver, new IntentFilter("real_news_feed_downloaded"));
        if (!hasShownDialog && AppUtils.isOldQualezaAppInstalled(this)) {
            hasShownDialog = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.uninstall_old_app, null);
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            Button upgradeButton = (Button) view.findViewById(R.id.uninstall);
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // uninstall app
                    Uri packageUri = Uri.parse("package:com.qualeza.android");
                    // ACTION_UNINSTALL_PACKAGE asks the system to show the uninstall flow for that
                    // package.
                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,packageUri);
                    startActivity(intent);
                    // Resetting the flag lets the next onResume check again and show the dialog if
                    // the old app is still installed.
                    hasShownDialog=false;
                    dialog.dismiss();
                }
            });

            // Cancelling the dialog, for example with Back, closes this screen altogether.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and any exception here is swallowed.
            unregisterReceiver(newsFeedDownloadBroadcastReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Maps the action case-insensitively: GOAL_SUCCESS gives 0, OVERSPEND gives 1, and any other
     * action gives -1 and changes nothing. For a match, section 2 is shown and highlighted in the
     * drawer. Without goals, section 2 is the transaction list and the index is ignored.
     */
    private void showSpendingCenter(Intent intent) {

        int which = -1;
        if (intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("com.qualeza.action.MW_SPENDING_CENTER_GOAL_SUCCESS")) {
                which = 0;
            } else if (intent.getAction().equalsIgnoreCase("com.qualeza.action.MW_SPENDING_CENTER_OVERSPEND")) {
                which = 1;
            }
            Log.d("showSpendingCenter : " + which);
            if (which != -1) {
                onSectionAttached(2, which);
                mNavigationDrawerFragment.setCurrentSelectedPosition(2);
            }
        }
    }

    public void onSectionAttached(int number) {
        Log.d("onSectionAttached : " + number);
        // -1 means no spending-center variant was requested.
        onSectionAttached(number, -1);
    }


    /**
     * The first switch runs when AppUtils.isNotEmpty(goals) is false: 1 home, 2 transactions, 3
     * settings, 4 logout. The second runs when it is true: 1 home, 2 spending, 3 savings, 4
     * transactions, 5 settings, 6 logout. Any other number leaves the placeholder in place, though
     * lastPosition is still updated.
     */
    public void onSectionAttached(int number, int which) {
        lastPosition = number;
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<UserResponseModel.Data.UserGoal> goals = UserDetails.getUserDetails(this).getData().getUserGoals();
        if (!AppUtils.isNotEmpty(goals)) {
            switch (number) {
                case 1:
                    fragmentManager.beginTransaction().replace(R.id.container, mwCenterFragment).commit();
                    break;
                case 2:
                    fragmentManager.beginTransaction().replace(R.id.container, TransactionFragment.newInstance()).commit();
                    break;
                case 3:
                    fragmentManager.beginTransaction().replace(R.id.container, SettingsFragment.newInstance()).commit();
                    break;
                case 4:
                    fragmentManager.beginTransaction().replace(R.id.container, LogoutFragment.newInstance()).commit();
                    break;
            }
        } else {
            switch (number) {
                case 1:
                    fragmentManager.beginTransaction().replace(R.id.container, mwCenterFragment).commit();
                    break;

                case 2:
                    fragmentManager.beginTransaction().replace(R.id.container, SpendingCenterFragment.newInstance(which)).commit();
                    break;
                case 3:
                    fragmentManager.beginTransaction().replace(R.id.container, SavingsCenterFragment.newInstance()).commit();
                    break;
                case 4:
                    fragmentManager.beginTransaction().replace(R.id.container, TransactionFragment.newInstance()).commit();
                    break;
                case 5:
                    fragmentManager.beginTransaction().replace(R.id.container, SettingsFragment.newInstance()).commit();
                    break;
                case 6:
                    fragmentManager.beginTransaction().replace(R.id.container, LogoutFragment.newInstance()).commit();
                    break;
            }
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        // Restores the activity title captured in onCreate.
        actionBar.setTitle(mTitle);
    }

    public void logout() {
        if (Preferences.isUsingFb(this)) {
            // The Facebook session is closed only when the preferences say Facebook login is in
            // use.
            LoginManager.getInstance().logOut();
        }
        Intent i = new Intent(this, UserEntryActivity.class);
        // CLEAR_TOP removes activities above an existing UserEntryActivity in the task.
        // Preferences are cleared before it starts, and this screen finishes.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Preferences.logout(this);
        startActivity(i);
        finish();
    }

    /**
     * Keeps the activity it was created with and logs the action of each broadcast it receives.
     */
    public class MyReceiver extends BroadcastReceiver {
        private HomeActivity homeActivity;

        public MyReceiver(HomeActivity homeActivity) {
            this.homeActivity = homeActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w("broadcast received - "+ intent.getAction());

            if (homeActivity.mwCenterFragment != null && homeActivity.mwCenterFragment.isVisible()) {
            }
        }
    }


    public void showQuestionLayout(NewsFeed.Data.Card card){
        // Calls made while home is not added are ignored.
        if (mwCenterFragment != null && mwCenterFragment.isAdded()) {
          mwCenterFragment.showFeedbackQuestionaire(card);
        }
    }

    @Override
    public void onBackPressed() {
        // On home, the first Back closes an open question layout and the next one finishes. On
        // another section, Back returns home by replacing the content with a section-1
        // placeholder.
        if (lastPosition == 1) {
            if (mwCenterFragment != null && mwCenterFragment.isAdded()) {
               if(mwCenterFragment.isShowingQuestionLayout()){
                   mwCenterFragment.hideQuestionlayout();
               } else {
                   finish();
               }
            } else {
                finish();
            }
        } else  {
            onNavigationDrawerItemSelected(0);
            mNavigationDrawerFragment.setCurrentSelectedPosition(1);
        }
    }


    public void showExitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to exit the app?");
        // Yes finishes the activity; No has no listener, so the dialog just closes.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }


    public MWHomeFragment getHomeFragment(){
        return mwCenterFragment;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_home, container, false);
        }

        @Override
        public void onAttach(Activity activity) {
            // After attaching, the fragment reports its section number so the host can swap in the
            // real screen. The cast means only a HomeActivity can host it.
            super.onAttach(activity);
            ((HomeActivity) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

}
