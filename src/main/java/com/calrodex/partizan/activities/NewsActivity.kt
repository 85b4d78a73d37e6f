/*
 * Shows one news item and its comments. onCreate reads the id from the intent and takes the item
 * from the app's loaded news, or else fetches it. showNews then fills the header, image,
 * paragraphs, video link and comments section, and stores the id as read. Loading, posting,
 * rating, flagging and deleting comments all go through Retrofit callbacks on one service, and
 * each callback checks canShowUi() before it touches views. The comments list is a single
 * ArrayList shared with the adapter: each load clears and refills it, and a delete removes from it
 * in place.
 */
package com.calrodex.partizan.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calrodex.partizan.BaseActivity
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.DeviceInfo
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.Comment
import com.calrodex.partizan.models.Data
import com.calrodex.partizan.models.News
import com.calrodex.partizan.services.AppNetworkService
import com.calrodex.partizan.services.CommentsAdapter
import com.calrodex.partizan.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tuyenmonkey.mkloader.MKLoader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows one news item, taken from the news already loaded or else from the news API by its id,
 * and marks it read; its comments are listed, rated and written here.
 */
class NewsActivity : BaseActivity(), CommentsAdapter.OnCommentClickListener, CommentsAdapter.OnCommentRateListener {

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
    lateinit var mCommentsLayout: LinearLayout
    lateinit var mCommentsRecyclerView: RecyclerView
    lateinit var mCommentUsername: AppCompatEditText
    lateinit var mCommentMessage: AppCompatEditText
    lateinit var mCommentSendBtn: AppCompatTextView
    lateinit var mCommentSuccess: AppCompatTextView
    /**
     * This is built anew on each successful comment load and stays null until one succeeds, which
     * is why it is always reached with ?.
     */
    var commentsAdapter: CommentsAdapter? = null
    /**
     * The same list object goes to every adapter, so the removals and notifyItemRemoved in
     * onCommentDelete keep positions in step with what is shown.
     */
    val comments = ArrayList<Comment>()

    private val service = ServiceGenerator.createService(AppNetworkService::class.java)
    var news: News? = null
    /**
     * This is read in onCreate. An extra that is missing or is not a Long leaves it null.
     */
    var newsId: Long? = null
    var scrollToComment = false
    /**
     * This is a multiplier on sp sizes, read from settings in onCreate before any text is sized.
     */
    var fontScale = Utils.FONT_SIZE_DEFAULT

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
        mCommentsLayout = findViewById(R.id.news_comments_layout)
        mCommentsRecyclerView = findViewById(R.id.news_all_comments_recycler_view)
        mCommentUsername = findViewById(R.id.news_add_comment_username)
        mCommentMessage = findViewById(R.id.news_add_comment_message)
        mCommentSendBtn = findViewById(R.id.news_add_comment_send_btn)
        mCommentSuccess = findViewById(R.id.news_add_comment_success_txt)

        // The system Back and the on-screen back button both go through this callback, so both
        // finish the screen with the same slide animation.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        })
        mBackBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // A retry repeats the same request with the same newsId.
        mReloadBtn.setOnClickListener { fetchNews() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        fontScale = SettingsManager.getFontSize(this)
        // initViews must come before the scaling loop, because it assigns the lateinit views.
        // Reading one of them earlier would throw.
        initViews()
        // The header texts are scaled as the lists scale theirs.
        if (fontScale != Utils.FONT_SIZE_DEFAULT) {
            // The textSize getter returns pixels but the setter takes sp. Converting to sp first
            // keeps density from being applied twice. For example, 20 px at density 2 is 10 sp,
            // and with a scale of 1.2 that becomes 12 sp.
            for (view in listOf(mTitle, mSource, mTime)) view.textSize = Utils.pxToSp(this, view.textSize) * fontScale
        }

        // as? gives null when the extra is not a Long, for example when it was put as an Int.
        newsId = intent.extras?.get(CONST.NEWS_ID) as? Long
        scrollToComment = intent.getBooleanExtra(CONST.SCROLL_TO_COMMENT, false)

        // A news item already in memory is shown at once, with no network request.
        news = mApp.getNews(newsId)
        if (news != null) showNews(news!!) else fetchNews()
    }

    private fun fetchNews() {
        // Every fetch, the first or a retry, starts from the same state: only the loader is
        // visible.
        mBody.visibility = View.GONE
        mScreenMessage.visibility = View.GONE
        mReloadBtn.visibility = View.GONE
        mLoader.visibility = View.VISIBLE

        service.fetchNews(hashMapOf(AppNetworkService.ID to "$newsId"))
            .enqueue(object : Callback<Data> {
                override fun onResponse(call: Call<Data>, response: Response<Data>) {
                    val loaded = response.body()?.news
                    // The response can arrive after the activity has finished. Returning here
                    // leaves its views alone.
                    if (!canShowUi()) return
                    if (response.isSuccessful && loaded != null) {
                        news = loaded
                        showNews(loaded)
                    } else {
                        // An error status or an empty body goes through the same failure path as a
                        // network error. The exception names the request URL, and the screen gets
                        // the retry state.
                        onFailure(call, Exception("$TAG.fetchNews() ${call.request().url}"))
                    }
                }

                override fun onFailure(call: Call<Data>, t: Throwable) {
                    // The failure is recorded before the UI check, so it is logged even when the
                    // screen is already gone.
                    FirebaseCrashlytics.getInstance().recordException(t)
                    if (!canShowUi()) return
                    mLoader.visibility = View.GONE
                    // The message tells apart having no connection from a failed server response.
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
        // Each shown item is stored as read, whether it came from memory or was fetched. This is
        // skipped when the item has no id.
        news.id?.let { SettingsManager.addArchive(this, it) }

        mTitle.text = news.title
        mSource.text = mApp.getDisplaySource(news.source)
        Utils.loadImageUrl(mApp.getSourceIcon(news.source), mSourceIcon, false, null)
        // A news item without a date shows empty time text.
        mTime.text = news.date?.let { Utils.formatTime(this, it.time) } ?: ""

        // An image is shown only when its URL is non-empty and it is not a placeholder. Tapping it
        // opens the gallery on the main image.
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

        // Clearing first keeps a second call, such as after a reload, from appending the
        // paragraphs twice.
        mArticle.removeAllViews()
        // When splitting yields no parts, the intro is shown as the single paragraph.
        val paragraphs = news.splitArticleParts.ifEmpty { listOf(news.intro) }
        for (paragraph in paragraphs) {
            val text = AppCompatTextView(this)
            text.text = paragraph
            // Paragraphs use the same px-to-sp conversion and fontScale as the header, starting
            // from the default_font_size dimension.
            text.textSize = Utils.pxToSp(this, resources.getDimension(R.dimen.default_font_size)) * fontScale
            text.setTextColor(ContextCompat.getColor(this, R.color.black))
            // A 12 dp bottom padding separates the paragraphs.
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

        if (mApp.shouldLoadComments()) {
            mCommentsLayout.visibility = View.VISIBLE
            mCommentUsername.setText(SettingsManager.getCommentsUsername(this))
            // The send listener captures this news item, so the comment is posted to the item now
            // on screen.
            mCommentSendBtn.setOnClickListener { sendComment(news) }
            loadComments(news)
            // post defers the scroll until after layout. Before layout, mCommentsLayout.top is
            // still 0.
            if (scrollToComment) mScrollView.post { mScrollView.scrollTo(0, mCommentsLayout.top) }
        } else {
            mCommentsLayout.visibility = View.GONE
        }
    }

    private fun loadComments(news: News) {
        // Only the first page is requested, holding up to COMMENTS_RESULTS comments.
        val params = hashMapOf(AppNetworkService.ID to "${news.id}", AppNetworkService.PAGE to "1", AppNetworkService.LIMIT to "${AppNetworkService.COMMENTS_RESULTS}")
        service.fetchComments(params).enqueue(object : Callback<ArrayList<Comment>> {
            override fun onResponse(call: Call<ArrayList<Comment>>, response: Response<ArrayList<Comment>>) {
                val loaded = response.body()
                // A failed or empty response keeps the current list and adapter.
                if (!canShowUi() || !response.isSuccessful || loaded == null) return
                comments.clear()
                comments.addAll(loaded)
                // Both listeners are set before the adapter is attached, so clicks on the first
                // rows already reach this activity.
                commentsAdapter = CommentsAdapter(mApp, comments).apply {
                    mOnCommentClickListener = this@NewsActivity
                    mOnCommentRateListener = this@NewsActivity
                }
                mCommentsRecyclerView.layoutManager = LinearLayoutManager(this@NewsActivity)
                mCommentsRecyclerView.adapter = commentsAdapter
            }

            override fun onFailure(call: Call<ArrayList<Comment>>, t: Throwable) {
                // A failed comment load is only recorded. The section stays as it was, with no
                // message.
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }

    private fun sendComment(news: News) {
        val name = mCommentUsername.text.toString().trim()
        val message = mCommentMessage.text.toString().trim()
        // Both values are trimmed first. An empty name, or a message under 3 characters such as
        // "ok" (2), shows a toast and sends nothing.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.message_warning_comments_name, Toast.LENGTH_SHORT).show()
            return
        }
        if (message.length < 3) {
            Toast.makeText(this, R.string.message_warning_comments_text, Toast.LENGTH_SHORT).show()
            return
        }
        // The name is saved before the request, so it is kept even if posting fails.
        SettingsManager.setCommentsUsername(this, name)
        val comment = Comment(news.id!!, name, message).apply {
            userId = Utils.getUserId(this@NewsActivity)
            topic = news.title
        }
        // The button stays disabled while the post is in flight, which blocks a second tap. Both
        // callbacks enable it again, unless the screen is gone.
        mCommentSendBtn.isEnabled = false
        service.postComment(comment).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A non-success status is handed to onFailure, so it is recorded and shown like a
                // network error.
                if (!response.isSuccessful) return onFailure(call, Exception("$TAG.postComment() ${call.request().url}"))
                if (!canShowUi()) return
                mCommentSendBtn.isEnabled = true
                mCommentMessage.setText("")
                mCommentSuccess.visibility = View.VISIBLE
                // On success the news id is stored among my comments, and the list is reloaded so
                // the new comment appears.
                SettingsManager.addComment(this@NewsActivity, news.id!!)
                mApp.logEvent(TAG, getString(R.string.label_send_comment))
                loadComments(news)
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
                if (!canShowUi()) return
                mCommentSendBtn.isEnabled = true
                Toast.makeText(this@NewsActivity, R.string.message_error_sending_comment, Toast.LENGTH_LONG).show()
            }
        })
    }

    /** Sends a comment action; failures are only recorded, as the adapter already shows the change. */
    private fun send(call: Call<String>, onSuccess: () -> Unit = {}) {
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful && canShowUi()) onSuccess()
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }

    /** Keeps a rating in the liked or disliked set, out of the other, so it is sent once. */
    private fun rate(comment: Comment, action: String) {
        val id = comment.id.toString()
        // The stored sets are copied before they are changed.
        val liked = HashSet(SettingsManager.getLikedComments(this))
        val disliked = HashSet(SettingsManager.getDislikedComments(this))
        // A like puts the id in liked and takes it out of disliked, and any other action does the
        // reverse. For example, disliked {"3"} followed by a like on 3 gives liked {"3"} and
        // disliked {}.
        if (action == AppNetworkService.COMMENT_LIKE) { liked.add(id); disliked.remove(id) } else { disliked.add(id); liked.remove(id) }
        SettingsManager.setLikedComments(this, liked)
        SettingsManager.setDislikedComments(this, disliked)
        // The adapter finishes its own counting for this click before it takes the new sets.
        mCommentsRecyclerView.post {
            commentsAdapter?.mLikedComments = liked
            commentsAdapter?.mDislikedComments = disliked
        }
        // The update request goes out on every call. Its outcome only matters when it fails, and
        // then it is recorded.
        send(service.updateComment(action, comment))
    }

    override fun onCommentLikeClick(comment: Comment) = rate(comment, AppNetworkService.COMMENT_LIKE)

    override fun onCommentDislikeClick(comment: Comment) = rate(comment, AppNetworkService.COMMENT_DISLIKE)

    override fun onCommentFlagClick(comment: Comment) {
        // The report toast shows only after a successful response.
        send(service.updateComment(AppNetworkService.COMMENT_FLAG, comment)) {
            Toast.makeText(this, R.string.message_report_sent, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCommentDelete(comment: Comment) {
        send(service.deleteComment(comment)) {
            // The comment is looked up again after the response. When indexOf finds no match, for
            // example after a reload refilled the list, nothing is removed.
            val position = comments.indexOf(comment)
            if (position >= 0) {
                comments.removeAt(position)
                commentsAdapter?.notifyItemRemoved(position)
            }
        }
    }

    override fun onCommentTitleClick(newsId: Long) {
        // This opens another NewsActivity on top of this one, which either loads that id from
        // memory or fetches it.
        startActivity(Intent(this, NewsActivity::class.java).putExtra(CONST.NEWS_ID, newsId))
    }

    override fun onCommentReplyClick(comment: Comment?) {
        if (comment == null) return
        // The message field is replaced with "@" plus the username and a space, which drops any
        // text already typed.
        mCommentMessage.setText("@${comment.username} ")
        mCommentMessage.requestFocus()
    }

    companion object {
        val TAG: String = NewsActivity::class.java.simpleName
    }
}
