/*
 * Feeds a ViewPager with one VideoFragment per video string, passing the fragment its position.
 * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so assigning
 * a new videos list does not rebuild fragments it already holds.
 */
package com.calrodex.partizan.services

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.calrodex.partizan.fragments.VideoFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics

class VideosFragmentPagerAdapter(var videos: List<String>, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    companion object {
        val TAG: String = VideosFragmentPagerAdapter::class.java.simpleName
    }

    /**
     * Exceptions from committing fragment transactions in finishUpdate are recorded to Crashlytics
     * and swallowed.
     */
    override fun finishUpdate(container: ViewGroup) {
        try {
            super.finishUpdate(container)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    override fun getCount(): Int {
        return videos.size
    }

    override fun getItem(position: Int): Fragment {
        return VideoFragment.newInstance(videos[position], position)
    }
}
