package com.calrodex.partizan.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.calrodex.partizan.BaseActivity
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.DeviceInfo
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.Data
import com.calrodex.partizan.models.News
import com.calrodex.partizan.services.AppNetworkService
import com.calrodex.partizan.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tuyenmonkey.mkloader.MKLoader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows one news item, taken from the news already loaded or else from the news API by its id,
 * and marks it read.
 */
class NewsActivity : BaseActivity() {

    lateinit var mScrollView: NestedScrollView
    lateinit var mBackBtn: AppCompatImageButton
    lateinit var mLoader: MKLoader
    lateinit var mScreenMessage: AppCompatTextView
    lateinit var mReloadBtn: AppCompatButton
    lateinit var mBody: LinearLayout
    lateinit var mImage: AppCompatImageView
    lateinit var mTitle: AppCompatTextView
    lateinit var mSourceIcon: AppCompatImageView
    lateinit var mSource: AppCompatTextView
    lateinit var mTime: AppCompatTextView
    lateinit var mArticle: LinearLayout
    lateinit var mWatchVideo: AppCompatTextView

    var news: News? = null
    var newsId: Long? = null
    var scrollToComment = false
    var fontScale = 1f

    private fun initViews() {
        mScrollView = findViewById(R.id.scroll_view)
        mBackBtn = findViewById(R.id.news_back_btn)
        mLoader = findViewById(R.id.loader)
        mScreenMessage = findViewById(R.id.screen_message)
        mReloadBtn = findViewById(R.id.reload_btn)
        mBody = findViewById(R.id.news_layout_body)
        mImage = findViewById(R.id.news_image)
        mTitle = findViewById(R.id.news_title)
        mSourceIcon = findViewById(R.id.news_source_icon)
        mSource = findViewById(R.id.news_source)
        mTime = findViewById(R.id.news_time)
        mArticle = findViewById(R.id.news_article)
        mWatchVideo = findViewById(R.id.videos_layout)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        })
        mBackBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        mReloadBtn.setOnClickListener { fetchNews() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        fontScale = SettingsManager.getFontSize(this)
        initViews()
        // The header texts are scaled as the lists scale theirs.
        if (fontScale != 1f) {
            for (view in listOf(mTitle, mSource, mTime)) view.textSize = Utils.pxToSp(this, view.textSize) * fontScale
        }

        newsId = intent.extras?.get(CONST.NEWS_ID) as? Long
        scrollToComment = intent.getBooleanExtra(CONST.SCROLL_TO_COMMENT, false)

        news = mApp.getNews(newsId)
        if (news != null) showNews(news!!) else fetchNews()
    }

    private fun fetchNews() {
        mBody.visibility = View.GONE
        mScreenMessage.visibility = View.GONE
        mReloadBtn.visibility = View.GONE
        mLoader.visibility = View.VISIBLE

        ServiceGenerator.createService(AppNetworkService::class.java).fetchNews(hashMapOf("id" to "$newsId"))
            .enqueue(object : Callback<Data> {
                override fun onResponse(call: Call<Data>, response: Response<Data>) {
                    val loaded = response.body()?.news
                    if (!canShowUi()) return
                    if (response.isSuccessful && loaded != null) {
                        news = loaded
                        showNews(loaded)
                    } else {
                        onFailure(call, Exception("$TAG.fetchNews() ${call.request().url}"))
                    }
                }

                override fun onFailure(call: Call<Data>, t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                    if (!canShowUi()) return
                    mLoader.visibility = View.GONE
                    mScreenMessage.text = getString(if (DeviceInfo.isNetworkAvailable(this@NewsActivity)) R.string.message_server_error else R.string.message_no_internet)
                    mReloadBtn.text = getString(R.string.label_try_again)
                    mScreenMessage.visibility = View.VISIBLE
                    mReloadBtn.visibility = View.VISIBLE
                }
            })
    }

    fun showNews(news: News) {
        mLoader.visibility = View.GONE
        mBody.visibility = View.VISIBLE
        news.id?.let { SettingsManager.addArchive(this, it) }

        mTitle.text = news.title
        mSource.text = mApp.getDisplaySource(news.source)
        Utils.loadImageUrl(mApp.getSourceIcon(news.source), mSourceIcon, false, null)
        mTime.text = news.date?.let { Utils.formatTime(this, it.time) } ?: ""

        if (news.image.isNotEmpty() && !news.isImagePlaceholder) {
            mImage.visibility = View.VISIBLE
            Utils.loadImageUrl(Utils.prepareImage(news.image, Utils.IMAGE_LARGE), mImage, true, null)
            mImage.setOnClickListener {
                startActivity(Intent(this, GalleryActivity::class.java).putExtra(CONST.NEWS_ITEM, news).putExtra(CONST.MAIN_IMAGE, true))
                mApp.logEvent(TAG, GalleryActivity.TAG)
            }
        } else {
            mImage.visibility = View.GONE
        }

        mArticle.removeAllViews()
        val paragraphs = news.splitArticleParts.ifEmpty { listOf(news.intro) }
        for (paragraph in paragraphs) {
            val text = AppCompatTextView(this)
            text.text = paragraph
            text.textSize = Utils.pxToSp(this, resources.getDimension(R.dimen.default_font_size)) * fontScale
            text.setTextColor(ContextCompat.getColor(this, R.color.black))
            text.setPadding(0, 0, 0, Utils.dpToPx(this, 12))
            mArticle.addView(text)
        }

        if (news.videos.isNotEmpty()) {
            mWatchVideo.visibility = View.VISIBLE
            mWatchVideo.setOnClickListener {
                startActivity(Intent(this, VideosActivity::class.java).putExtra(CONST.NEWS_ITEM, news))
                mApp.logEvent(TAG, VideosActivity.TAG)
            }
        } else {
            mWatchVideo.visibility = View.GONE
        }
    }

    companion object {
        val TAG: String = NewsActivity::class.java.simpleName
    }
}
