/*
 * Shows a list of setting group titles and tells the host activity which group the user picked.
 * The host supplies the groups through setFragmentList, which builds the inner adapter; the view
 * may be created before or after that call, and whichever happens second attaches the adapter to
 * the list. Groups can later be inserted or removed by title, and the adapter shifts the checked
 * row so the same group stays selected. On tablets the list uses single choice and starts with row
 * 0 checked.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.types.ConfigSettingGroup;
import com.dalmetec.android.views.FontFixTextView;

import java.util.ArrayList;
import java.util.List;

public class ConfigSettingsListFragment extends Fragment
{
    public interface ConfigSettingsListListener
    {
        void onSettingSelected(ConfigSettingGroup group);
    }

    /**
     * Null until setFragmentList runs; selectItem, addSettingGroup and removeSettingGroup use it
     * directly, so they need that call first.
     */
    private ConfigSettingsListAdapter _adapter;
    private ListView                  _listView;
    private ConfigSettingsListListener _listener;

    public ConfigSettingsListFragment()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_config_settingslist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        _listView = (ListView)view.findViewById(R.id.settings_list);
        _listView.setAdapter(_adapter);
        
        // Only tablets get single choice mode; otherwise the list tracks no checked row,
        // getCheckedItemPosition gives -1 and the adapter's selection shifts have no effect.
        if (Utility.isTablet(getActivity())) {
        	_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        	_listView.setItemChecked(0, true);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            _listener = (ConfigSettingsListListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() +
                    " must implement ConfigSettingsListListener");
        }
    }

    /**
     * The adapter keeps the given list object itself, so later inserts and removals change that
     * list.
     */
    public void setFragmentList(ArrayList<ConfigSettingGroup> configFragments)
    {
        _adapter = new ConfigSettingsListAdapter(configFragments);
        if(_listView != null) {
            _listView.setAdapter(_adapter);
            if (Utility.isTablet(getActivity())) {
            	_listView.setItemChecked(0, true);
            }
        }
    }
    
    /**
     * Only the upper bound is checked; a position at or past the count is ignored.
     */
    public void selectItem(final int position) {
    	if (position < _adapter.getCount()) {
    		_listView.setItemChecked(position, true);
    	}
    }

    public void addSettingGroup(int position, ConfigSettingGroup group)
    {
    	_adapter.addSettingGroup(position, group);
    }
    
    public void removeSettingGroup(ConfigSettingGroup group) {
    	_adapter.removeSettingGroup(group);
    }

    private final class ConfigSettingsListAdapter extends BaseAdapter
    {
        List<ConfigSettingGroup> _configFragments;

        public ConfigSettingsListAdapter(final List<ConfigSettingGroup> configFragments)
        {
        	_configFragments = configFragments;
        }
        
        /**
         * Ignores a group with no fragment or whose title already appears. Example: with row 2
         * checked, inserting at 1 moves the old row 2 to row 3, so row 3 gets checked; inserting
         * at 3 leaves row 2 checked. With no checked row the position is -1, below any insert
         * position, so nothing is rechecked.
         */
        public void addSettingGroup(int position, ConfigSettingGroup group)
        {
        	if(group.getFragment() != null) {
        		boolean noneSame = true;
        		for(ConfigSettingGroup child : _configFragments) {
        			if(child.getTitle().equals(group.getTitle())) {
        				noneSame = false;
        				break;
        			}
        		}

        		if(noneSame) {
        			// Read before the insert, while the position still points at the old row.
        			final int selectedOne = _listView.getCheckedItemPosition();

        			_configFragments.add(position, group);
        			this.notifyDataSetChanged();

        			// keep the previously selected item selected after the insert
        			if (selectedOne >= position) {
        				_listView.setItemChecked(selectedOne + 1, true);
        			}
        		}
        	}
        }

        /**
         * Matches by title, not identity, and removes only the first match; returning right after
         * the removal also keeps the for-each loop from going on over the changed list.
         */
        public void removeSettingGroup(ConfigSettingGroup group)
        {
            if(group.getFragment() != null) {
            	for(ConfigSettingGroup child : _configFragments) {
            		if(child.getTitle().equals(group.getTitle())) {
            			final int selectedOne = _listView.getCheckedItemPosition();
            			final int childPos = _configFragments.indexOf(child);

            			_configFragments.remove(child);
            			this.notifyDataSetChanged();

            			if(selectedOne == childPos) {
            				// The removed row was the selection, so selection moves to the
            				// previous row, or row 0, and the listener gets that row's group, as a
            				// click on the row would give it. Example: removing checked row 3 checks
            				// row 2 and selects its group.
            				_listView.setItemChecked(Math.max(selectedOne - 1, 0), true);
            				_listener.onSettingSelected(_configFragments.get(_listView.getCheckedItemPosition()));
            			} else if(selectedOne > childPos) {
            				// A selection below the removed row moves up one. Example: checked row
            				// 4 with row 1 removed checks row 3.
            				_listView.setItemChecked(Math.max(selectedOne - 1, 0), true);
            			}
            			return;
            		}
            	}
            }
        }

        @Override
        public int getCount()
        {
            return _configFragments.size();
        }

        @Override
        public Object getItem(final int position)
        {
            return _configFragments.get(position);
        }

        @Override
        public long getItemId(final int position)
        {
            // Ids are row positions, so they change when rows are inserted or removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            FontFixTextView textView;
            // Recycled rows are reused, and the click listener is set again on each call so it
            // captures this call's position.
            if (convertView != null)
            {
                textView = (FontFixTextView)convertView;
            }
            else
            {
                textView = (FontFixTextView)getActivity().getLayoutInflater().inflate(
                        R.layout.listitem_setting_group, null);
            }

            textView.setText(_configFragments.get(position).getTitle());

            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Fragment clickFragment = _configFragments.get(position).getFragment();
                    String clickTitle = _configFragments.get(position).getTitle();
                    // The listener gets a new group built from the row's title and fragment rather
                    // than the stored object, and only then is the row checked.
                    ConfigSettingGroup clickGroup = new ConfigSettingGroup(clickTitle, clickFragment);
                    _listener.onSettingSelected(clickGroup);
                    _listView.setItemChecked(position, true);
                }
            });

            return textView;
        }
    }
}
