/*
 * Shows one news list chosen by the launching intent: a tag's articles, the user's commented or
 * archived articles, trending articles, or a subcategory picked by a numeric type. onCreate reads
 * the extras, sets the header text and icon, and adds a NewsFragment built for that choice. Back
 * navigation goes through one callback registered in initViews, so every exit runs the same
 * finish-and-animate step. In archive mode a header button opens a dialog that clears the stored
 * archive and then leaves the screen. The tag branch reports RESULT_OK, which a caller waiting for
 * a result can use to refresh itself.
 */
package com.calrodex.partizan.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.calrodex.partizan.BaseActivity
import com.calrodex.partizan.R
import com.calrodex.partizan.fragments.NewsFragment
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import java.util.HashSet

/**
 * Sections, in order of precedence: a non-empty tag wins over listType, then the fixed types, then
 * subcategories.
 */
class NewsListActivity : BaseActivity() {

    lateinit var headerTitleTxt : AppCompatTextView
    lateinit var headerIcon : AppCompatImageView
    lateinit var headerDeleteBtn : AppCompatImageView

    /**
     * Empty means no tag extra was passed, and listType then decides the list.
     */
    var tag = ""
    /**
     * Stays -1 only when the intent has no extras at all; with extras but no type key,
     * Bundle.getInt returns 0.
     */
    var listType = -1

    private fun initViews() {
        headerTitleTxt = findViewById(R.id.header_title)
        headerIcon = findViewById(R.id.header_icon)
        headerDeleteBtn = findViewById(R.id.header_delete_btn)

        // Registered for this activity's lifecycle, so it is removed automatically when the
        // activity is destroyed.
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
        setContentView(R.layout.activity_news_list)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        // Runs before any branch below, because the fallback branch calls onBackPressed and needs
        // the callback already in place.
        initViews()

        tag = intent.extras?.getString(CONST.NEWS_TAG) ?: ""
        listType = intent.extras?.getInt(CONST.NEWS_LIST_TYPE) ?: -1

        if (mApp.shouldLoadInterstitialAds()) initInterstitialAd(1)

        if (tag.isNotEmpty()) {
            headerTitleTxt.text = tag.uppercase()
            headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tag))
            // A recreated screen gets its list back from the saved state.
            if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.fragment_layout, NewsFragment.newInstance(tag)).commit()

            // Only this branch sets a result, so only a tag list reports success to the activity
            // that started it.
            setResult(Activity.RESULT_OK)
        } else if (listType == CONST.TYPE_COMMENTED) {
            headerTitleTxt.text = getString(R.string.label_my_comments).uppercase()
            headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_comments))
            if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.fragment_layout, NewsFragment.newInstance(CONST.TYPE_COMMENTED)).commit()
        } else if (listType == CONST.TYPE_ARCHIVE) {
            headerTitleTxt.text = getString(R.string.settings_my_archive_title).uppercase()
            headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_archive))

            headerDeleteBtn.visibility = View.VISIBLE
            headerDeleteBtn.setOnClickListener {
                showDeleteArchiveDialog()
            }

            if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.fragment_layout, NewsFragment.newInstance(CONST.TYPE_ARCHIVE)).commit()
        } else if (listType == CONST.TYPE_TRENDING) {
            headerTitleTxt.text = getString(R.string.label_trending).uppercase()
            headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_trending))
            if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.fragment_layout, NewsFragment.newInstance(CONST.TYPE_TRENDING)).commit()
        } else {
            // Any other listType is treated as a subcategory; for example a type with no matching
            // subcategory gives an empty name, and the screen closes through the back callback
            // without adding a fragment.
            val subCategory = getSubcategory(listType)
            if (subCategory.isNotEmpty()) {
                headerTitleTxt.text = subCategory.uppercase()
                headerIcon.setImageDrawable(ContextCompat.getDrawable(this, getSubcategoryIcon(listType)))
                if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.fragment_layout, NewsFragment.newInstance(listType)).commit()
            } else {
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Builds a styled confirmation dialog. Confirming stores an empty archive set and then leaves
     * the screen, since the list shown would now be stale. Cancelling does nothing.
     */
    fun showDeleteArchiveDialog() {

        val title = AppCompatTextView(this)
        title.text = getString(R.string.delete_archive_dialog_title)
        title.setPadding(60, 40, 60, 20)
        title.textSize = 24f
        title.setTextColor(ContextCompat.getColor(this, R.color.black))
        title.typeface = Utils.getTypeface(this, Utils.TYPEFACE_BOLD)

        AlertDialog.Builder(this).apply {//alert dialog builder

            setCustomTitle(title)//title

            setTitle(getString(R.string.delete_archive_dialog_title).uppercase())//title

            setMessage(getString(R.string.delete_archive_dialog_message))//message

            setPositiveButton(getString(R.string.delete_archive_dialog_positive_btn))//ok button
            { dialogInterface, i ->
                SettingsManager.setMyArchive(this@NewsListActivity, HashSet())
                onBackPressedDispatcher.onBackPressed()
            }

            setNegativeButton(getString(R.string.delete_archive_dialog_neutral_btn))//cancel button
            { dialogInterface, i ->
            }
        }.create().apply {

            // The dialog's message and button views exist only after show(), so every lookup and
            // style change below must follow it.
            show()//show dialog
            window?.setBackgroundDrawableResource(R.drawable.bg_alert_dialog)

            val messageText = window?.findViewById<TextView>(android.R.id.message)!!
            val positiveBtn = window?.findViewById<Button>(android.R.id.button1)!!
            val negativeBtn = window?.findViewById<Button>(android.R.id.button2)!!

            positiveBtn.apply {
                // The margins are raw pixel values, so the spacing differs between screen
                // densities.
                val params = layoutParams as ViewGroup.MarginLayoutParams
                params.marginEnd = 20
                layoutParams = params
            }
            negativeBtn.apply {
                val params = layoutParams as ViewGroup.MarginLayoutParams
                params.marginEnd = 20
                layoutParams = params
            }
            positiveBtn.setTextColor(ContextCompat.getColor(this@NewsListActivity, R.color.main_color))
            negativeBtn.setTextColor(ContextCompat.getColor(this@NewsListActivity, R.color.main_color))

            messageText.typeface = Utils.getTypeface(this@NewsListActivity, Utils.TYPEFACE_REGULAR)
            positiveBtn.typeface = Utils.getTypeface(this@NewsListActivity, Utils.TYPEFACE_BOLD)
            negativeBtn.typeface = Utils.getTypeface(this@NewsListActivity, Utils.TYPEFACE_BOLD)

            messageText.textSize = 20f
            positiveBtn.textSize = 16f
            negativeBtn.textSize = 16f
        }
    }

    companion object {

        val TAG = NewsListActivity::class.java.simpleName
    }
}
