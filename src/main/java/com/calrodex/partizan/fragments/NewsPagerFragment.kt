/*
 * Builds a tabbed news screen. onCreateView binds the tab strip, the pager, the website link and
 * the base class's message and reload views. onViewCreated then attaches an
 * AppFragmentPagerAdapter built from mApp.tabOption and swaps each tab's default label for a
 * custom view from createTabView. Whether tabOption is set decides the tab order: when present it
 * adds a bonus tab at position 2 and shifts the later tabs by one. createTabView inflates against
 * mTabLayout, so it must only run after onCreateView has bound that field.
 */
package com.calrodex.partizan.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.calrodex.partizan.BaseFragment
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.DeviceInfo
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.services.AppFragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.jvm.JvmStatic

class NewsPagerFragment : BaseFragment() {

  /**
   * These lateinit views are assigned in onCreateView; reading them earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var mTabLayout: TabLayout
  lateinit var mWebsiteUrlTxt: AppCompatTextView
  lateinit var mViewPager: ViewPager

  /**
   * Inflates with attachToRoot false so the tab strip supplies layout params while the TabLayout
   * attaches the view through customView. An empty title hides the text view; a non-empty one is
   * shown uppercased.
   */
  fun createTabView(context: Context, type: Int): View {
    val inflater = LayoutInflater.from(context)
    val v = inflater.inflate(R.layout.tab_layout, mTabLayout, false)
    val titleImg = v.findViewById<AppCompatImageView>(R.id.tab_icon)
    val titleTxt = v.findViewById<AppCompatTextView>(R.id.tab_title)
    val title = getTabTitle(type)
    if (title.isNotEmpty()) {
      titleTxt.text = title.uppercase()
    } else {
      titleTxt.visibility = View.GONE
    }
    // Type 9 is the configurable tab, whose icon may come from a remote URL
    if (type == CONST.TYPE_BONUS) {
      // The !! relies on callers asking for TYPE_BONUS only when tabOption is non-null, which
      // onViewCreated ensures by checking it first.
      val tabOption = mApp.tabOption!!
      if (tabOption.iconUrl.isNotEmpty()) {
        Utils.loadImageUrl(tabOption.iconUrl, titleImg, false, null)
      } else {
        titleImg.setImageDrawable(ContextCompat.getDrawable(context, getTabIcon(type)))
      }
    } else {
      titleImg.setImageDrawable(ContextCompat.getDrawable(context, getTabIcon(type)))
    }
    return v
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    Utils.log(TAG, "onCreate")
    super.onCreate(savedInstanceState)
    arguments?.let {
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    Utils.log(TAG, "onCreateView")
    val v: View = inflater.inflate(R.layout.fragment_news_pager, container, false)
    mTabLayout = v.findViewById(R.id.tab_layout)
    mWebsiteUrlTxt = v.findViewById(R.id.website_url)
    mViewPager = v.findViewById(R.id.view_pager)
    mScreenMessage = v.findViewById(R.id.screen_message)
    mReloadBtn = v.findViewById(R.id.reload_btn)
    return v
  }

  @SuppressLint("NotifyDataSetChanged")
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    Utils.log(TAG, "onViewCreated")
    super.onViewCreated(view, savedInstanceState)
    // When isLive is false, the views stay bound but the pager gets no adapter and no tabs are
    // built.
    if (!isLive) {
      return
    }

    mViewPager.adapter =
      AppFragmentPagerAdapter(childFragmentManager, mApp.tabOption)
    // Setting the limit to the page count keeps every child page alive, so switching tabs never
    // recreates them.
    mViewPager.offscreenPageLimit = mViewPager.adapter!!.count
    mViewPager.currentItem = 1
    // setupWithViewPager creates one tab per adapter page, so the getTabAt calls below must follow
    // it; the ?. skips any position the adapter does not reach.
    mTabLayout.setupWithViewPager(mViewPager)
    mTabLayout.getTabAt(0)?.customView = createTabView(requireContext(), CONST.TYPE_NOTIFICATIONS)
    mTabLayout.getTabAt(1)?.customView = createTabView(requireContext(), CONST.TYPE_NEWS)
    // With tabOption set there are nine positions, ending with fun at 8; without it, fun lands at
    // 7. These indexes must match the page order the adapter builds from the same tabOption.
    if (mApp.tabOption != null) {
      mTabLayout.getTabAt(2)?.customView = createTabView(requireContext(), CONST.TYPE_BONUS)
      mTabLayout.getTabAt(3)?.customView = createTabView(requireContext(), CONST.TYPE_FOOTBALL)
      mTabLayout.getTabAt(4)?.customView = createTabView(requireContext(), CONST.TYPE_BASKETBALL)
      mTabLayout.getTabAt(5)?.customView = createTabView(requireContext(), CONST.TYPE_OTHER_SPORTS)
      mTabLayout.getTabAt(6)?.customView = createTabView(requireContext(), CONST.TYPE_FANS)
      mTabLayout.getTabAt(7)?.customView = createTabView(requireContext(), CONST.TYPE_BETTING)
      mTabLayout.getTabAt(8)?.customView = createTabView(requireContext(), CONST.TYPE_FUN)
    } else {
      mTabLayout.getTabAt(2)?.customView = createTabView(requireContext(), CONST.TYPE_FOOTBALL)
      mTabLayout.getTabAt(3)?.customView = createTabView(requireContext(), CONST.TYPE_BASKETBALL)
      mTabLayout.getTabAt(4)?.customView = createTabView(requireContext(), CONST.TYPE_OTHER_SPORTS)
      mTabLayout.getTabAt(5)?.customView = createTabView(requireContext(), CONST.TYPE_FANS)
      mTabLayout.getTabAt(6)?.customView = createTabView(requireContext(), CONST.TYPE_BETTING)
      mTabLayout.getTabAt(7)?.customView = createTabView(requireContext(), CONST.TYPE_FUN)
    }
    val website: String = SettingsManager.getWebsite(requireContext(), true)
    if (website.startsWith("http")) {
      mWebsiteUrlTxt.text = website
      mWebsiteUrlTxt.visibility = View.VISIBLE
      mWebsiteUrlTxt.setOnClickListener {
        try {
          // When offline, a tap does nothing and shows no message.
          if (DeviceInfo.isNetworkAvailable(requireContext())) {
            startActivity(
              Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(website))
            )
            mApp.logEvent(TAG, getString(R.string.event_web))
          }
        } catch (e: Throwable) {
          Toast.makeText(requireContext(), R.string.message_error_no_browser, Toast.LENGTH_LONG)
            .show()
          FirebaseCrashlytics.getInstance().recordException(e)
          e.printStackTrace()
        }
      }
    }
  }

  companion object {
    @JvmStatic
    fun newInstance(): NewsPagerFragment {
      return NewsPagerFragment().apply {
        arguments = Bundle().apply {
        }
      }
    }

    /**
     * TAG is used in log lines and as the source passed to mApp.logEvent.
     */
    val TAG: String = NewsPagerFragment::class.java.simpleName
  }
}
