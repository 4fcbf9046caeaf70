package com.elnorex.utility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * Shows one fragment per tab. The fragment is created on first selection, then shown or hidden so
 * its state is kept.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
	private Fragment mFragment;
    private final Activity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    private final Bundle mArgs;
    /** Constructor used each time a new tab is created.
      * @param activity  The host Activity, used to instantiate the fragment
      * @param tag  The identifier tag for the fragment
      * @param clz  The fragment's Class, used to instantiate the fragment
      */
    public TabListener(Activity activity, String tag, Class<T> clz) {
        this(activity, tag, clz, null);
    }
    /** Constructor used each time a new tab is created. 
      * @param activity  The host Activity, used to instantiate the fragment
      * @param tag  The identifier tag for the fragment
      * @param clz  The fragment's Class, used to instantiate the fragment
      * @param args  Parameters to pass to the fragment, similar to a Bundle */
    public TabListener(Activity activity, String tag, Class<T> clz, Bundle args) {
        mActivity = activity;
        mTag = tag;
        mClass = clz;
        mArgs = args;
        // A fragment with this tag may already exist, e.g. restored with the activity. It is
        // hidden here so only the selected tab's fragment shows. The transaction is committed
        // directly because no ActionBar transaction is supplied in the constructor.
        mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);
	    if (mFragment != null && !mFragment.isDetached()) {
	        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
	        ft.hide(mFragment);
	        ft.commit();
	    }
    }
 
    /* The following are each of the ActionBar.TabListener callbacks */
 
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mFragment == null) {
            mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
            
            // Adding with the tag lets a later TabListener find the fragment again. ft is
            // committed by the ActionBar, not here.
            ft.add(android.R.id.content, mFragment, mTag);
        } else {
           ft.show(mFragment);
        }
    }
 
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mFragment != null) {
        	ft.hide(mFragment);
        }
    }
 
    @Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // User selected the already selected tab. Nothing to do.
    }

}
