/*
 * Maps the id of a bottom radio button to the matching main, setting, account or more fragment,
 * building a fresh instance on every call.
 */
package com.ixnezo.shoushua.utils;

import android.support.v4.app.Fragment;

import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.activity.FragmentAccount;
import com.ixnezo.shoushua.activity.FragmentMain;
import com.ixnezo.shoushua.activity.FragmentMore;
import com.ixnezo.shoushua.activity.FragmentSetting;

public class FragmentFactory {
	public static Fragment getInstanceByIndex(int index){
		Fragment fragment = null;
		switch(index){
		case R.id.rb_main:
			if(0 == 0){
				fragment = new FragmentMain();
			}
			break;
		case R.id.rb_setting:
			if(0 == 0){
				fragment = new FragmentSetting();
			}
			break;
		case R.id.rb_account:
			if(0 == 0){
				fragment = new FragmentAccount();
			}
			break;
		case R.id.rb_more:
			if(0 == 0){
				fragment = new FragmentMore();
			}
			break;
		}
		// Any other id falls through the switch, so this returns null and callers must check for
		// it.
		return fragment;
	}
	
}
