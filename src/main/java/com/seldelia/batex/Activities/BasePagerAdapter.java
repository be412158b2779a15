/*
 * Backs a pager with an ordered list of fragments. getItem and getCount read that list, and the
 * add and remove methods change it and then call notifyDataSetChanged so the pager rebuilds its
 * pages. A null list is treated as empty: getCount returns 0 and getItem returns null.
 */
package com.seldelia.batex.Activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.ArrayList;

public class BasePagerAdapter extends FragmentPagerAdapter {
	private static final String TAG = "###BasePagerAdapter###";
	private ArrayList<Fragment> mFragmentsList;

	public BasePagerAdapter(FragmentManager fm)
	{
		super(fm);
		mFragmentsList = new ArrayList<Fragment>();
	}

	@Override
	public Fragment getItem(int position)
	{
		if(mFragmentsList == null)
		{
			return null;
		}
		
		Log.d(TAG, "getItem: position :" + position);
		// Throws IndexOutOfBoundsException for a position outside 0..size-1. For example, position
		// 3 with three pages throws.
		return mFragmentsList.get(position);
	}
	
	@Override
	public int getCount()
	{
		return (mFragmentsList == null) ? 0 : mFragmentsList.size();
	}
	
	public void addPages(ArrayList<Fragment> pages)
	{
		if(mFragmentsList == null)
		{
			mFragmentsList = pages;
		}
		
		// A different held list is emptied; the same list is kept as it is.
		if(mFragmentsList != pages)
		{
			mFragmentsList.clear();
		}
		// From here on the adapter holds the caller's own list object, so later edits the caller
		// makes to that list change the pages without any notification.
		mFragmentsList = pages;
		notifyDataSetChanged();
	}
	
	public void addPage(Fragment fragment)
	{
		if(mFragmentsList == null)
		{
			mFragmentsList = new ArrayList<Fragment>();
		}
		
		mFragmentsList.add(fragment);
		notifyDataSetChanged();
	}
	
	public void removePage(Fragment fragment)
	{
		if(mFragmentsList != null)
		{
			mFragmentsList.remove(fragment);
			notifyDataSetChanged();
		}
	}
	
	public void removeAll()
	{
		if(mFragmentsList != null)
		{
			mFragmentsList.clear();
			notifyDataSetChanged();
		}
	}
}
