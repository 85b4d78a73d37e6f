/*
 * Feeds a RecyclerView with a mixed list of news articles, bonus video rows and ad slots, choosing
 * a layout per row from flags on each item and from adapter-wide switches. onBindViewHolder sends
 * each row to ad, video or news-card binding, and first calls checkLoadMore so a listener can
 * append items near the end. Ad slots share three maps keyed by list position: loaded ads,
 * positions with a request in flight, and the time of the last failure. The bind path and the
 * preload path both read and write these maps, so a slot has one request at a time and waits after
 * a failure. initPlaceholders inserts the ad and video items into the list and must run before the
 * rows are shown; clearAds empties all ad state.
 */
package com.calrodex.partizan.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.calrodex.partizan.App
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.News
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * newsList is held by reference and changed in place by initPlaceholders, so the caller's list
 * grows with the inserted ad and video items.
 */
class NewsAdapter(
    private val mApp: App,
    private var newsList: ArrayList<News>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val TAG: String = NewsAdapter::class.java.simpleName
    }

    var mOnLoadMoreListener: OnLoadMoreListener? = null
    var mOnNewsClickListener: OnNewsClickListener? = null
    /**
     * While true, checkLoadMore may call the load-more listener; once false, no further loads are
     * requested.
     */
    var mMoreNewsAvailable = true
    /**
     * Forces article images to show in bindImage whatever the title length or font size.
     */
    var mLargeScreen = false
    /**
     * In a custom list no row gets the headline view type, so every plain article uses the regular
     * layout.
     */
    var mCustomList = false
    /**
     * Gives every plain article view type 4 and hides the source row, photo and video icons and
     * comment count.
     */
    var mVideosList = false
    /**
     * Read only by initPlaceholders; setting it after that call adds no ad rows.
     */
    var mShowAds = false
    /**
     * Read only by initPlaceholders, like the ad switch above.
     */
    var mShowVideos = false

    /**
     * Inflates rows from the application context rather than from the parent's context.
     */
    private val inflater = mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Compared against the Utils font constants; any value other than the default rescales text
     * once per new holder in applyFontSize.
     */
    var fontSize = SettingsManager.getFontSize(mApp)
    /**
     * Text of read article ids; a card shows its read marker when this text contains the article
     * id.
     */
    private var archiveString: String

    /**
     * Positions whose ad request is still running; checked before each request so a slot never has
     * two at once.
     */
    private val pendingBannerPositions = HashSet<Int>()
    private val pendingNativePositions = HashSet<Int>()

    /**
     * Loaded ads, kept past recycling so a row bound again reuses its ad instead of loading a new
     * one.
     */
    private val bannerAds = HashMap<Int, AdView>()
    private val nativeAds = HashMap<Int, NativeAd>()

    /**
     * Time in milliseconds of the last failed load per position, read by the retry checks.
     */
    private val bannerFailedAt = HashMap<Int, Long>()
    private val nativeFailedAt = HashMap<Int, Long>()

    init {
        archiveString = SettingsManager.getMyArchiveString(mApp)
    }

    override fun getItemCount(): Int = newsList.size

    /**
     * Order matters: an ad wins over a video, a video over the videos-list switch, and that over
     * the headline rule. Position 0 with a plain article gives 3 because 0 % 4 == 0, or 0 in a
     * custom list.
     */
    override fun getItemViewType(position: Int): Int {
        val news = newsList[position]
        return when {
            news.isAd -> 1
            news.isVideo -> 2
            mVideosList -> 4
            isHeadlinePosition(position) && !mCustomList -> 3
            else -> 0
        }
    }

    // Requests more news once the list is bound close to its end
    fun checkLoadMore(position: Int) {
        // With 25 rows the load fires when row 15 is bound; with 6 rows, when the last row (5) is
        // bound. Only the exact row triggers it, so scrolling past it without a bind requests
        // nothing.
        val threshold = if (itemCount < 10) itemCount - 1 else itemCount - 10

        if (mMoreNewsAvailable && position == threshold) {
            mOnLoadMoreListener?.onLoadMore()
        }
    }

    /**
     * Undoes collapseCard: shows the card and its layout again and gives the card back a
     * wrap-content height.
     */
    fun showCard(holder: NewsHolder) {
        holder.mCardView.visibility = View.VISIBLE
        holder.mLayout.visibility = View.VISIBLE

        val lp = holder.mCardView.layoutParams
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        holder.mCardView.layoutParams = lp
    }

    /**
     * Each banner is taken out of the card that holds it before it is destroyed. Failure times are
     * cleared too, so every slot may be requested again at once.
     */
    fun clearAds() {
        for (ad in bannerAds.values) {
            (ad.parent as? ViewGroup)?.removeView(ad)
            ad.destroy()
        }

        bannerAds.clear()
        pendingBannerPositions.clear()
        bannerFailedAt.clear()

        for (ad in nativeAds.values) {
            ad.destroy()
        }

        nativeAds.clear()
        pendingNativePositions.clear()
        nativeFailedAt.clear()
    }

    /**
     * Reads the current size in pixels, turns it into sp and multiplies by fontSize, then sets it
     * back in sp. If fontSize were 1.2, a 16sp title would become 19.2sp. It is called only from
     * onCreateViewHolder; running it twice on one holder would scale twice.
     */
    fun applyFontSize(holder: RecyclerView.ViewHolder) {
        if (fontSize == Utils.FONT_SIZE_DEFAULT) return

        when (holder) {
            is NewsHolder -> {
                val source = holder.mSource

                source.textSize = Utils.pxToSp(mApp, source.textSize) * fontSize

                val title = holder.mTitle

                title.textSize = Utils.pxToSp(mApp, title.textSize) * fontSize

                val time = holder.mTime

                time.textSize = Utils.pxToSp(mApp, time.textSize) * fontSize

                val comments = holder.mComments

                comments.textSize = Utils.pxToSp(mApp, comments.textSize) * fontSize
            }
            is VideoHolder -> {
                val title = holder.mTitle

                title.textSize = Utils.pxToSp(mApp, title.textSize) * fontSize
            }
        }
    }

    /**
     * The app-wide setting picks the native or banner path again at each bind.
     */
    fun bindAdHolder(holder: NewsHolder, position: Int) {
        if (mApp.shouldLoadNativeAds()) {
            bindNativeAdHolder(holder, position)
        } else {
            bindBannerAd(holder, position)
        }
    }

    /**
     * Hidden in a videos list, when comments are switched off, or when the count is zero or less.
     */
    fun bindComments(holder: NewsHolder, news: News) {
        if (!mVideosList && mApp.shouldLoadComments() && news.scCount > 0) {
            holder.mComments.text = mApp.getString(R.string.label_comments_count, "${news.scCount}")
            holder.mComments.visibility = View.VISIBLE
        } else {
            holder.mComments.visibility = View.GONE
        }
    }

    /**
     * The video icon needs both a source-content article and a video count above zero; news.id
     * must not be null here.
     */
    fun bindIcons(holder: NewsHolder, news: News) {
        if (mVideosList) {
            holder.mPhotoIcon.visibility = View.GONE
            holder.mVideoIcon.visibility = View.GONE
        } else {
            holder.mPhotoIcon.visibility = if (news.iCount > 0 || news.hasSnippets) View.VISIBLE else View.GONE
            holder.mVideoIcon.visibility = if (mApp.isSourceContent(news.id!!) && news.vCount > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Any row's read marker may have changed, so every row is rebound.
     */
    fun refreshReadArchive() {
        archiveString = SettingsManager.getMyArchiveString(mApp)
        notifyDataSetChanged()
    }

    /**
     * Requires news.date to be non-null. Source, icons, comments and image are bound in their own
     * methods, each of which sets visibility in both of its cases.
     */
    fun bindNewsCard(holder: NewsHolder, news: News, position: Int) {
        holder.mTitle.text = news.title

        holder.mTime.text = Utils.formatTime(mApp, news.date!!.time)

        bindSource(holder, news)
        bindIcons(holder, news)
        bindComments(holder, news)
        bindImage(holder, news, position)

        holder.mAlreadyRead.visibility = if (archiveString.contains("${news.id}")) View.VISIBLE else View.GONE

        // The listener captures this item; onViewRecycled removes it so a reused holder never
        // reports the old article.
        holder.mCardView.setOnClickListener {
            mOnNewsClickListener?.onClick(news)
        }
    }

    /**
     * The image is made visible first because a previous bind of this holder may have hidden it.
     */
    fun bindVideo(holder: VideoHolder, news: News) {
        holder.mTitle.text = news.title

        holder.mImage.visibility = View.VISIBLE

        if (news.image.isNotEmpty() && !news.isImagePlaceholder) {
            Utils.loadImageUrl(Utils.prepareImage(news.image, Utils.IMAGE_MEDIUM), holder.mImage, false, object : Callback {
                override fun onSuccess() {

                }

                override fun onError(e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            })
        } else {
            holder.mImage.visibility = View.GONE
            // With no image the title may use as many lines as it needs.
            holder.mTitle.maxLines = Int.MAX_VALUE
        }

        holder.mCardView.setOnClickListener {
            mOnNewsClickListener?.onClick(news)
        }
    }

    /**
     * Returns a holder to the state the bind methods expect: hidden extras, shown image card and
     * source row, and no images or click listener left over. Ad rows are NewsHolders too, so a
     * card hidden by an ad is shown again here.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is NewsHolder) {
            holder.mCardView.setOnClickListener(null)
            holder.mImage.setImageDrawable(null)
            holder.mSourceIcon.setImageDrawable(null)

            holder.mImageCardView.visibility = View.VISIBLE
            holder.mSourceLayout.visibility = View.VISIBLE
            holder.mComments.visibility = View.GONE
            holder.mAlreadyRead.visibility = View.GONE
            holder.mPhotoIcon.visibility = View.GONE
            holder.mVideoIcon.visibility = View.GONE

            holder.mLayout.visibility = View.VISIBLE
            holder.mCardView.visibility = View.VISIBLE
        } else if (holder is VideoHolder) {
            holder.mCardView.setOnClickListener(null)
            holder.mImage.setImageDrawable(null)
            holder.mImage.visibility = View.VISIBLE
        }
    }

    // Ad unit id for the given ad slot, by the slot's index among the configured ad positions
    fun getAdUnitId(position: Int): String {
        // indexOf gives -1 for a position that is not an ad slot, which coerceIn turns into 0.
        // With slots [4, 12, 20, 28, 36], position 36 has index 4, clamped to 3, the fourth ad
        // unit.
        val list = mApp.adPositions
        val pos = list.indexOf(position).coerceIn(0, 3)

        return mApp.getString(when (mApp.shouldLoadNativeAds()) {
            true -> {
                when (pos) {
                    0 -> R.string.native_news_list_1
                    1 -> R.string.native_news_list_2
                    2 -> R.string.native_news_list_3
                    3 -> R.string.native_news_list_4
                    else -> R.string.native_news_list_1
                }
            }
            false -> {
                when (pos) {
                    0 -> R.string.banner_news_list_1
                    1 -> R.string.banner_news_list_2
                    2 -> R.string.banner_news_list_3
                    3 -> R.string.banner_news_list_4
                    else -> R.string.banner_news_list_1
                }
            }
        })
    }

    /**
     * Skips positions outside the list and rows that are not ad placeholders.
     */
    fun preloadAdAtPosition(position: Int) {
        if (position < 0 || position >= newsList.size) {
            return
        }

        val news = newsList[position]

        if (!news.isAd) {
            return
        }

        if (mApp.shouldLoadNativeAds()) {
            preloadNative(position)
        } else {
            preloadBanner(position)
        }
    }

    /**
     * With the last visible row at 9, every slot at 12 or below is preloaded, including slots
     * already scrolled past; preloading skips slots that are cached, loading or waiting.
     */
    fun preloadAdsNearPosition(lastVisiblePosition: Int) {
        val adPositions = mApp.adPositions

        for (position in adPositions) {
            if (position <= lastVisiblePosition + 3) {
                preloadAdAtPosition(position)
            }
        }
    }

      /**
       * Elevation is removed so the ad card draws no shadow.
       */
      fun bindBannerAd(holder: NewsHolder, position: Int) {
        holder.mCardView.cardElevation = 0f

        // A cached banner is moved into this card. It is taken out of its old parent first because
        // a view may have only one parent.
        bannerAds[position]?.let { adView ->
            showCard(holder)

            (adView.parent as? ViewGroup)?.removeView(adView)

            holder.mCardView.removeAllViews()
            holder.mCardView.addView(adView)

            return
        }

        // While a slot is loading or waiting after a failure the card stays collapsed, so the
        // empty slot takes no space.
        if (pendingBannerPositions.contains(position) || !isBannerRetryAllowed(position)) {
            collapseCard(holder)

            return
        }

        // Marked before the request starts, so a bind or preload during the load does not start a
        // second one.
        pendingBannerPositions.add(position)

        collapseCard(holder)

        val request = Utils.adRequest
        // The view stays unattached while it loads; it is added to a card only when it has loaded.
        val adView = AdView(mApp).apply {
            adUnitId = getAdUnitId(position)
            setAdSize(AdSize.MEDIUM_RECTANGLE)
            setBackgroundColor(ContextCompat.getColor(mApp, R.color.white_smooth))
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Centers the banner in the card's RelativeLayout; -1 is the value of
                // RelativeLayout.TRUE.
                addRule(RelativeLayout.CENTER_IN_PARENT, -1)
            }

            adListener = object : AdListener() {
                // Caching the view first means a later bind of this slot can show it even if this
                // holder has moved on.
                override fun onAdLoaded() {
                    pendingBannerPositions.remove(position)
                    bannerFailedAt.remove(position)
                    bannerAds[position] = this@apply

                    // The holder may have been recycled for another row while the ad loaded; the
                    // view is attached only if it still shows this slot. Otherwise the row is
                    // rebound, which uses the cached banner.
                    val currentPosition = holder.bindingAdapterPosition

                    if (currentPosition != RecyclerView.NO_POSITION && currentPosition == position) {
                        showCard(holder)

                        (parent as? ViewGroup)?.removeView(this@apply)

                        holder.mCardView.removeAllViews()
                        holder.mCardView.addView(this@apply)
                    } else if (position < itemCount) {
                        notifyItemChanged(position)
                    }
                }

                // The failure time blocks new requests for a minute, and the view is destroyed
                // because it will never be shown.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    pendingBannerPositions.remove(position)
                    bannerFailedAt[position] = System.currentTimeMillis()
                    bannerAds.remove(position)
                    this@apply.destroy()

                    val currentPosition = holder.bindingAdapterPosition

                    if (currentPosition != RecyclerView.NO_POSITION && currentPosition == position) {
                        holder.mCardView.removeAllViews()
                        collapseCard(holder)

                        Utils.log(TAG, "banner failed at $position: ${adError.code} / ${adError.message}")
                    }
                }
            }
        }

        // Empties the card so no earlier ad view stays in it while the new one loads.
        holder.mCardView.removeAllViews()

        adView.loadAd(request)
    }

    /**
     * The image shows for a real image when any of these holds: a videos list, a large screen, a
     * headline row, small font, or a title under 120 characters at default font. A 130-character
     * title at default font on a plain row has no image.
     */
    fun bindImage(holder: NewsHolder, news: News, position: Int) {
        var showImage: Boolean

        if (news.image.isNotEmpty() && !news.isImagePlaceholder) {
            showImage = mVideosList || mLargeScreen || isHeadlinePosition(position) || fontSize == Utils.FONT_SIZE_SMALL ||
                    news.title.length < 120 && fontSize == Utils.FONT_SIZE_DEFAULT
        } else {
            showImage = false
        }

        if (showImage) {
            holder.mImageCardView.visibility = View.VISIBLE
            holder.mTitle.maxLines = holder.mTitleMaxLines

            // The title gets back the line limit its layout set.
            Utils.loadImageUrl(Utils.prepareImage(news.image, Utils.IMAGE_MEDIUM), holder.mImage, false, object : Callback {
                override fun onSuccess() {
                    holder.mImageCardView.visibility = View.VISIBLE
                }

                // A failed load hides the image card and frees the title's line limit, as for an
                // item with no image.
                override fun onError(e: Exception) {
                    holder.mImageCardView.visibility = View.GONE
                    holder.mTitle.maxLines = Int.MAX_VALUE
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            })
        } else {
            // A load still running for the row this holder showed before must not show its image.
            Picasso.get().cancelRequest(holder.mImage)
            holder.mImageCardView.visibility = View.GONE
            holder.mTitle.maxLines = Int.MAX_VALUE
        }
    }

    /**
     * Follows the banner flow: reuse the cached ad, collapse while loading or waiting, or start
     * one request and collapse until it ends.
     */
    fun bindNativeAdHolder(holder: NewsHolder, position: Int) {
        holder.mCardView.cardElevation = 0f

        nativeAds[position]?.let { ad ->
            showCard(holder)

            bindNativeAd(holder, ad)

            return
        }

        if (pendingNativePositions.contains(position) || !isNativeRetryAllowed(position)) {
            collapseCard(holder)

            return
        }

        pendingNativePositions.add(position)

        collapseCard(holder)

        // The ad unit is chosen by the slot's index among the ad positions.
        val adLoader = AdLoader.Builder(mApp, getAdUnitId(position))
            .forNativeAd { ad: NativeAd ->
                pendingNativePositions.remove(position)
                nativeFailedAt.remove(position)
                // Cached before binding, so a row rebound later finds the ad.
                nativeAds[position] = ad

                // Binds only if the holder still shows this slot; otherwise the row is rebound,
                // which uses the cached ad.
                val currentPosition = holder.bindingAdapterPosition

                if (currentPosition != RecyclerView.NO_POSITION && currentPosition == position) {
                    showCard(holder)

                    bindNativeAd(holder, ad)
                } else if (position < itemCount) {
                    notifyItemChanged(position)
                }
            }.withAdListener(object : AdListener() {
                // Unlike the banner path, no ad object exists to destroy; the failure time blocks
                // new requests for a minute.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    pendingNativePositions.remove(position)
                    nativeFailedAt[position] = System.currentTimeMillis()

                    val currentPosition = holder.bindingAdapterPosition

                    if (currentPosition != RecyclerView.NO_POSITION && currentPosition == position) {
                        collapseCard(holder)

                        Utils.log(TAG, "native failed at $position: ${error.code} / ${error.message}")
                    }
                }
            })
            .build()

        adLoader.loadAd(Utils.adRequest)
    }

    /**
     * Hiding the card and setting its height to zero leaves no gap in the list for an ad that is
     * not shown.
     */
    fun collapseCard(holder: NewsHolder) {
        holder.mLayout.visibility = View.GONE
        holder.mCardView.visibility = View.GONE

        val lp = holder.mCardView.layoutParams

        lp?.height = 0
        holder.mCardView.layoutParams = lp
    }

    /**
     * Every fourth position from 0 is a headline (0, 4, 8). From position 2 on, a row is also a
     * headline if its image is real and it is recommended or has a digest level above 1; position
     * 5 with those gives a headline, position 1 never does.
     */
    fun isHeadlinePosition(position: Int): Boolean {
        val news = newsList[position]

        return position % 4 == 0 || position > 1 && !news.isImagePlaceholder && (news.recommended == true || news.appDigestLevel > 1)
    }

    /**
     * The ad layout must contain native_ad_view and media_view; without either the card is
     * collapsed. The news card's views hold the ad's assets: body in the title, headline in the
     * time, icon in the source icon, call to action in the comments.
     */
    fun bindNativeAd(holder: NewsHolder, nativeAd: NativeAd) {
        showCard(holder)

        val adView = holder.mCardView.findViewById<NativeAdView>(R.id.native_ad_view)

        if (adView == null) {
            Utils.log(TAG, "bindNativeAd: native_ad_view is null")
            collapseCard(holder)

            return
        }

        val mediaView = adView.findViewById<MediaView>(R.id.media_view)

        if (mediaView == null) {
            Utils.log(TAG, "bindNativeAd: media_view is null")
            collapseCard(holder)

            return
        }

        adView.bodyView = holder.mTitle
        adView.headlineView = holder.mTime
        adView.iconView = holder.mSourceIcon
        adView.mediaView = mediaView
        adView.callToActionView = holder.mComments

        holder.mTime.apply {
            // An asset that is empty or missing hides its view, so a rebound holder does not show
            // text left from an earlier ad.
            visibility = if (nativeAd.headline.isNullOrEmpty()) View.GONE else {
                text = nativeAd.headline
                View.VISIBLE
            }
        }

        holder.mTitle.apply {
            visibility = if (nativeAd.body.isNullOrEmpty()) View.GONE else {
                text = nativeAd.body
                View.VISIBLE
            }
        }

        holder.mSourceIcon.apply {
            visibility = if (nativeAd.icon == null) View.GONE else {
                Utils.loadImageUrl(nativeAd.icon?.uri.toString(), holder.mSourceIcon, false, null)
                View.VISIBLE
            }
        }

        holder.mComments.apply {
            visibility = if (nativeAd.callToAction.isNullOrEmpty()) View.GONE else {
                text = nativeAd.callToAction
                View.VISIBLE
            }
        }

        // Without media content the media view is hidden instead of left empty.
        if (nativeAd.mediaContent != null) {
            mediaView.visibility = View.VISIBLE
            mediaView.setMediaContent(nativeAd.mediaContent)
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
        } else {
            mediaView.visibility = View.GONE
        }

        // Called after every asset view has been set on the NativeAdView.
        adView.setNativeAd(nativeAd)

        holder.mLayout.visibility = View.VISIBLE
    }

    /**
     * Collects one placeholder per configured slot. Videos are added after ads, so a video takes a
     * slot shared with an ad, and a missing video leaves the slot empty.
     */
    fun initPlaceholders() {
        val placeholders: MutableMap<Int, News> = HashMap()

        if (mShowAds) {
            for (pos in mApp.adPositions) {
                placeholders[pos] = News().setAdPlaceholder()
            }
        }

        if (mShowVideos) {
            for ((index, pos) in mApp.videoPositions.withIndex()) {
                val video: News? = mApp.getVideoNews(index)

                if (video != null) {
                    placeholders[pos] = video
                }
            }
        }

        // Slots are inserted in ascending order so each lands at its own final index. With slots 3
        // and 8 in a 20-item list, the insert at 3 shifts the later items and the insert at 8 then
        // goes to index 8 of the longer list.
        val positions = placeholders.keys.toList().sorted()

        for (pos in positions) {
            // A slot at or past the current size ends the loop, so no placeholder is ever appended
            // at the end and no later slot is tried.
            if (newsList.size <= pos) {
                break
            }

            newsList.add(pos, placeholders[pos]!!)
        }
    }

    /**
     * Requires a non-null news.id. Source-content articles get their source's icon and display
     * name; the others get the app icon and a fixed label.
     */
    fun bindSource(holder: NewsHolder, news: News) {
        if (mVideosList) {
            holder.mSourceLayout.visibility = View.GONE

            return
        }

        holder.mSourceLayout.visibility = View.VISIBLE

        if (mApp.isSourceContent(news.id!!)) {
            Utils.loadImageUrl(mApp.getSourceIcon(news.source), holder.mSourceIcon, false, null)
            holder.mSource.text = mApp.getDisplaySource(news.source)
        } else {
            Utils.loadImageResource(R.drawable.ic_launcher, holder.mSourceIcon, null)
            holder.mSource.text = "Crno-beli Info"
        }
    }

    /**
     * Types 1 and 2 come only from the item flags; types 3, 4 and 0 all use NewsHolder, with the
     * headline layout only outside a custom list.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.item_news_regular_ad, parent, false)

                holder = NewsHolder(view)
            }
            2 -> {
                val view = inflater.inflate(R.layout.item_video_bonus, parent, false)

                holder = VideoHolder(view)
            }
            3 -> {
                if (mCustomList) {
                    val view = inflater.inflate(R.layout.item_news_regular, parent, false)

                    holder = NewsHolder(view)
                } else {
                    val view = inflater.inflate(R.layout.item_news_headline, parent, false)

                    holder = NewsHolder(view)
                }
            }
            4 -> {
                val view = inflater.inflate(R.layout.item_news_video, parent, false)

                holder = NewsHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_news_regular, parent, false)

                holder = NewsHolder(view)
            }
        }

        // Font scaling runs once here, not at each bind, so a recycled holder is never scaled
        // again.
        applyFontSize(holder)

        return holder
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    interface OnNewsClickListener {
        fun onClick(news: News)
    }

    /**
     * The casts rely on getItemViewType giving ad rows a NewsHolder and video rows a VideoHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        checkLoadMore(position)

        val news = newsList[position]

        if (news.isAd) {
            bindAdHolder(holder as NewsHolder, position)
        } else if (news.isVideo) {
            bindVideo(holder as VideoHolder, news)
        } else {
            bindNewsCard(holder as NewsHolder, news, position)
        }
    }

    /**
     * Loads the banner without a holder. On success it is only cached, and notifyItemChanged
     * rebinds the row so bindBannerAd attaches it from the cache.
     */
    fun preloadBanner(position: Int) {
        if (bannerAds.containsKey(position) || pendingBannerPositions.contains(position) || !isBannerRetryAllowed(position)) {
            return
        }

        pendingBannerPositions.add(position)

        val adView = AdView(mApp).apply {
            adUnitId = getAdUnitId(position)
            setAdSize(AdSize.MEDIUM_RECTANGLE)
            setBackgroundColor(ContextCompat.getColor(mApp, R.color.white_smooth))

            adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    pendingBannerPositions.remove(position)
                    bannerFailedAt[position] = System.currentTimeMillis()
                    this@apply.destroy()

                    Utils.log(TAG, "preload banner failed at $position: ${error.code} / ${error.message}")
                }

                override fun onAdLoaded() {
                    pendingBannerPositions.remove(position)
                    bannerFailedAt.remove(position)
                    bannerAds[position] = this@apply

                    // The slot may be past the end if the list shrank during the load.
                    if (position >= 0 && position < itemCount) {
                        notifyItemChanged(position)
                    }
                }
            }
        }

        adView.loadAd(Utils.adRequest)
    }

    /**
     * Same as preloadBanner for native ads: the same three checks, caching on success and a rebind
     * of the row.
     */
    fun preloadNative(position: Int) {
        if (nativeAds.containsKey(position) || pendingNativePositions.contains(position) || !isNativeRetryAllowed(position)) {
            return
        }

        pendingNativePositions.add(position)

        val adLoader = AdLoader.Builder(mApp, getAdUnitId(position))
            .forNativeAd { ad: NativeAd ->
                pendingNativePositions.remove(position)
                nativeFailedAt.remove(position)
                nativeAds[position] = ad

                if (position >= 0 && position < itemCount) {
                    notifyItemChanged(position)
                }
            }.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    pendingNativePositions.remove(position)
                    nativeFailedAt[position] = System.currentTimeMillis()

                    Utils.log(TAG, "preload native failed at $position: ${error.code} / ${error.message}")
                }
            })
            .build()

        adLoader.loadAd(Utils.adRequest)
    }

    /**
     * Every news and ad layout must contain all these ids; a missing one makes the non-null
     * property throw when the holder is created.
     */
    class NewsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mCardView: CardView = itemView.findViewById(R.id.news_card_view)
        val mLayout: RelativeLayout = itemView.findViewById(R.id.news_layout)
        val mImageCardView: CardView = itemView.findViewById(R.id.news_image_card)
        val mAlreadyRead: AppCompatTextView = itemView.findViewById(R.id.news_already_read)
        val mTitle: AppCompatTextView = itemView.findViewById(R.id.news_title)
        /**
         * Captured before any bind changes it, so bindImage can restore the layout's own limit.
         */
        val mTitleMaxLines = mTitle.maxLines
        val mImage: AppCompatImageView = itemView.findViewById(R.id.news_image)
        val mSourceLayout: RelativeLayout = itemView.findViewById(R.id.news_source_layout)
        val mSource: AppCompatTextView = itemView.findViewById(R.id.news_source)
        val mSourceIcon: AppCompatImageView = itemView.findViewById(R.id.news_source_icon)
        val mTime: AppCompatTextView = itemView.findViewById(R.id.news_time)
        val mPhotoIcon: AppCompatImageView = itemView.findViewById(R.id.news_photo)
        val mVideoIcon: AppCompatImageView = itemView.findViewById(R.id.news_video)
        val mComments: AppCompatTextView = itemView.findViewById(R.id.news_comments)
    }

    /**
     * Rows for bonus video items, bound by bindVideo.
     */
    class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mCardView: CardView = itemView.findViewById(R.id.video_card)
        val mHeader: AppCompatTextView = itemView.findViewById(R.id.video_header)
        val mImage: AppCompatImageView = itemView.findViewById(R.id.video_image)
        val mTitle: AppCompatTextView = itemView.findViewById(R.id.video_title)
    }

    // A failed slot may be requested again only after a minute
    fun isBannerRetryAllowed(position: Int): Boolean {
        val failedAt = bannerFailedAt[position] ?: return true

        return System.currentTimeMillis() - failedAt > 60_000L
    }

    /**
     * Same minute rule for native ads: a failure at time t blocks requests at t+30s and allows
     * them at t+61s.
     */
    fun isNativeRetryAllowed(position: Int): Boolean {
        val failedAt = nativeFailedAt[position] ?: return true

        return System.currentTimeMillis() - failedAt > 60_000L
    }
}
