package com.qualeza.ui.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qualeza.android.client.R;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.util.AppUtils;

import java.util.List;

/**
 * Drawer pane of HomeActivity. Row p stands for section p + 1 of HomeActivity.onSectionAttached,
 * so the rows follow the same choice: without goals Home, Transactions, Settings, Logout; with
 * goals Home, Spending center, Savings center, Transactions, Settings, Logout.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;
    /**
     * Set when the host marks a row itself (it has then shown that section), so the selection on
     * creation does not replace it.
     */
    private boolean mSelectedByHost;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the host's onCreate, so the host has set up the drawer and its home fragment.
        if (!mSelectedByHost) {
            selectItem(mCurrentSelectedPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume: the rows depend on the user's goals, which other screens change.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, getSectionTitles()));
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }

    /**
     * The titles HomeActivity's sections carry (R.string.title_section1 to 6).
     */
    private String[] getSectionTitles() {
        List<UserResponseModel.Data.UserGoal> goals = UserDetails.getUserDetails(getActivity()).getData().getUserGoals();
        if (!AppUtils.isNotEmpty(goals)) {
            return new String[]{
                    getString(R.string.title_section1),
                    getString(R.string.title_section4),
                    getString(R.string.title_section5),
                    getString(R.string.title_section6)};
        } else {
            return new String[]{
                    getString(R.string.title_section1),
                    getString(R.string.title_section2),
                    getString(R.string.title_section3),
                    getString(R.string.title_section4),
                    getString(R.string.title_section5),
                    getString(R.string.title_section6)};
        }
    }

    /**
     * Wires the drawer to the action bar: the home button opens and closes it.
     *
     * @param fragmentId   id of this fragment in the host layout, the drawer pane
     * @param drawerLayout the host's DrawerLayout
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.drawer_open_desc, R.string.drawer_close_desc);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The indicator is synced once the drawer's restored state is known.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        mDrawerListView.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Marks the row only; the host has shown the section itself. As in HomeActivity's lastPosition,
     * the position given is the section number, so its row is position - 1.
     */
    public void setCurrentSelectedPosition(int position) {
        mSelectedByHost = true;
        mCurrentSelectedPosition = position - 1;
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the callbacks, otherwise this cast throws.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Implemented by the host to show the section of a selected row.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * @param position 0-based row; the section number is position + 1
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
