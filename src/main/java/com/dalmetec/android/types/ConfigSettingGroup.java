/*
 * Pairs a settings group's display title with the Fragment that shows it, stored exactly as given.
 */
package com.dalmetec.android.types;

import androidx.fragment.app.Fragment;

public class ConfigSettingGroup {

	private String _title;
	private Fragment _fragment;
	
	public ConfigSettingGroup(String title, Fragment fragment){
		_title = title;
		_fragment = fragment;
	}
	
	public String getTitle(){
		return _title;
	}
	
	public Fragment getFragment(){
		return _fragment;
	}
	
}
