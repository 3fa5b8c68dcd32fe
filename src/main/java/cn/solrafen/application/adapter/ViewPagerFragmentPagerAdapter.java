/*
 * Serves a ViewPager's pages from a list of fragments supplied by the caller, with position i
 * giving fragment i. The list is kept by reference, so the page count and the pages are read from
 * it each time they are needed.
 */
package cn.solrafen.application.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器: 每页对应列表中的一个 Fragment
 * (与 StoreUpActivity.MyFragmentPagerAdapter 相同)
 */
public class ViewPagerFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public ViewPagerFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
