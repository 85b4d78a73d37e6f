/*
 * Shows one news list, with a single fragment class serving every list type: the list type and
 * query values come from the fragment arguments read in onCreate. onViewCreated builds the adapter
 * and its listeners, then starts the first fetch at once, or leaves it to setUserVisibleHint the
 * first time the tab becomes visible. fetchNews builds the query for the current page and enqueues
 * a Retrofit call; a successful answer appends to newsList and advances page, and the adapter then
 * asks for the next page through onLoadMore. A pull-to-refresh resets page to 1 and empties the
 * list. On a first-page failure, the latest list falls back to a JSON copy of the last first page
 * it loaded; along the way the update, rate and new-sources dialogs may be shown.
 */
package com.calrodex.partizan.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calrodex.partizan.BaseFragment
import com.calrodex.partizan.R
import com.calrodex.partizan.activities.NewsActivity
import com.calrodex.partizan.activities.NewsListActivity
import com.calrodex.partizan.activities.SearchActivity
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.DeviceInfo
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.Data
import com.calrodex.partizan.models.News
import com.calrodex.partizan.models.pojo.ApiSettings
import com.calrodex.partizan.models.pojo.TabOption
import com.calrodex.partizan.services.AppNetworkService
import com.calrodex.partizan.services.NewsAdapter
import com.calrodex.partizan.services.ServiceGenerator
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the adapter's click and load-more listener. page, newsList and dataLoaded are shared
 * between fetchNews, its callbacks, refreshNews and the listener methods.
 */
class NewsFragment : BaseFragment(), NewsAdapter.OnNewsClickListener, NewsAdapter.OnLoadMoreListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var fabSearch: ExtendedFloatingActionButton
    private var adapter: NewsAdapter? = null
    /**
     * One of the CONST.TYPE_* values; it picks the query parameters in fetchNews and several
     * adapter flags. It stays 0 when the fragment has no arguments.
     */
    private var newsListType: Int = 0
    /**
     * Set to true at the start of every live fetch and never set back to false, so
     * setUserVisibleHint triggers at most one fetch per fragment instance.
     */
    private var dataLoaded: Boolean = false
    /**
     * True only for CONST.TYPE_NEWS; it turns on the search button, ads, videos, caching of the
     * first page, storing of server settings and the offline fallback.
     */
    private var latestList: Boolean = false
    /**
     * One-based page number sent to the API. It grows only after a successful answer, so a failed
     * page is asked for again with the same number by the next load-more or reload.
     */
    private var page: Int = 1
    /**
     * The same list instance is handed to the adapter and is then only changed in place (addAll,
     * clear) and followed by notifyDataSetChanged, so the adapter always sees current data.
     */
    private val newsList: ArrayList<News> = ArrayList()
    /**
     * An empty tag is replaced by a default tag value when the request is built.
     */
    private var tag: String = ""
    private var category: String = ""
    private var subcategory: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)

        arguments?.let {
            newsListType = it.getInt(CONST.NEWS_LIST_TYPE)
            tag = it.getString(CONST.NEWS_TAG) ?: ""
            category = it.getString(CONST.NEWS_CATEGORY) ?: "sport,"
            subcategory = it.getString(CONST.NEWS_SUBCATEGORY) ?: getSubcategoryTitle(newsListType)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Utils.log(TAG, "onCreateView")
        val view: View = inflater.inflate(R.layout.fragment_news, container, false)

        recyclerView = view.findViewById(R.id.news_recycler_view)
        swipeRefreshLayout = view.findViewById(R.id.news_swipe_refresh_layout)
        mLoader = view.findViewById(R.id.loader)
        fabSearch = view.findViewById(R.id.fab_search)
        mScreenMessage = view.findViewById(R.id.screen_message)
        mReloadBtn = view.findViewById(R.id.reload_btn)

        return view
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Utils.log(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        // When the fragment is not live, no adapter or listener is set up and no fetch starts, so
        // the later adapter?. calls do nothing.
        if (!isLive) {
            return
        }

        // The swipe indicator shows until a fetch starts. For page 1, fetchNews swaps it for the
        // full-screen loader.
        swipeRefreshLayout.isRefreshing = true
        latestList = newsListType == CONST.TYPE_NEWS

        adapter = NewsAdapter(mApp, newsList)
        adapter?.run {
            // A display width of at least 600 counts as a large screen for the adapter.
            mLargeScreen = DeviceInfo.getDisplayWidth(requireActivity()) >= 600
            mOnNewsClickListener = this@NewsFragment
            mOnLoadMoreListener = this@NewsFragment
            mShowAds = latestList && mApp.shouldLoadAds()
            mShowVideos = latestList
            // Custom list layout applies when the host is NewsListActivity with no subcategory, or
            // for the notifications list in any host.
            mCustomList = (activity is NewsListActivity && subcategory.isEmpty()) || newsListType == CONST.TYPE_NOTIFICATIONS
        }
        val layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // On a downward scroll, the last visible position is passed to the adapter so it can
        // preload ads near it. Upward scrolls do nothing here.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (dy > 0) { // scroll down
                    val pastVisibleItems: Int = layoutManager.findLastVisibleItemPosition()
                    adapter?.preloadAdsNearPosition(pastVisibleItems)
                }
            }
        })
        // A pull-to-refresh restarts from page 1 through refreshNews.
        swipeRefreshLayout.setOnRefreshListener { refreshNews() }

        mReloadBtn.setOnClickListener { this.onReloadClicked(it) }

        // Only the latest list gets the search button. A second scroll listener shrinks it on
        // downward scrolls and extends it otherwise; dy of 0 counts as upward.
        if (latestList) {
            fabSearch.visibility = View.VISIBLE
            fabSearch.setOnClickListener { this.openSearch(it) }

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) { // scroll down
                        fabSearch.shrink()
                    } else { // scroll up
                        fabSearch.extend()
                    }
                }
            })
        }

        // Lists in NewsListActivity and the latest list load right away. Other tabs wait for
        // setUserVisibleHint, and dataLoaded keeps the two paths from both fetching.
        if (activity is NewsListActivity || latestList) {
            mApp.logEvent(TAG, newsListType.toString())
            fetchNews()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint $isVisibleToUser ($newsListType)")
        super.setUserVisibleHint(isVisibleToUser)

        // Fetches only on the first visible moment of a live fragment. Later visits keep the
        // loaded list.
        if (isVisibleToUser && !dataLoaded && isLive) {
            mApp.logEvent(TAG, newsListType.toString())
            fetchNews()
        }
    }

    override fun onResume() {
        super.onResume()
        // The "already read" marker follows the news opened since the list was last shown.
        adapter?.refreshReadArchive()
    }

    /**
     * Requests the page held in page. Each page-1 request replaces the list area with the loader,
     * and only the fifth page can bring up the rate dialog.
     */
    private fun fetchNews() {
        if (!isLive) {
            return
        }

        dataLoaded = true

        // Example: on page 1, the list, message and reload button are hidden and the loader is
        // shown. On page 3, the list stays visible and the swipe indicator from onLoadMore marks
        // the load.
        if (page == 1) {
            recyclerView.visibility = View.GONE
            mScreenMessage.visibility = View.GONE
            mReloadBtn.visibility = View.GONE

            mLoader.visibility = View.VISIBLE
            swipeRefreshLayout.isRefreshing = false
        } else if (page == 5) {
            showRateDialog()
        }

        mApp.logEvent(TAG, "${newsListType}_page_$page")
        val service: AppNetworkService = ServiceGenerator.createService(AppNetworkService::class.java)
        val params = HashMap<String, String>()
        params[AppNetworkService.TYPE] = "list"
        params[AppNetworkService.TAG] = if (tag.isEmpty()) "partizan" else tag
        params[AppNetworkService.PAGE] = "$page"
        // Default page size; some list types override it below.
        params[AppNetworkService.LIMIT] = "${AppNetworkService.NEWS_RESULTS}"
        params[AppNetworkService.DATA_TYPE] = "light"
        params[AppNetworkService.CATEGORIES] = category
        params[AppNetworkService.SUBCATEGORIES] = subcategory
        params[AppNetworkService.REGION] = "rs"

        // Query parameters that depend on the list type
        when (newsListType) {
            CONST.TYPE_NOTIFICATIONS -> {
                params[AppNetworkService.NEWS_TYPE] = "notifications"
            }
            // The commented and archive lists ask for up to 100 items by the saved id lists
            // instead of by news type.
            CONST.TYPE_COMMENTED -> {
                params[AppNetworkService.LIMIT] = "100"
                params[AppNetworkService.IDS] = SettingsManager.getMyCommentsString(mApp)
            }
            CONST.TYPE_ARCHIVE -> {
                params[AppNetworkService.LIMIT] = "100"
                params[AppNetworkService.IDS] = SettingsManager.getMyArchiveString(mApp)
            }
            // The trending list sends its own news type, a period of 48 and a limit of 40.
            CONST.TYPE_TRENDING -> {
                params[AppNetworkService.NEWS_TYPE] = "trending"
                params[AppNetworkService.PERIOD] = "48"
                // Takes the other categories out of the category; while none are set, the category
                // stays as it is.
                params[AppNetworkService.CATEGORIES] = category.replace(CONST.API_OTHER_CATEGORIES, "")
                params[AppNetworkService.LIMIT] = "40"
            }
            else -> {
                // The remaining types keep the default query, and three of them change only the
                // tag. For TYPE_BONUS a tag "x" is sent as "x,x". For TYPE_BETTING no tag is sent
                // at all.
                when (newsListType) {
                    CONST.TYPE_FANS -> {
                        params[AppNetworkService.TAG] = "grobari"
                    }
                    CONST.TYPE_BONUS -> {
                        params[AppNetworkService.TAG] = "$tag,$tag"
                    }
                    CONST.TYPE_BETTING -> {
                        params.remove(AppNetworkService.TAG)
                    }
                }
                // Limit results to the user's own sources
                if (newsListType != CONST.TYPE_TOPIC && mApp.isCustomSources) {
                    params[AppNetworkService.SOURCES] = SettingsManager.getMySourcesString(mApp)
                }
            }
        }
        Utils.clearParams(params)

        // Retrofit delivers these callbacks on the main thread on Android, which the view updates
        // inside them rely on.
        service.fetchNews(params).enqueue(object : Callback<Data?> {
            override fun onResponse(call: Call<Data?>, response: Response<Data?>) {
                // Any exception thrown while handling the answer, including a !! on a missing body
                // or list, goes to onFailure. This way the same error and fallback path runs.
                try {
                    val result: Data? = response.body()
                    if (response.isSuccessful) {
                        val settings: ApiSettings? = result?.settings

                        // Only an explicit enabled == false stops here; null settings or a null
                        // flag pass through. A stopped answer appends no news and does not advance
                        // page. Any other settings value, including null, is stored on the app.
                        if (settings?.enabled == false) {
                            showErrorMessage(settings)
                            return
                        } else {
                            mApp.setApiSettings(settings)
                        }

                        val newsList: List<News>? = result?.newsList
                        // The local newsList shadows the field, hence the qualified name for the
                        // list the adapter holds.
                        this@NewsFragment.newsList.addAll(newsList!!)
                        // More pages are offered only when the answer reports between 1 and
                        // NEWS_RESULTS results. A count of 0 or any count above NEWS_RESULTS turns
                        // load-more off; such a count is possible for the lists with a limit of
                        // 100.
                        adapter?.mMoreNewsAvailable = result!!.results in 1..AppNetworkService.NEWS_RESULTS
                        adapter?.notifyDataSetChanged()

                        // Bonus-tab news is kept out of the app-wide loadedNews; every other list
                        // adds to it.
                        if (newsListType != CONST.TYPE_BONUS) {
                            mApp.loadedNews.addAll(newsList)
                        }
                        // An answer may carry no bonus list; the news just added stays as it is.
                        result.bonusList2?.let { mApp.bonusVideos.addAll(it) }

                        // Work done only for the first page, after a fresh start, a refresh or a
                        // reload.
                        if (page == 1) {
                            // A non-empty first page of the latest list replaces the cached JSON
                            // that onFailure falls back to. An empty first page leaves the old
                            // cache in place.
                            if (latestList) {
                                if (newsList.isNotEmpty()) {
                                    val newsJson: String = Utils.GSON.toJson(newsList)
                                    SettingsManager.setLatestNews(mApp, newsJson)
                                    adapter?.initPlaceholders()
                                }
                                if (settings?.sourcesJson != null && settings.sourcesJson.isNotEmpty()) {
                                    // When setSourcesJson reports true, the new-sources dialog is
                                    // shown and the sources are set up again. Otherwise only the
                                    // user's chosen sources are checked.
                                    if (SettingsManager.setSourcesJson(mApp, settings.sourcesJson)) {
                                        showNewSourcesDialog()

                                        mApp.initSources()
                                    } else {
                                        mApp.checkMySources()
                                    }
                                }
                                if (settings?.popularTags != null && settings.popularTags.isNotEmpty()) {
                                    SettingsManager.setPopularTags(mApp, settings.popularTags)
                                }
                                if (settings?.website != null) {
                                    SettingsManager.setWebsite(mApp, settings.website)
                                }
                                // Runs after every successful first page of the latest list. The
                                // dialog itself returns early when the app is already the latest
                                // version.
                                showUpdateDialog()
                            }

                            // Checks the whole shared list. After a page-1 load this holds only
                            // that page, so an empty answer shows the "no news" message.
                            if (this@NewsFragment.newsList.isEmpty()) {
                                mScreenMessage.text = getString(R.string.message_no_news_found)
                                mScreenMessage.visibility = View.VISIBLE
                            } else {
                                recyclerView.visibility = View.VISIBLE
                            }
                            mLoader.visibility = View.GONE
                        }
                        swipeRefreshLayout.isRefreshing = false
                        // Advanced only here, so page always points to the next page not yet
                        // loaded.
                        page++
                    } else {
                        // A non-2xx answer becomes an exception carrying the request URL and takes
                        // the same failure path.
                        this.onFailure(call, Exception(TAG + ".fetchNews() " + call.request().url + "}"))
                    }
                } catch (e: Exception) {
                    this.onFailure(call, e)
                }
            }

            // Hides both loaders first. For a later page, or once the fragment is no longer live,
            // the error is only reported; the shown list and page stay as they were, so the next
            // load-more retries that page.
            override fun onFailure(call: Call<Data?>, t: Throwable) {
                mLoader.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                if (!isLive || page != 1) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                    return
                }

                // For the latest list, the cached first page is shown when it exists, parses and
                // is not empty. Load-more is turned off because the cached copy has no next page.
                // A missing, empty or unparsable cache shows the error message instead.
                if (latestList) {
                    try {
                        val newsJson: String? = SettingsManager.getLatestNews(mApp)
                        if (!TextUtils.isEmpty(newsJson)) {
                            val listType: Type = object : TypeToken<List<News>>() {}.type
                            val newsList: List<News> = Utils.GSON.fromJson(newsJson, listType)
                            if (!newsList.isEmpty()) {
                                mApp.loadedNews.addAll(newsList)
                                this@NewsFragment.newsList.addAll(newsList)
                                adapter?.mMoreNewsAvailable = false
                                adapter?.notifyDataSetChanged()

                                recyclerView.visibility = View.VISIBLE
                                DeviceInfo.isNetworkAvailable(requireContext())
                            } else {
                                showErrorMessage(null)
                            }
                        } else {
                            showErrorMessage(null)
                        }
                    } catch (e: Exception) {
                        showErrorMessage(null)
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                    }
                } else {
                    showErrorMessage(null)
                }
                // The original error is reported on every page-1 path, in addition to any cache
                // parse error reported above.
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Shows a non-cancelable update prompt whose positive button opens the store page. The
     * negative button only closes it.
     */
    fun showUpdateDialog() {
        if (!isLive || mApp.isLatestVersion) {
            return
        }

        val customTitle = AppCompatTextView(requireContext())
        customTitle.text = getString(R.string.update_available_dialog_title)
        // setPadding takes pixels.
        customTitle.setPadding(60, 40, 60, 20)
        customTitle.textSize = 24f
        customTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))

        customTitle.typeface = Utils.getTypeface(requireContext(), Utils.TYPEFACE_BOLD)

        val builder = AlertDialog.Builder(requireActivity())
        builder.setCustomTitle(customTitle)
        builder.setMessage(getString(R.string.update_available_dialog_message, "Crno-beli Info"))
        builder.setPositiveButton(getString(R.string.update_available_dialog_positive_btn)) { dialog: DialogInterface, _: Int ->
            openStoreForUpdate(dialog)
        }
        builder.setNegativeButton(getString(R.string.update_available_dialog_negative_btn), null)
        builder.setCancelable(false)
        val dialog = builder.create()
        // The message and button views are looked up only after show(), because AlertDialog builds
        // its content view then.
        dialog.show()
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawableResource(R.drawable.bg_alert_dialog)
        }
        // Each lookup ends in !!, so a missing window or view throws a NullPointerException.
        val messageTV = dialog.window?.findViewById<TextView>(android.R.id.message)!!
        val positiveBTN = dialog.window?.findViewById<Button>(android.R.id.button1)!!
        val negativeBTN = dialog.window?.findViewById<Button>(android.R.id.button2)!!
        positiveBTN.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        negativeBTN.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))

        (positiveBTN.layoutParams as MarginLayoutParams).apply { setMarginEnd(20) }
            .let { positiveBTN.layoutParams = it }
        (negativeBTN.layoutParams as MarginLayoutParams).apply { setMarginEnd(20) }
            .let { negativeBTN.layoutParams = it }

        messageTV.typeface = Utils.getTypeface(requireActivity(), Utils.TYPEFACE_REGULAR)
        positiveBTN.typeface = Utils.getTypeface(requireActivity(), Utils.TYPEFACE_BOLD)
        negativeBTN.typeface = Utils.getTypeface(requireActivity(), Utils.TYPEFACE_BOLD)
        messageTV.textSize = 20f
        positiveBTN.textSize = 16f
        negativeBTN.textSize = 16f
    }

    fun showRateDialog() {
        // Shown only when the app-wide flag is still set, the app is not marked rated and the user
        // level is above 0.
        if (!isLive || !mApp.showRateDialog || SettingsManager.isRated(mApp) || SettingsManager.getUserLevel(mApp) <= 0) {
            return
        }

        // The flag is cleared before the dialog is built, so any later fifth-page load in any
        // NewsFragment skips the dialog while the flag stays false.
        mApp.showRateDialog = false

        val customTitle = AppCompatTextView(requireContext())
        customTitle.text = getString(R.string.rate_app_dialog_title)
        customTitle.setPadding(60, 40, 60, 20)
        customTitle.textSize = 24f
        customTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))

        customTitle.typeface = Utils.getTypeface(requireContext(), Utils.TYPEFACE_BOLD)

        val builder = AlertDialog.Builder(requireActivity())
        builder.setCustomTitle(customTitle)
        builder.setMessage(getString(R.string.rate_app_dialog_message, "Crno-beli Info"))
        builder.setPositiveButton(getString(R.string.rate_app_dialog_positive_btn)) { dialog: DialogInterface, _: Int ->
            openStoreForRate(dialog)
        }
        builder.setNegativeButton(getString(R.string.rate_app_dialog_negative_btn), null)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawableResource(R.drawable.bg_alert_dialog)
        }
        val messageTV = dialog.window?.findViewById<TextView>(android.R.id.message)!!
        val positiveBTN = dialog.window?.findViewById<Button>(android.R.id.button1)!!
        val negativeBTN = dialog.window?.findViewById<Button>(android.R.id.button2)!!
        val neutralBTN = dialog.window?.findViewById<Button>(android.R.id.button3)!!

        (positiveBTN.layoutParams as MarginLayoutParams).apply { setMarginEnd(20) }
            .let { positiveBTN.layoutParams = it }
        (negativeBTN.layoutParams as MarginLayoutParams).apply { setMarginEnd(20) }
            .let { negativeBTN.layoutParams = it }
        (neutralBTN.layoutParams as MarginLayoutParams).apply { setMarginStart(20) }
            .let { neutralBTN.layoutParams = it }

        positiveBTN.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        negativeBTN.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        neutralBTN.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))

        messageTV.typeface = Utils.getTypeface(requireActivity(), Utils.TYPEFACE_REGULAR)
        positiveBTN.typeface = Utils.getTypeface(requireActivity(), Utils.TYPEFACE_BOLD)
        negativeBTN.typeface = Utils.getTypeface(requireActivity(), Utils.TYPEFACE_BOLD)
        neutralBTN.typeface = Utils.getTypeface(requireActivity(), Utils.TYPEFACE_BOLD)
        messageTV.textSize = 20f
        positiveBTN.textSize = 16f
        negativeBTN.textSize = 16f
        neutralBTN.textSize = 16f
    }

    /**
     * Called by the adapter when it wants the next page. The swipe indicator is the progress sign
     * for pages after the first.
     */
    override fun onLoadMore() {
        Utils.log(TAG, "onLoadMore")
        swipeRefreshLayout.isRefreshing = true
        fetchNews()
    }

    /**
     * Starts over from page 1 with an empty list and cleared ads, and picks up the current font
     * size before the new fetch. dataLoaded stays true, so visibility changes do not fetch again.
     */
    private fun refreshNews() {
        page = 1
        newsList.clear()
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
        adapter?.clearAds()

        adapter?.fontSize = SettingsManager.getFontSize(requireContext())

        fetchNews()
    }

    /**
     * The logged event depends on connectivity at the moment of the click. The retry uses the
     * current page.
     */
    private fun onReloadClicked(view: View) {
        mApp.logEvent(TAG, getString(if (DeviceInfo.isNetworkAvailable(requireContext())) R.string.event_server_error_reload else R.string.event_no_internet_reload))
        mScreenMessage.visibility = View.GONE
        mReloadBtn.visibility = View.GONE
        fetchNews()
    }

    private fun openSearch(view: View) {
        if (isLive) {
            startActivity(Intent(activity, SearchActivity::class.java))
            mApp.logEvent(TAG, SearchActivity.TAG)
        }
    }

    /**
     * Marks the app rated only after the store intent starts while online. With no network,
     * nothing happens and the app is not marked rated. A failure to start, such as no app handling
     * the view intent, shows a toast and is reported.
     */
    private fun openStoreForRate(dialog: DialogInterface) {
        try {
            if (DeviceInfo.isNetworkAvailable(requireContext())) {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.calrodex.partizan")))
                SettingsManager.setRated(requireActivity())
            }
        } catch (e: Throwable) {
            Toast.makeText(requireContext(), R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Same store launch as openStoreForRate, without marking the app rated.
     */
    private fun openStoreForUpdate(dialog: DialogInterface) {
        try {
            if (DeviceInfo.isNetworkAvailable(requireContext())) {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.calrodex.partizan")))
            }
        } catch (e: Throwable) {
            Toast.makeText(requireContext(), R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Play Store links open outside the app. Any other news opens NewsActivity by id, and the
     * commented list also asks it to scroll to the comments. Nothing happens when the fragment is
     * not live.
     */
    override fun onClick(news: News) {
        if (isLive) {
            if (news.link.startsWith("https://play.google.com/")) {
                // This news contains Google Play app link, so just open the App's page on Google Play store
                try {
                    if (DeviceInfo.isNetworkAvailable(requireContext())) {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(news.link)))
                        mApp.logEvent(TAG, getString(R.string.event_play_store))
                    }
                } catch (e: Throwable) {
                    Toast.makeText(requireContext(), R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            } else {
                if (newsListType == CONST.TYPE_COMMENTED) {
                    startActivity(
                        Intent(activity, NewsActivity::class.java)
                            .putExtra(CONST.NEWS_ID, news.id)
                            .putExtra(CONST.SCROLL_TO_COMMENT, true)
                    )
                } else {
                    startActivity(Intent(activity, NewsActivity::class.java).putExtra(CONST.NEWS_ID, news.id))
                }
                mApp.logEvent(TAG, NewsActivity.TAG, newsListType.toString())
            }
        }
    }

    /**
     * An information dialog with only an OK button, shown from the first-page handling of the
     * latest list when setSourcesJson reports true.
     */
    fun showNewSourcesDialog() {
        val customTitle = AppCompatTextView(requireContext())
        customTitle.text = getString(R.string.new_sources_dialog_title)
        customTitle.setPadding(60, 40, 60, 20)
        customTitle.textSize = 24f
        customTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))

        customTitle.typeface = Utils.getTypeface(requireContext(), Utils.TYPEFACE_BOLD)

        val builder = AlertDialog.Builder(requireContext())
        builder.setCustomTitle(customTitle)
        builder.setMessage(getString(R.string.new_sources_dialog_message))
        builder.setPositiveButton(getString(R.string.label_ok), null)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawableResource(R.drawable.bg_alert_dialog)
        }
        val messageTV = dialog.window?.findViewById<TextView>(android.R.id.message)!!
        val positiveBTN = dialog.window?.findViewById<Button>(android.R.id.button1)!!

        positiveBTN.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        (positiveBTN.layoutParams as MarginLayoutParams).apply { setMarginEnd(20) }
            .let { positiveBTN.layoutParams = it }

        messageTV.typeface = Utils.getTypeface(requireContext(), Utils.TYPEFACE_REGULAR)
        positiveBTN.typeface = Utils.getTypeface(requireContext(), Utils.TYPEFACE_BOLD)
        messageTV.textSize = 20f
        positiveBTN.textSize = 16f
    }

    /**
     * Each factory stores the list type and query values in the arguments read by onCreate.
     */
    companion object {
        /**
         * Used both as the log tag and as the event name passed to logEvent.
         */
        val TAG: String = NewsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(type: Int): NewsFragment {
            val fragment = NewsFragment()
            val args = Bundle()
            args.putInt(CONST.NEWS_LIST_TYPE, type)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(tag: String): NewsFragment {
            val fragment = NewsFragment()
            val args = Bundle()
            args.putString(CONST.NEWS_TAG, tag)
            args.putInt(CONST.NEWS_LIST_TYPE, CONST.TYPE_TOPIC)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(tab: TabOption): NewsFragment {
            val fragment = NewsFragment()
            val args = Bundle()
            args.putInt(CONST.NEWS_LIST_TYPE, CONST.TYPE_BONUS)
            args.putString(CONST.NEWS_TAG, tab.tag)
            args.putString(CONST.NEWS_CATEGORY, tab.category)
            args.putString(CONST.NEWS_SUBCATEGORY, tab.subcategory)
            fragment.arguments = args
            return fragment
        }
    }
}
