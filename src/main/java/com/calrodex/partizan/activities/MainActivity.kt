/*
 * Runs the main screen. A bottom navigation swaps the news pager or the settings fragment into one
 * container, and the trending and commented tabs instead start NewsListActivity with a list type.
 * The first fragment is placed only on a fresh start. Each resume stores the last-active time
 * through SettingsManager.
 */
package com.calrodex.partizan.activities

import android.content.Intent
import android.os.Bundle
import com.calrodex.partizan.BaseActivity
import com.calrodex.partizan.R
import com.calrodex.partizan.fragments.NewsPagerFragment
import com.calrodex.partizan.fragments.SettingsFragment
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The main screen: the news pager, settings, and the trending and my-comments lists from the
 * bottom navigation.
 */
class MainActivity : BaseActivity() {

    lateinit var mBottomNavigation: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mApp.logEvent(TAG)

        mBottomNavigation = findViewById(R.id.bottom_navigation_layout)
        mBottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.news -> showFragment(NewsPagerFragment.newInstance())
                R.id.settings -> showFragment(SettingsFragment.newInstance())
                // The two lists open on their own screen, so the selected tab stays as it was.
                R.id.trending -> openNewsList(CONST.TYPE_TRENDING)
                R.id.comments -> openNewsList(CONST.TYPE_COMMENTED)
            }
            // The listener's return value decides whether the tapped item becomes the highlighted
            // tab. An item id not matched above does nothing and returns false.
            item.itemId == R.id.news || item.itemId == R.id.settings
        }

        // On recreation the fragment manager restores the fragment that was showing. Replacing it
        // here would throw the user back from settings to the news pager.
        if (savedInstanceState == null) {
            showFragment(NewsPagerFragment.newInstance())
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only in onCreate, so coming back from another screen also
        // refreshes the time.
        SettingsManager.setLastActive(this)
    }

    private fun showFragment(fragment: androidx.fragment.app.Fragment) {
        // replace removes whatever sits in fragment_layout. No back-stack entry is added, so Back
        // does not step between tabs. commit runs on a later pass of the main loop, not at once.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_layout, fragment).commit()
    }

    private fun openNewsList(listType: Int) {
        // The list type travels as an Int extra that NewsListActivity reads under
        // CONST.NEWS_LIST_TYPE.
        startActivity(Intent(this, NewsListActivity::class.java).putExtra(CONST.NEWS_LIST_TYPE, listType))
        mApp.logEvent(TAG, NewsListActivity.TAG)
    }

    companion object {
        val TAG: String = MainActivity::class.java.simpleName
    }
}
