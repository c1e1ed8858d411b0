/*
 * Supplies four onboarding pages to a ViewPager, each a new HomePageFragment told its index
 * through the "page_number" argument. Pages the base FragmentStatePagerAdapter creates or restores
 * are recorded by position and dropped again when destroyed.
 */
package via.rider.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import via.rider.fragments.HomePageFragment;

public class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps position to live page and is filled in instantiateItem rather than getItem, because the
     * base class may return a restored fragment without calling getItem.
     */
    SparseArray<HomePageFragment> fragments = new SparseArray<>();

    public OnboardingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        HomePageFragment fragment = new HomePageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("page_number", index);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final HomePageFragment fragment = (HomePageFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // A fixed count, so the page_number values run from 0 to 3.
        return 4;
    }
}
