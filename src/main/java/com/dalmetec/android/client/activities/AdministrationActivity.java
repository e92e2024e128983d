/*
 * Shows locked and unlocked users in two tabs, each backed by an AdministrationListFragment, and
 * handles what happens when a user is picked. When the layout contains the action fragment (the
 * tablet case), the picked user is kept in _currentUser, and the action fragment reads it through
 * getLockedState, getUserID and getUsername. Otherwise the user is handed to
 * AdministrationUserActionActivity, and onActivityResult writes the returned lock state back into
 * both lists. A ScreenState value controls the title, query button and search layer. It is saved
 * with the instance state and applied again after recreation.
 */
package com.dalmetec.android.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.AdministrationActionFragment;
import com.dalmetec.android.client.fragments.AdministrationListFragment;
import com.dalmetec.android.types.OnBaseUser;

public class AdministrationActivity extends ServiceFragmentActivity implements AdministrationListFragment.AdministrationListListener,
        AdministrationActionFragment.AdministrationActionFragmentListener, TabHost.OnTabChangeListener {

    /**
     * Tab tags that refresh and onTabChanged compare against to tell which list is showing.
     */
    private static final String lockedTabTag = "lockedTab";
    private static final String unlockedTabTag = "unlockedTab";

    private TabHost _tabHost;

    private AdministrationListFragment _lockedListFrag;
    private AdministrationListFragment _unlockedListFrag;
    private AdministrationActionFragment _actionFrag;
    /**
     * Set at the end of onCreate and cleared by the first onResume on phones, so the initial
     * setupSearch runs once per activity instance.
     */
    private boolean _isInitialLoad;
    /**
     * Selection shared with the action fragment; null means nothing is selected, and the getters
     * then return false, -1 or an empty string.
     */
    private OnBaseUser _currentUser;

    private enum SearchBarState {
        MIN, MAX
    }

    /**
     * An opacity of 0 makes setSearchBarState hide the matching views, and any other value shows
     * them. The SearchBarState chooses the width that getWidthFromState computes.
     */
    private enum ScreenState {
        NOSEARCH(1.0f, 0.0f, SearchBarState.MIN), EXPANDEDSEARCH(0.0f, 1.0f, SearchBarState.MAX);

        ScreenState(final float opacityActionBar, final float opacitySearchBar, final SearchBarState widthSearchBar) {
            this.opacityActionBar = opacityActionBar;
            this.opacitySearchBar = opacitySearchBar;
            this.widthSearchBar = widthSearchBar;
        }

        float opacityActionBar;
        float opacitySearchBar;
        SearchBarState widthSearchBar;
    }

    /**
     * Written to the bundle in onSaveInstanceState and replaced on every setSearchBarState call.
     */
    private ScreenState state = ScreenState.NOSEARCH;

    @Override
    public void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        setContentView(R.layout.activity_administration);

        TextView title = (TextView) findViewById(R.id.titlebar_txtvTitle);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.str_mob_administration));

        ImageButton btnViewHome = (ImageButton) findViewById(R.id.actionbarbutton_home);
        btnViewHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Utility.goHome(getPackageName(), LaunchActivity.class.getName(), AdministrationActivity.this);
            }
        });

        // isTablet checks for the action fragment in the inflated layout, so it is only meaningful
        // after setContentView.
        if (!isTablet()) {
            final ImageButton btnQuery = (ImageButton) findViewById(R.id.actionbarbutton_query);
            btnQuery.setVisibility(View.VISIBLE);
            btnQuery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    setSearchBarState(ScreenState.EXPANDEDSEARCH);
                }
            });
        }

        // restore the state
        if (savedInstanceBundle != null) {
            // Posted to the view's queue so the state is applied after layout; the MAX width reads
            // getRight and getWidth, which are zero before views are laid out.
            findViewById(R.id.actionbarbutton_home).post(new Runnable() {
                @Override
                public void run() {
                    setSearchBarState((ScreenState) savedInstanceBundle.getSerializable("com.dalmetec.android.ADMIN_STATE"));
                }
            });
        }

        _lockedListFrag = (AdministrationListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_administration_lockedlist);
        _unlockedListFrag = (AdministrationListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_administration_unlockedlist);
        _actionFrag = (AdministrationActionFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_administrationaction);

        // Retained fragments keep their instances across configuration changes; the action
        // fragment exists only in layouts that contain it.
        if (_lockedListFrag != null) {
            _lockedListFrag.setRetainInstance(true);
        }
        if (_unlockedListFrag != null) {
            _unlockedListFrag.setRetainInstance(true);
        }
        if (_actionFrag != null) {
            _actionFrag.setRetainInstance(true);
        }

        _tabHost = (TabHost) findViewById(R.id.activity_administration_tabHost);
        _tabHost.setOnTabChangedListener(this);
        _tabHost.setup();

        TabHost.TabSpec lockedTabSpec = _tabHost.newTabSpec(lockedTabTag);
        TabHost.TabSpec unlockedTabSpec = _tabHost.newTabSpec(unlockedTabTag);

        lockedTabSpec.setContent(R.id.activity_administration_lockedTab);
        unlockedTabSpec.setContent(R.id.activity_administration_unlockedTab);

        //add the custom view to the tab indicator
        View lockedTabIndicator = getLayoutInflater().inflate(R.layout.tabitem_administration_userlist, null);
        ImageView lockedTabImage = (ImageView) lockedTabIndicator.findViewById(R.id.tabitem_administration_imageview);
        TextView lockedTabText = (TextView) lockedTabIndicator.findViewById(R.id.tabitem_administration_textview);
        lockedTabImage.setImageResource(R.drawable.listitem_administration_locked);
        lockedTabText.setText(R.string.str_mob_administration_lockedusers);
        lockedTabSpec.setIndicator(lockedTabIndicator);

        View unlockedTabIndicator = getLayoutInflater().inflate(R.layout.tabitem_administration_userlist, null);
        ImageView unlockedTabImage = (ImageView) unlockedTabIndicator.findViewById(R.id.tabitem_administration_imageview);
        TextView unlockedTabText = (TextView) unlockedTabIndicator.findViewById(R.id.tabitem_administration_textview);
        unlockedTabImage.setImageResource(R.drawable.listitem_administration_unlocked);
        unlockedTabText.setText(R.string.str_mob_administration_unlockedusers);
        unlockedTabSpec.setIndicator(unlockedTabIndicator);

        // Clearing first guarantees the host holds exactly these two tabs, with the locked list
        // added first.
        _tabHost.clearAllTabs();
        _tabHost.addTab(lockedTabSpec);
        _tabHost.addTab(unlockedTabSpec);

        _isInitialLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Phones set up search for the locked list on the first resume only; later tab switches go
        // through onTabChanged.
        if (_isInitialLoad && !isTablet()) {
            _isInitialLoad = false;
            _lockedListFrag.setupSearch();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // write the state
        outBundle.putSerializable("com.dalmetec.android.ADMIN_STATE", state);
    }

    @Override
    protected void refresh() {
        // The selection is captured from the visible list before both lists refresh, so the action
        // fragment's refresh reads the user through the getters.
        String currentTab = _tabHost.getCurrentTabTag();
        if (currentTab != null && currentTab.equals(lockedTabTag)) {
            _currentUser = _lockedListFrag.getCurrentUser();
        } else if (currentTab != null && currentTab.equals(unlockedTabTag)) {
            _currentUser = _unlockedListFrag.getCurrentUser();
        }

        _lockedListFrag.refresh();
        _unlockedListFrag.refresh();

        if (_actionFrag != null) {
            _actionFrag.refresh();
        }
    }

    @Override
    public boolean isTablet() {
        // Tablet mode means the layout includes the action fragment.
        return findViewById(R.id.fragment_administrationaction) != null;
    }

    @Override
    public void userSelected(OnBaseUser user) {
        // A null pick is ignored; deselection goes through clearUser instead.
        if (user == null) {
            return;
        }

        // Phones pass id, lock state and username as extras with request code 0; onActivityResult
        // reads the id and lock state back.
        if (!isTablet()) {
            Intent actionIntent = new Intent();
            actionIntent.setClassName(getPackageName(), AdministrationUserActionActivity.class.getName());
            actionIntent.putExtra("com.dalmetec.android.ADMIN_ID", user.getId());
            actionIntent.putExtra("com.dalmetec.android.ADMIN_LOCKED", user.isLocked());
            actionIntent.putExtra("com.dalmetec.android.ADMIN_USERNAME", user.getUsername());
            startActivityForResult(actionIntent, 0);
        } else {
            // On tablets the action fragment pulls the new selection through the getters during
            // its refresh.
            _currentUser = user;
            if (_actionFrag != null) {
                _actionFrag.refresh();
            }
        }
    }

    @Override
    public void closeSearch() {
        setSearchBarState(ScreenState.NOSEARCH);
    }

    @Override
    public void clearUser() {
        _currentUser = null;
        if (_actionFrag != null) {
            _actionFrag.refresh();
        }
    }

    @Override
    public AdministrationListFragment.UserLockType getUserLockType(final AdministrationListFragment fragment) {
        // Matching is by identity, so any fragment other than the two held here is given AllUsers.
        if (fragment == _lockedListFrag) {
            return AdministrationListFragment.UserLockType.LockedUsers;
        } else if (fragment == _unlockedListFrag) {
            return AdministrationListFragment.UserLockType.UnlockedUsers;
        } else {
            // unknown
            return AdministrationListFragment.UserLockType.AllUsers;
        }
    }

    @Override
    public void userLockUpdated(OnBaseUser user) {
        // Both lists get the change, since a lock change concerns the locked and the unlocked list
        // alike.
        _lockedListFrag.updateUser(user);
        _unlockedListFrag.updateUser(user);
    }

    /**
     * Stores the state first so onSaveInstanceState saves it, then sets view visibility and the
     * search layer width; the float width is truncated to whole pixels.
     */
    public void setSearchBarState(ScreenState searchState) {
        this.state = searchState;

        View titleBackground = findViewById(R.id.titlebar_txtvTitle);
        View queryButton = findViewById(R.id.actionbarbutton_query);
        // The visibility and width changes apply to the parent of the search fragment's view, not
        // to the fragment itself.
        View animLayer = (View) findViewById(R.id.fragment_administrationlistsearch).getParent();

        float actionBarOpacity = searchState.opacityActionBar;
        float searchBarOpacity = searchState.opacitySearchBar;
        float widthSearchBarProgress = getWidthFromState(searchState.widthSearchBar);

        titleBackground.setVisibility(actionBarOpacity == 0.0f ? View.GONE : View.VISIBLE);
        // On tablets the query button stays hidden whatever the state.
        queryButton.setVisibility(actionBarOpacity == 0.0f || isTablet() ? View.GONE : View.VISIBLE);
        animLayer.setVisibility(searchBarOpacity == 0.0f ? View.GONE : View.VISIBLE);

        ViewGroup.LayoutParams forefrontLayoutParams = animLayer.getLayoutParams();
        forefrontLayoutParams.width = (int) widthSearchBarProgress;
        animLayer.setLayoutParams(forefrontLayoutParams);
    }

    /**
     * MAX is the gradient layer's width minus the home button's right edge minus the margin
     * dimension (cast to int) times density. For example, 1080 − 150 − 8×2 gives 914. MIN is the
     * default width dimension in pixels. The default branch cannot be reached with the two enum
     * values.
     */
    private float getWidthFromState(SearchBarState state) {
        switch (state) {
            case MAX:
                int homeButtonRight = findViewById(R.id.actionbarbutton_home).getRight();
                return findViewById(R.id.titlebar_layer_gradient).getWidth() - homeButtonRight
                        - (int) getResources().getDimension(R.dimen.actionbarhomebuttonmargin) * getResources()
                                .getDisplayMetrics().density;
            case MIN:
                return getResources().getDimension(R.dimen.adminsearch_default_width);
            default:
                return 0.0f;
        }
    }

    @Override
    public boolean getLockedState() {
        // With no selection the user is reported as unlocked.
        if (_currentUser != null) {
            return _currentUser.isLocked();
        }

        return false;
    }

    @Override
    public void setLockedState(boolean locked) {
        if (_currentUser != null) {
            // Changes the shared user object in place; without a selection nothing happens.
            _currentUser.setLocked(locked);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are applied. A missing id gives -1, and the user is looked up in
        // the locked list first, then the unlocked one. If neither list has the user, nothing
        // changes.
        if (resultCode == RESULT_OK) {
            long updatedUserId = data.getLongExtra("com.dalmetec.android.ADMIN_ID", -1);
            boolean updatedUserLockStatus = data.getBooleanExtra("com.dalmetec.android.ADMIN_LOCKED", false);

            OnBaseUser updatedUser = null;

            if (_lockedListFrag != null) {
                updatedUser = _lockedListFrag.getUser(updatedUserId);
            }
            if (updatedUser == null && _unlockedListFrag != null) {
                updatedUser = _unlockedListFrag.getUser(updatedUserId);
            }

            if (updatedUser != null) {
                updatedUser.setLocked(updatedUserLockStatus);

                if (_lockedListFrag != null) {
                    _lockedListFrag.updateUser(updatedUser);
                    // Selection is cleared after the update so neither list keeps highlighting the
                    // user that was just returned.
                    _lockedListFrag.clearSelection();
                }

                if (_unlockedListFrag != null) {
                    _unlockedListFrag.updateUser(updatedUser);
                    _unlockedListFrag.clearSelection();
                }
            }
        }
    }

    @Override
    public long getUserID() {
        // -1 stands for no selected user, matching the default used when reading ADMIN_ID.
        if (_currentUser != null) {
            return _currentUser.getId();
        } else {
            return -1;
        }
    }

    @Override
    public String getUsername() {
        if (_currentUser != null) {
            return _currentUser.getUsername();
        } else {
            return "";
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Switching tabs sets up search for the list that just became visible.
        if (tabId.equals(lockedTabTag)) {
            _lockedListFrag.setupSearch();
        } else if (tabId.equals(unlockedTabTag)) {
            _unlockedListFrag.setupSearch();
        }
    }
}
