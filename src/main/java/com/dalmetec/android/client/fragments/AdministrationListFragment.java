/*
 * Shows a searchable, single-choice list of users for administration, filtered by the lock state
 * that the host activity reports. Searches, refreshes and text deletions each run a
 * UserQueryRequest from index 0. Its run method adds a loading footer and queries the service. Its
 * callbacks fill a UserListAdapter, which is wrapped in a HeaderViewListAdapter created on the
 * first response. The adapter keeps users sorted and indexed by id, and listens to each listed
 * user's lock state. It forwards lock changes to the host, which can call updateUser to add or
 * drop that user under the current filter.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dalmetec.android.Request;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AdministrationListFragment extends ServiceListFragment {

	/**
	 * The value is the integer handed to queryForUsersForAdmin as the lock filter. The constant
	 * also chooses the search bar, the close button and the empty text.
	 */
	public enum UserLockType {
		AllUsers(0),
		LockedUsers(1),
		UnlockedUsers(2);

		public int value;

		private UserLockType(int val) {
			value = val;
		}
	}

	// Inner class for receiving new user data
	class UserQueryRequest extends Request {

		/**
		 * An index of 0 marks a fresh query: onResponse then clears the adapter before adding. Any
		 * other index appends to the existing entries.
		 */
		private long index;
		private long length;
		private String query;
		private UserLockType lockType;

		public UserQueryRequest(long idx, long len, String q, UserLockType lockType) {
			index = idx;
			length = len;
			query = q;
			this.lockType = lockType;
		}

		@Override
		protected Object run(OnBaseService service) {

			// Both values are narrowed to int for the service call. Since _requestLength is
			// Integer.MAX_VALUE, the cast keeps its value, and one request asks for every matching
			// user.
			int newIndex = (int) index;
			int len = (int) length;

			// Activate the loading indicator
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getListView().addFooterView(_footer);
					_progressBar.setVisibility(View.VISIBLE);
				}
			});

			// The returned object reaches onResponse, which casts it to an ArrayList of
			// OnBaseUser.
			return service.queryForUsersForAdmin(newIndex, len, query, lockType.value);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onResponse(Object response) {

			// kill the loading indicator
			_progressBar.setVisibility(View.GONE);

			// Without an activity there is no list to update; the progress bar has already been
			// hidden above.
			if (getActivity() == null) return;

			// if the list adapter hasn't been created yet, create it
			if (_headerViewListAdapter == null)
				setListAdapter(_headerViewListAdapter = new HeaderViewListAdapter(null, null, new UserListAdapter()));

			// The checked row is read while it still holds the user that was checked.
			OnBaseUser currentUser = getCurrentUser();

			// If our index was 0, we are starting over, so clear out the previous entries
			if (index == 0)
				((UserListAdapter) _headerViewListAdapter.getWrappedAdapter()).clearUsers();

			// Add the new entries
			final ArrayList<OnBaseUser> users = (ArrayList<OnBaseUser>) response;
			// The count is raised for each returned entry, before addNewUser checks for a
			// duplicate id.
			for (OnBaseUser u : users) {
				((UserListAdapter) _headerViewListAdapter.getWrappedAdapter()).loadedUserCount++;
				((UserListAdapter) _headerViewListAdapter.getWrappedAdapter()).addNewUser(u);
			}

			// Update the list
			((UserListAdapter) _headerViewListAdapter.getWrappedAdapter()).updateList();
			// The checked row was read before the entries were cleared and sorted. A fresh query
			// brings new user objects, so the same user is found again by id and re-checked at its
			// new position.
			if (currentUser != null)
				((UserListAdapter) _headerViewListAdapter.getWrappedAdapter()).selectUser(getUser(currentUser.getId()), false);

			// Notify the scroll manager that we are ready for another operation to begin, if there is more data, of course.
			_scrollManager.setEndOfDataSet((users.isEmpty()));
			// The end flag is set only when the response held no users; a non-empty page clears
			// it.
			_scrollManager.setRequestLock(false);

			// Remove the loading indicator
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getListView().removeFooterView(_footer);
				}
			});

		}

		/**
		 * Runs when the request yields no response. The current entries are kept and re-sorted,
		 * and the end-of-data flag is left as it was.
		 */
		@Override
		public void onNullResponse() {

			// kill the loading indicator
			_progressBar.setVisibility(View.GONE);

			if (getActivity() == null) return;

			// if the list adapter hasn't been created yet, create it
			if (_headerViewListAdapter == null)
				setListAdapter(_headerViewListAdapter = new HeaderViewListAdapter(null, null, new UserListAdapter()));

			// Update the list
			((UserListAdapter) _headerViewListAdapter.getWrappedAdapter()).updateList();

			// Unlock future requests
			_scrollManager.setRequestLock(false);

			// Remove the loading indicator
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getListView().removeFooterView(_footer);
				}
			});

		}
	}

	/**
	 * _users gives order and positions, and _usersById gives duplicate checks and lookup by id;
	 * the two are changed together. While a user is listed, this adapter is registered as its lock
	 * monitor.
	 */
	class UserListAdapter extends BaseAdapter implements OnBaseUser.UserLockedStatusChangedMonitor {

		private ArrayList<OnBaseUser> _users;
		private Map<Long, OnBaseUser> _usersById;
		/**
		 * Raised by the request for each returned entry, lowered by removeUser, and reset to 0 by
		 * clearUsers.
		 */
		public int loadedUserCount;

		public UserListAdapter() {
			super();
			_users = new ArrayList<>();
			_usersById = new HashMap<>();
			loadedUserCount = 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only positions from 0 to size-1 are enabled, and getItem returns null for the rest.
			// For example, with 3 users, position 3 is disabled.
			return position < _users.size() && position > -1;
		}

		public void addNewUser(OnBaseUser user) {

			// Add the user to the user list and to the map,
			// if the user doesn't already exist
			if (!_usersById.containsKey(user.getId())) {
				// A second object with an id already present is ignored, and the first object
				// stays listed and registered.
				user.registerLockMonitor(this);
				_users.add(user);
				_usersById.put(user.getId(), user);
			}

		}

		public void removeUser(OnBaseUser user) {

			// Remove the user from the user list and from the map,
			// If we have ever added it
			if (_usersById.containsKey(user.getId())) {
				loadedUserCount--;
				// The list removes by the object's equals, while the map removes by id.
				_users.remove(user);
				_usersById.remove(user.getId());
			}

		}

		public void clearUsers() {
			// Each listed user drops its monitor before the collections are emptied.
			for (OnBaseUser u : _users) {
				u.unregisterLockMonitor();
			}

			_users.clear();
			_usersById.clear();
			loadedUserCount = 0;
			updateList();
		}

		public void updateList() {

			// The empty view is updated even when there is no list view yet.
			setEmptyVisibility(isEmpty());

			if (getListView() != null) {
				// Sorting by OnBaseUser's natural order moves positions. A checked position
				// recorded earlier can then point at another user, so callers re-check by id.
				Collections.sort(_users);
				notifyDataSetChanged();
			}
		}

		public void selectUser(OnBaseUser user, boolean scrolltoItem) {
			// A user not in the list, or null, gives -1 and leaves the checked row as it was.
			int itemIndex = _users.indexOf(user);
			if (itemIndex != -1) {
				getListView().setItemChecked(itemIndex, true);

				if (scrolltoItem) {
					getListView().setSelection(itemIndex);
				}
			}
		}

		@Override
		public int getCount() {
			return _users.size();
		}

		@Override
		public Object getItem(int position) {
			return (isEnabled(position) ? _users.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so ids change after each sort.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OnBaseUser user = (OnBaseUser) getItem(position);

			convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_administrationlistuser, null);

			TextView text1 = (TextView) convertView.findViewById(R.id.listitem_administrationlistuser_username);
			TextView text2 = (TextView) convertView.findViewById(R.id.listitem_administrationlistuser_realname);

			text1.setText(user.getUsername());

			// A null or empty real name hides the second line entirely.
			if (user.getRealname() != null && !user.getRealname().equals("")) {
				text2.setText(user.getRealname());
			} else {
				text2.setText("");
				text2.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public boolean isEmpty() {
			return (_users.size() == 0);
		}

		@Override
		public void lockUpdated(OnBaseUser user) {
			// The host is told of the change and may call back into updateUser to re-filter.
			_listener.userLockUpdated(user);
		}

		public OnBaseUser getUser(long userId) {
			return _usersById.get(userId);
		}

		/**
		 * Update the provided user as appropriate within this adapter,
		 * adding or removing as necessary to reflect the current user lock
		 * type.
		 *
		 * @param user the user to update in the adapter
		 */
		private void updateUser(OnBaseUser user) {
			// Depending on how the user lock is set compared to the provided user:
			UserLockType lockType = _listener.getUserLockType(AdministrationListFragment.this);
			// For example, if the filter is LockedUsers and the user is now unlocked, the
			// comparison is against UnlockedUsers. It fails, so the user is removed. Under
			// AllUsers the user is always passed to addNewUser, which ignores an id already
			// listed.
			if (lockType == UserLockType.AllUsers || lockType == (user.isLocked() ? UserLockType.LockedUsers : UserLockType.UnlockedUsers)) {
				// The list shows all users, or the lock status is the same as we are viewing,
				// so update the adapter with the provided user.
				addNewUser(user);
			} else {
				// Otherwise remove it from the list.
				removeUser(user);
				// Removing a row shifts the later positions, so the single checked position is
				// dropped.
				getListView().clearChoices();
			}

			updateList();
		}

	}

	/**
	 * Registered as the list's scroll listener. The request callbacks record in it whether the
	 * last response was empty and whether requests are locked.
	 */
	class AutoScrollUpdater implements AbsListView.OnScrollListener {

		private boolean _endOfDataSet = false;
		private boolean _areRequestsLocked = false;

		public void setRequestLock(boolean shouldLock) {
			_areRequestsLocked = shouldLock;
		}

		public void setEndOfDataSet(boolean endOfData) {
			_endOfDataSet = endOfData;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * Implemented by the host activity. getUserLockType is asked again on each use, so the filter
	 * always follows the host.
	 */
	public interface AdministrationListListener {
		public void userSelected(OnBaseUser user);

		public boolean isTablet();

		public void clearUser();

		public void userLockUpdated(OnBaseUser user);

		public UserLockType getUserLockType(AdministrationListFragment fragment);

		public void closeSearch();
	}

	/**
	 * Every request asks for all matching users in one call, starting at index 0.
	 */
	private final int _requestLength = Integer.MAX_VALUE;
	private AdministrationListListener _listener;
	private ProgressBar _progressBar;
	private RelativeLayout _footer;
	private HeaderViewListAdapter _headerViewListAdapter;
	private AutoScrollUpdater _scrollManager;
	/**
	 * Holds the query text of the last request. setupSearch compares it with the box's current
	 * text and refreshes when they differ.
	 */
	private String lastSearch;

	/**
	 * Kept so that setupSearch, which runs on every onStart, can remove the previous watcher
	 * first. Otherwise each deletion would fire one request per attached watcher.
	 */
	private TextWatcher currentTextWatcher;

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {

			// A host that does not implement the interface fails here, with a message naming it.
			_listener = (AdministrationListListener) activity;

		} catch (ClassCastException CCE) {

			throw new ClassCastException(activity.toString() + " must implement AdministrationListListener");

		}
	}

	public void refresh() {
		// Posting through the search bar reads the query on the UI thread after pending view work.
		// Text set just before, as by the close button's setText, is therefore seen.
		getSearchBar().post(new Runnable() {
			@Override
			public void run() {
				lastSearch = getCurrentQuery();
				runRequest(new AdministrationListFragment.UserQueryRequest(0, _requestLength, getCurrentQuery(), _listener.getUserLockType(AdministrationListFragment.this)));
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// get the user that was selected and set it as the currently chosen user,
		// inform the listener
		l.setItemChecked(position, true);

		// The list's adapter is the HeaderViewListAdapter; with no headers, positions map straight
		// to the wrapped adapter.
		_listener.userSelected((OnBaseUser) l.getAdapter().getItem(position));

	}

	@Override
	protected void onServiceConnected() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		_scrollManager = new AutoScrollUpdater();
		// Single choice keeps at most one checked position, which getCurrentUser reads.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnScrollListener(_scrollManager);
		_progressBar = (ProgressBar) getActivity().findViewById(R.id.activity_administration_progress_bar);

		// The footer is inflated once and kept in the field across later calls.
		if (_footer == null)
			_footer = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.listitem_administrationrefresh, getListView(), false);

		// Set some extra text for empty and error results
		TextView tv = (TextView) getView().findViewById(R.id.servicelist_empty);
		// The empty text depends on the lock type the host reports at this moment.
		tv.setText(getEmptyText());

	}

	@Override
	protected String getEmptyText() {
		String emptyText;

		UserLockType lockType = _listener.getUserLockType(this);

		if (lockType == UserLockType.LockedUsers)
			emptyText = getString(R.string.str_mob_administration_locked_empty);
		else if (lockType == UserLockType.UnlockedUsers)
			emptyText = getString(R.string.str_mob_administration_unlocked_empty);
		else
			emptyText = getString(R.string.str_mob_administration_empty);

		return emptyText;
	}

	/**
	 * Clears both the list's checked row and the host's selected user.
	 */
	public void clearSelection() {
		getListView().clearChoices();
		_listener.clearUser();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Search views are rebound on each start, because they belong to the current activity.
		setupSearch();
		suppressSpinner();
	}

	public void setupSearch() {

		ImageButton closeButton = getCloseSearchButton();
		EditText box = getSearchBar();

		box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// An editor action starts a new search from index 0 with the box's text.
				clearSelection();
				lastSearch = getCurrentQuery();
				runRequest(new AdministrationListFragment.UserQueryRequest(0, _requestLength, getCurrentQuery(), _listener.getUserLockType(AdministrationListFragment.this)));
				return true;
			}
		});

		if (currentTextWatcher != null)
			box.removeTextChangedListener(currentTextWatcher);

		box.addTextChangedListener(currentTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Reload the full list once the search text has been deleted
				if (charSequence != null && charSequence.length() == 0 && before > count) {
					clearSelection();
					lastSearch = getCurrentQuery();
					runRequest(new AdministrationListFragment.UserQueryRequest(0, _requestLength, "", _listener.getUserLockType(AdministrationListFragment.this)));
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getSearchBar().setText("");
				AdministrationListFragment.this.clearSelection();

				// On tablets the search stays open; elsewhere the host closes it.
				if (!_listener.isTablet())
					_listener.closeSearch();

				refresh();
			}
		});

		// Refreshes only when a request has run before and the box now holds different text.
		if (lastSearch != null && !lastSearch.equals(getCurrentQuery()))
			refresh();
	}

	private EditText getSearchBar() {
		EditText box = null;

		if (getActivity() != null) {
			// Tablet layouts have separate boxes for the locked and unlocked lists, and AllUsers
			// uses the unlocked one. Without those, the shared search box is used. The result is
			// null when none is found or there is no activity.
			if (_listener.getUserLockType(this) == UserLockType.LockedUsers) {
				if (getActivity().findViewById(R.id.fragment_administrationlockedlistsearch_tablet) != null)
					box = (EditText) getActivity().findViewById(R.id.fragment_administrationlockedlistsearch_tablet);
			} else {
				if (getActivity().findViewById(R.id.fragment_administrationunlockedlistsearch_tablet) != null)
					box = (EditText) getActivity().findViewById(R.id.fragment_administrationunlockedlistsearch_tablet);
			}

			if (box == null && getActivity().findViewById(R.id.fragment_administrationlistsearch) != null)
				box = (EditText) getActivity().findViewById(R.id.fragment_administrationlistsearch);
		}

		return box;
	}

	private ImageButton getCloseSearchButton() {
		ImageButton btn = null;

		if (getActivity() != null) {
			btn = (ImageButton) getActivity().findViewById(R.id.fragment_administration_closesearch);

			ImageButton tempButton;

			// A tablet close button for the current lock type overrides the shared one when
			// present.
			if (_listener.getUserLockType(this) == UserLockType.LockedUsers)
				tempButton = (ImageButton) getActivity().findViewById(R.id.fragment_administration_closelockedsearch_tablet);
			else
				tempButton = (ImageButton) getActivity().findViewById(R.id.fragment_administration_closeunlockedsearch_tablet);

			if (tempButton != null) {
				btn = tempButton;
			}
		}

		return btn;
	}

	private String getCurrentQuery() {
		String query = "";

		EditText box = getSearchBar();
		// With no search box, the query stays empty.
		if (box != null)
			query = box.getText().toString();

		return query;
	}

	private void suppressSpinner() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The title-bar spinner is hidden by shrinking it to zero width and height.
					ViewGroup.LayoutParams layoutParams = getActivity().findViewById(R.id.titlebar_progress).getLayoutParams();
					layoutParams.width = 0;
					layoutParams.height = 0;

					getActivity().findViewById(R.id.titlebar_progress).setLayoutParams(layoutParams);
				}
			});
		}
	}

	public OnBaseUser getCurrentUser() {
		if (_headerViewListAdapter != null)
			return (OnBaseUser) getListView().getItemAtPosition(getListView().getCheckedItemPosition());
		else
			return null;
	}

	public OnBaseUser getUser(long userId) {
		// Returns null until the first response has created the adapter.
		if (_headerViewListAdapter != null)
			return ((UserListAdapter) _headerViewListAdapter.getWrappedAdapter()).getUser(userId);
		else
			return null;
	}

	public void updateUser(OnBaseUser user) {
		// Lock updates that arrive before the first response are not applied.
		if (_headerViewListAdapter != null)
			((UserListAdapter) _headerViewListAdapter.getWrappedAdapter()).updateUser(user);
	}
}
