/*
 * Shows a news item's images in a swipeable pager. The News parcelable and a MAIN_IMAGE flag are
 * read from the intent extras. The item's main image is moved to the front or the end of its image
 * list, and that same list is passed to SimpleGalleryAdapter. A "position of total" label follows
 * the selected page, and the share button sends the current page's image string as text.
 */
package com.calrodex.partizan.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.calrodex.partizan.BaseActivity
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.News
import com.calrodex.partizan.services.SimpleGalleryAdapter

class GalleryActivity : BaseActivity() {
    companion object { val TAG = GalleryActivity::class.java.simpleName }
    var news: News? = null
    var mainImage: Boolean = false
    lateinit var mViewPager: ViewPager
    lateinit var mPagination: AppCompatTextView

    lateinit var mNewsBackBtn: AppCompatImageButton
    lateinit var mNewsHeaderTxt: AppCompatTextView
    lateinit var mNewsShareBtn: AppCompatImageButton

    /**
     * Must run after setContentView, since it assigns the lateinit views that onCreate uses.
     */
    private fun initViews() {
        mViewPager = findViewById(R.id.view_pager)
        mPagination = findViewById(R.id.pagination)
        mNewsBackBtn = findViewById(R.id.header_back_btn)
        mNewsHeaderTxt = findViewById(R.id.header_title_txt)
        mNewsShareBtn = findViewById(R.id.header_share_btn)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        initViews()

        mNewsHeaderTxt.text = "Crno-beli Info".uppercase()
        mNewsBackBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        mNewsShareBtn.setOnClickListener {
            // The pager index maps straight into news.images because the adapter was given this
            // same list.
            val images = news!!.images
            val pagerIndex = mViewPager.currentItem
            val shareImage = images[pagerIndex]

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, shareImage)
            intent.putExtra(Intent.EXTRA_TEXT, "$shareImage\n\n${getString(R.string.message_share,
                "Crno-beli Info",
                "https://play.google.com/store/apps/details?id=com.calrodex.partizan"
            )}")

            startActivity(Intent.createChooser(intent, getString(R.string.label_share_photo)))
            mApp.logEvent(TAG, getString(R.string.event_share))
        }

        // API 33 and later use the type-checked getParcelable overload; older versions fall back
        // to the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            news = intent.extras?.getParcelable(CONST.NEWS_ITEM, News::class.java)
        } else {
            news = intent.extras?.getParcelable(CONST.NEWS_ITEM)
        }

        // Missing extras default to false, which places the main image last.
        mainImage = intent.extras?.getBoolean(CONST.MAIN_IMAGE, false) ?: false

        if (news != null) {
            val images = news!!.images
            // Removing the first occurrence and then re-adding leaves exactly one copy: with [a,
            // m, b] and main image m, the list becomes [m, a, b] when mainImage is true, or [a, b,
            // m] otherwise. If m was absent, the list grows by one. The list is changed in place.
            images.remove(news!!.image)
            if (mainImage) images.add(0, news!!.image) else images.add(news!!.image)

            val adapter = SimpleGalleryAdapter(mApp, news!!.images)
            mViewPager.adapter = adapter

            // Keeps up to five pages on each side of the current one in memory, so nearby swipes
            // do not recreate them.
            mViewPager.offscreenPageLimit = 5
            mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageSelected(position: Int) {
                    // position is zero-based, so the third of seven pages shows "3" and "7".
                    mPagination.text = getString(R.string.label_pagination, (position + 1).toString(), news!!.images.size.toString())
                }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            })

            // The label is set once here because onPageSelected is not called for the first page;
            // a single image hides it.
            if (news!!.images.size > 1) {
                mPagination.text = getString(R.string.label_pagination, "1", news!!.images.size.toString())
                mPagination.visibility = View.VISIBLE
            } else {
                mPagination.visibility = View.GONE
            }
        }

        // An interstitial ad is set up only when the application says ads should load.
        if (mApp.shouldLoadInterstitialAds()) { initInterstitialAd(1) }
    }
}
