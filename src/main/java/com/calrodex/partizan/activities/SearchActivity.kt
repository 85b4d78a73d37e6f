/*
 * Lets the user pick a news tag from two chip lists: popular tags, sorted, and saved favourite
 * tags. Each chip is inflated by createTagView, which strips a "*" marker for display and uses
 * that marker to choose the colours. Tapping a chip saves the tag as a favourite and opens
 * NewsListActivity for that tag with request code 1025. When that screen returns RESULT_OK,
 * onActivityResult rebuilds the favourites list so the newly saved tag appears. fontScale is read
 * before any chips are built, because every chip's text size depends on it.
 */
package com.calrodex.partizan.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.calrodex.partizan.BaseActivity
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.nex3z.flowlayout.FlowLayout

class SearchActivity : BaseActivity() {

    lateinit var headerTitle : AppCompatTextView
    lateinit var headerIcon : AppCompatImageView

    lateinit var allTagsTitle : AppCompatTextView
    lateinit var allTagsLayout : FlowLayout

    lateinit var favouriteTagsTitleLayout : RelativeLayout
    lateinit var favouriteTagsTitle : AppCompatTextView
    lateinit var favouriteTagsLayout : FlowLayout
    lateinit var favouriteTagsDelete : AppCompatImageView

    /**
     * Holds the user's font size setting; chips are resized only when it differs from the default.
     */
    var fontScale = Utils.FONT_SIZE_DEFAULT

    private fun initViews() {

        headerTitle = findViewById(R.id.header_title)
        headerIcon = findViewById(R.id.header_icon)

        allTagsLayout = findViewById(R.id.all_tags_layout)
        allTagsTitle = findViewById(R.id.all_tags_title)
        favouriteTagsLayout = findViewById(R.id.favourite_tags_layout)
        favouriteTagsTitle = findViewById(R.id.favourite_tags_title)
        favouriteTagsTitleLayout = findViewById(R.id.favourite_tags_title_layout)
        favouriteTagsDelete = findViewById(R.id.favourite_tags_delete)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        mApp.logEvent(TAG)

        fontScale = SettingsManager.getFontSize(this@SearchActivity)

        initViews()

        headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_search))
        headerTitle.text = getString(R.string.label_search_tags).uppercase()

        populateAllTags()
        populateFavouriteTags()
    }

    /**
     * The code 1025 matches the request made in createTagView, and NewsListActivity returns
     * RESULT_OK whenever it is opened with a tag.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.log(TAG, "onActivityResult $requestCode $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1025 && resultCode == Activity.RESULT_OK) {
            populateFavouriteTags()
        }
    }

    fun populateAllTags() {
        /* Get popular tags from settings */
        val tags = ArrayList(SettingsManager.getPopularTags(this))
        if (tags.isNotEmpty()) {
            allTagsLayout.removeAllViews()
            allTagsTitle.visibility = View.VISIBLE
            allTagsLayout.visibility = View.VISIBLE

            tags.sort()
            for (tag in tags) {
                allTagsLayout.addView(createTagView(tag, allTagsLayout))
            }
        } else {
            // With no popular tags, the title and chip area are hidden rather than left empty.
            allTagsTitle.visibility = View.GONE
            allTagsLayout.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the favourite chips, or hides the section when none are saved. The delete listener
     * is set again on each call, which replaces the earlier one. After deleting, the call made
     * inside the listener takes the empty branch and hides the section.
     */
    fun populateFavouriteTags() {
        /* Get tags from settings */
        val tags = SettingsManager.getFavouriteTags(this)
        if (tags.isNotEmpty()) {
            favouriteTagsLayout.removeAllViews()
            favouriteTagsTitleLayout.visibility = View.VISIBLE
            favouriteTagsLayout.visibility = View.VISIBLE

            for (tag in tags) {
                favouriteTagsLayout.addView(createTagView(tag, favouriteTagsLayout))
            }

            favouriteTagsDelete.setOnClickListener {
                SettingsManager.deleteFavouriteTags(this)
                populateFavouriteTags()
            }
        } else {
            // Old chips are not removed here, but the hidden layout keeps them out of view.
            favouriteTagsTitleLayout.visibility = View.GONE
            favouriteTagsLayout.visibility = View.GONE
        }
    }

    /**
     * Inflates one chip without attaching it to root, because the caller adds it. For example
     * "*derbi" shows as "DERBI" in the topic colours and is saved and searched as "derbi".
     */
    fun createTagView(topic : String, root: ViewGroup) : View {
        val topicLayout = layoutInflater.inflate(R.layout.topic_layout, root, false) as CardView
        val topicText = topicLayout.findViewById<AppCompatTextView>(R.id.topic_text)
        val clearString = topic.replace("*", "")
        topicText.text = clearString.uppercase()

        // textSize is read in pixels, passed through Utils.pxToSp and then scaled, because the
        // setter expects sp.
        if (fontScale != Utils.FONT_SIZE_DEFAULT) topicText.textSize = Utils.pxToSp(this, topicText.textSize) * fontScale

        if (topic.contains("*")) {
            topicText.setBackgroundColor(ContextCompat.getColor(this, R.color.topic_bg_color))
            topicText.setTextColor(ContextCompat.getColor(this, R.color.topic_tx_color))
        } else {
            topicText.setBackgroundColor(ContextCompat.getColor(this, R.color.button_bg_color))
            topicText.setTextColor(ContextCompat.getColor(this, R.color.button_tx_color))
        }
        topicText.setOnClickListener {
            SettingsManager.addFavouriteTag(this@SearchActivity, clearString)
            startActivityForResult(Intent(this@SearchActivity, NewsListActivity::class.java)
                .putExtra(CONST.NEWS_TAG, clearString), 1025)
            mApp.logEvent(TAG, NewsListActivity.TAG)
        }
        return topicLayout
    }

    companion object {

        val TAG = SearchActivity::class.java.simpleName
    }
}
