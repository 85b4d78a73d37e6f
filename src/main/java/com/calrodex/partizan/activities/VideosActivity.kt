/*
 * Plays one or more videos in a swipeable pager, then lists related news below them. The URLs come
 * from the NEWS_ITEM extra's video list or from a single VIDEO_URL extra, and the activity leaves
 * at once if neither gives any. The shared videoUrls list drives the pager adapter, the dot
 * indicator, the share button and the related-news query, so it must be filled before
 * setupViewPager runs. Every back action, including the header button, goes through one dispatcher
 * callback that shows an interstitial ad when one is loaded.
 */
package com.calrodex.partizan.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calrodex.partizan.BaseActivity
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.Data
import com.calrodex.partizan.models.News
import com.calrodex.partizan.services.AppNetworkService
import com.calrodex.partizan.services.NewsAdapter
import com.calrodex.partizan.services.ServiceGenerator
import com.calrodex.partizan.services.VideosFragmentPagerAdapter
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class VideosActivity : BaseActivity(), NewsAdapter.OnNewsClickListener {
	companion object {
		val TAG: String = VideosActivity::class.java.simpleName

		/**
		 * Goes through the dispatcher so that the callback registered in initViews decides between
		 * showing an ad and finishing.
		 */
		private fun onBackButtonClicked(activity: VideosActivity, view: View) {
			activity.onBackPressedDispatcher.onBackPressed()
		}

		private fun shareVideo(activity: VideosActivity, view: View) {
			// Takes the URL of the page on screen and turns an embed-style link into a watch link,
			// e.g. ".../embed/abc" becomes ".../watch?v=abc". Other URLs pass through unchanged.
			val videoUrl: String = activity.videoUrls[activity.mViewPager.currentItem]
				.replace("/embed/", "/watch?v=")
			Intent(Intent.ACTION_SEND).apply {
				type = "text/plain"
				this.putExtra(Intent.EXTRA_SUBJECT, videoUrl)
				this.putExtra(
					Intent.EXTRA_TEXT,
					"$videoUrl\n\n" + activity.getString(
						R.string.message_share,
						"Crno-beli Info",
						"https://play.google.com/store/apps/details?id=com.calrodex.partizan"
					)
				)
			}.also {
				activity.startActivity(
					Intent.createChooser(
						it,
						activity.getString(R.string.label_share_video)
					)
				)
				activity.mApp.logEvent(TAG, activity.getString(R.string.event_share))
			}
		}
	}

	lateinit var mViewPager: ViewPager
	lateinit var mDotsLayout: LinearLayout
	lateinit var mRecyclerView: RecyclerView
	lateinit var mNewsBackBtn: AppCompatImageButton
	lateinit var mNewsHeaderTxt: AppCompatTextView
	lateinit var mNewsShareBtn: AppCompatImageButton

	/**
	 * Null when the activity was started with only a VIDEO_URL extra.
	 */
	var news: News? = null
	/**
	 * Filled once in onCreate. Pager indices map one to one onto this list.
	 */
	val videoUrls: ArrayList<String> = arrayListOf()

	override fun onCreate(savedInstanceState: Bundle?) {
		Utils.log(TAG, "onCreate")
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_videos)
		overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)

		mApp.logEvent(TAG)

		initViews()

		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		mNewsHeaderTxt.text = "Crno-beli Info".uppercase(Locale.ROOT)

		mNewsBackBtn.setOnClickListener {
			onBackButtonClicked(
				this,
				it
			)
		}
		mNewsShareBtn.setOnClickListener {
			shareVideo(
				this,
				it
			)
		}

		// Android 13 added the typed getParcelable overload; older versions fall back to the
		// untyped one.
		news =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				intent.extras?.getParcelable(CONST.NEWS_ITEM, News::class.java)
			else intent.extras?.getParcelable(CONST.NEWS_ITEM)
		val videoUrl: String? = intent.extras?.getString(CONST.VIDEO_URL)

		// The news item's videos take priority. The single URL is used only when the item is
		// missing or has no videos.
		if (!news?.videos.isNullOrEmpty()) {
			videoUrls.addAll(news!!.videos)
		} else if (!videoUrl.isNullOrEmpty()) {
			videoUrls.add(videoUrl)
		}

		// With no URLs there is nothing to page. setupViewPager would also fail on videoUrls[0],
		// so the activity leaves through the back callback instead.
		if (videoUrls.isEmpty()) {
			onBackPressedDispatcher.onBackPressed()
			return
		}

		setupViewPager()

		if (mApp.shouldLoadInterstitialAds()) {
			initInterstitialAd(3)
		}
	}

	private fun initViews() {
		mViewPager = findViewById(R.id.view_pager)
		mDotsLayout = findViewById(R.id.dots_layout)
		mRecyclerView = findViewById(R.id.related_news_recycler_view)
		mNewsBackBtn = findViewById(R.id.header_back_btn)
		mNewsHeaderTxt = findViewById(R.id.header_title_txt)
		mNewsShareBtn = findViewById(R.id.header_share_btn)

		// The callback is tied to this activity's lifecycle. With an ad loaded, back shows a
		// progress dialog and the ad instead of closing. Otherwise any open dialog is cancelled
		// and the activity finishes with a slide animation.
		onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
			override fun handleOnBackPressed() {
				if (isInterstitialAdAvailable) {
					showProgressDialog()
					showInterstitialAd()
				} else {
					cancelProgressDialog()
					finish()
					overridePendingTransition(
						R.anim.left_to_right,
						R.anim.right_to_left
					)
				}
			}
		})
	}

	private fun setupViewPager() {
		val adapter = VideosFragmentPagerAdapter(
			videoUrls,
			this@VideosActivity.supportFragmentManager
		)
		mViewPager.adapter = adapter

		adapter.let {
			// Keeps every page alive off screen. For example, with 4 videos all 4 fragments stay
			// created, so swiping back does not rebuild a player.
			mViewPager.offscreenPageLimit = it.count
		}

		mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(
				position: Int,
				positionOffset: Float,
				positionOffsetPixels: Int
			) {
			}

			override fun onPageSelected(position: Int) {
				updateDots(position)
				// Sharing is only offered for YouTube and mp4 videos
				mNewsShareBtn.visibility =
					if (videoUrls[position].contains("youtube")
						|| videoUrls[position].contains("mp4")
					) View.VISIBLE
					else View.GONE
			}

			override fun onPageScrollStateChanged(state: Int) {
			}
		})

		// Selecting the item the pager already shows does not fire onPageSelected. The dots and
		// the share-button check for page 0 are therefore applied here by hand.
		mViewPager.currentItem = 0
		updateDots(0)
		if (!videoUrls[0].contains("youtube") && !videoUrls[0].contains("mp4")) mNewsShareBtn.visibility = View.GONE

		// A single video needs no page indicator.
		if (videoUrls.size == 1) {
			mDotsLayout.visibility = View.GONE
		}

		loadRelatedNews()
	}

	/**
	 * Rebuilds the indicator from scratch on each call, with one bullet per page and only the
	 * bullet at position in the main color. For example, position 1 of 3 gives grey, highlighted,
	 * grey. The margins are raw pixels.
	 */
	fun updateDots(position: Int) {
		mDotsLayout.removeAllViews()
		// Needs the adapter set by setupViewPager, whose page count sizes the array.
		val dots = arrayOfNulls<TextView>(mViewPager.adapter!!.count)
		val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		params.setMargins(5, 0, 5, 0)

		for (i in dots.indices) {
			dots[i] = AppCompatTextView(this)
			dots[i]?.text = "\u2022"
			dots[i]?.textSize = 24f
			dots[i]?.layoutParams = params
			dots[i]?.setTextColor(
				ContextCompat.getColor(
					this,
					if (i == position) R.color.main_color
					else R.color.black_smooth
				)
			)
			mDotsLayout.addView(dots[i])
		}
	}

	/**
	 * Requests page 1 of a light list filtered by the ids that Utils.getVideoIds extracts from
	 * videoUrls, together with fixed tag, category and region values. On success the RecyclerView
	 * gets a new adapter.
	 */
	private fun loadRelatedNews() {
		ServiceGenerator.createService(AppNetworkService::class.java).fetchNews(
			hashMapOf(
				AppNetworkService.TYPE to "list", AppNetworkService.TAG to "partizan",
				AppNetworkService.PAGE to "1", AppNetworkService.LIMIT to "${AppNetworkService.NEWS_RESULTS}", AppNetworkService.DATA_TYPE to "light",
				AppNetworkService.CATEGORIES to "sport,", AppNetworkService.REGION to "rs",
				AppNetworkService.VIDEO to Utils.getVideoIds(videoUrls)
			)
		).enqueue(object : Callback<Data> {
			// Failures are only reported, and the related-news list stays empty.
			override fun onFailure(call: Call<Data>, t: Throwable) {
				FirebaseCrashlytics.getInstance().recordException(t)
				t.printStackTrace()
			}

			override fun onResponse(call: Call<Data>, response: Response<Data>) {
				try {
					val resource: Data? = response.body()
					if (response.isSuccessful) {
						// Passing the list through a HashSet drops duplicate items by News
						// equality, but it also loses the server's ordering.
						val newsList: ArrayList<News> = ArrayList(
							HashSet(resource?.newsList ?: emptyList<News>())
						)

						// Clicks on items are delivered to onClick below.
						val adapter = NewsAdapter(mApp, newsList).apply {
							mCustomList = true
							mOnNewsClickListener = this@VideosActivity
						}

						mRecyclerView.layoutManager = LinearLayoutManager(this@VideosActivity)
						mRecyclerView.adapter = adapter
					} else {
						// A non-successful response becomes an exception that carries the request
						// URL, so it is recorded like a network failure.
						onFailure(
							call, Exception(
								"$TAG.fetchNews() ${call.request().url}}"
							)
						)
					}
				} catch (e: Exception) {
					// Any exception while building the list is reported the same way instead of
					// escaping the callback.
					onFailure(call, e)
				}
			}
		})
	}

	/**
	 * Passes only the item id to NewsActivity and keeps this activity on the back stack.
	 */
	override fun onClick(news: News) {
		val intent = Intent(this, NewsActivity::class.java).apply {
			putExtra(CONST.NEWS_ID, news.id)
		}
		startActivity(intent)
		mApp.logEvent(TAG, NewsActivity.TAG)
	}
}
