/*
 * Sets up the main screen as a two-page ViewPager fed by an anonymous FragmentPagerAdapter, whose
 * tab labels TabLayout takes from the same titles array, plus a one-item options menu that opens
 * SearchActivity.
 */
package com.evsaro;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import fragment.GridFragment;
import fragment.LatestFragment;

/**
 * The main screen: "Top" templates and "Latest" filters in tabs, and a search button. The
 * fragments start their own activities for result, so results reach them through this activity.
 */
public class LauncherSCreen extends AppCompatActivity {

    /**
     * The order here fixes each page's position: the length is the page count and entry 0 labels
     * the GridFragment page, so adding a tab means changing both this array and getItem.
     */
    static final String[] tabTitles = {"Top", "Latest"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The pager asks for a page only when its FragmentManager holds none for that
                // position, so each call here builds a new fragment.
                return position == 0 ? new GridFragment() : new LatestFragment();
            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search is the only item added, which is why the selection handler starts SearchActivity
        // without checking which item was chosen.
        menu.add("Search").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(getApplicationContext(), SearchActivity.class));
        return true;
    }
}
