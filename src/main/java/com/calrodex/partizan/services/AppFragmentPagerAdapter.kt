/*
 * Supplies the fragments for a tabbed pager, mapping each position to a NewsFragment built for a
 * fixed content type. When tabOption is set, an extra tab built from that option is inserted at
 * position 2, and every later type moves up one place. getCount and getItem must agree on this
 * shift. finishUpdate wraps the base call so that any exception there is recorded to Crashlytics
 * and printed instead of being thrown.
 */
package com.calrodex.partizan.services

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.calrodex.partizan.fragments.NewsFragment
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.models.pojo.TabOption
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * tabOption is read on every getCount and getItem call, so changing it changes the tab layout the
 * next time the pager queries the adapter.
 */
class AppFragmentPagerAdapter(fm: FragmentManager, var tabOption: TabOption? = null) : FragmentPagerAdapter(fm) {

    override fun finishUpdate(container: ViewGroup) {
        try {
            super.finishUpdate(container)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    // An extra tab is shown when a tab option is set
    override fun getCount() = if (tabOption != null) 9 else 8

    override fun getItem(position: Int): Fragment {
        // apply binds this to the non-null TabOption, and return inside it leaves getItem, so the
        // block below runs only when tabOption is null; for example, football sits at position 3
        // with an option and at position 2 without one.
        tabOption?.apply {
            return when (position) {
                0 -> NewsFragment.newInstance(CONST.TYPE_NOTIFICATIONS)
                1 -> NewsFragment.newInstance(CONST.TYPE_NEWS)
                2 -> NewsFragment.newInstance(this)
                3 -> NewsFragment.newInstance(CONST.TYPE_FOOTBALL)
                4 -> NewsFragment.newInstance(CONST.TYPE_BASKETBALL)
                5 -> NewsFragment.newInstance(CONST.TYPE_OTHER_SPORTS)
                6 -> NewsFragment.newInstance(CONST.TYPE_FANS)
                7 -> NewsFragment.newInstance(CONST.TYPE_BETTING)
                8 -> NewsFragment.newInstance(CONST.TYPE_FUN)
                else -> Fragment()
            }
        }
        // Any position outside 0..7 falls through to an empty Fragment.
        return when (position) {
            0 -> NewsFragment.newInstance(CONST.TYPE_NOTIFICATIONS)
            1 -> NewsFragment.newInstance(CONST.TYPE_NEWS)
            2 -> NewsFragment.newInstance(CONST.TYPE_FOOTBALL)
            3 -> NewsFragment.newInstance(CONST.TYPE_BASKETBALL)
            4 -> NewsFragment.newInstance(CONST.TYPE_OTHER_SPORTS)
            5 -> NewsFragment.newInstance(CONST.TYPE_FANS)
            6 -> NewsFragment.newInstance(CONST.TYPE_BETTING)
            7 -> NewsFragment.newInstance(CONST.TYPE_FUN)
            else -> Fragment()
        }
    }

    companion object {
        val TAG: String = AppFragmentPagerAdapter::class.java.simpleName
    }
}
