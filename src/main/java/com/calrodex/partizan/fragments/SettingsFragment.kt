/*
 * Builds the settings screen and keeps its controls in step with SettingsManager. onCreateView
 * inflates the layout and binds the view fields. onViewCreated then restores the saved font size
 * and notification choice before it attaches listeners that write user changes back. The contact
 * and archive buttons start activities and log an event. updateSources fills a list of per-source
 * switches, sorted by key, only when mApp.isGreen; each switch adds or removes its source and then
 * calls mApp.checkMySources. The lateinit view fields are set in onCreateView, and onViewCreated
 * and updateSources read them.
 */
package com.calrodex.partizan.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.calrodex.partizan.BaseFragment
import com.calrodex.partizan.R
import com.calrodex.partizan.activities.ContactUsActivity
import com.calrodex.partizan.activities.NewsListActivity
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import java.util.Collections
import java.util.Locale

class SettingsFragment : BaseFragment() {

    /**
     * updateSources adds its rows here, and it builds rows only while this layout is empty, so a
     * repeated call does not add them twice.
     */
    lateinit var sourcesLayout: LinearLayout
    lateinit var sourcesLayoutTitle: AppCompatTextView
    lateinit var notificationsCheckBox: AppCompatCheckBox
    lateinit var contactUs: AppCompatTextView
    lateinit var archiveButton: AppCompatTextView
    lateinit var textSizeGroup: RadioGroup
    lateinit var headerIcon: AppCompatImageView
    lateinit var headerTitle: AppCompatTextView

    companion object {

        val TAG: String = SettingsFragment::class.java.simpleName

        /**
         * The arguments Bundle is empty, and onCreate reads nothing from it.
         */
        @JvmStatic
        fun newInstance(): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

        /**
         * Starts ContactUsActivity from the fragment's activity and logs an event under this
         * fragment's TAG together with that activity's TAG.
         */
        private fun openContactUs(fragment: SettingsFragment, view: View) {
            fragment.startActivity(Intent(fragment.activity, ContactUsActivity::class.java))
            fragment.mApp.logEvent(TAG, ContactUsActivity.TAG)
        }

        private fun openNewsArchive(fragment: SettingsFragment, view: View) {
            val archiveIntent = Intent(fragment.activity, NewsListActivity::class.java)
            // The CONST.TYPE_ARCHIVE value travels to the started activity under the
            // CONST.NEWS_LIST_TYPE key.
            archiveIntent.putExtra(CONST.NEWS_LIST_TYPE, CONST.TYPE_ARCHIVE)
            fragment.startActivity(archiveIntent)
            fragment.mApp.logEvent(TAG, NewsListActivity.TAG)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        mApp.logEvent(TAG)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        Utils.log(TAG, "onCreateView")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        sourcesLayout = view.findViewById(R.id.settings_sources)
        sourcesLayoutTitle = view.findViewById(R.id.settings_sources_title)
        notificationsCheckBox = view.findViewById(R.id.settings_notifications_checkbox)
        contactUs = view.findViewById(R.id.settings_contact_us_title)
        archiveButton = view.findViewById(R.id.settings_archive_btn)
        textSizeGroup = view.findViewById(R.id.settings_text_size_rg)
        headerTitle = view.findViewById(R.id.header_title)
        headerIcon = view.findViewById(R.id.header_icon)
        headerIcon.setImageDrawable(ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_settings))
        // Locale.ROOT keeps the uppercasing the same on every device locale, for example Turkish,
        // where lowercase i would otherwise become a dotted capital.
        headerTitle.text = getString(R.string.label_settings).uppercase(Locale.ROOT)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Utils.log(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // When isLive is false, no saved values are restored and no listeners are attached.
        if (!isLive) {
            return
        }

        val currentFontSize = SettingsManager.getFontSize(requireContext())
        // The buttons are picked by position 0 to 3, so the layout must order them small, default,
        // large, huge. A stored size that matches none of the four leaves no button checked.
        when {
            currentFontSize == Utils.FONT_SIZE_SMALL -> (textSizeGroup.getChildAt(0) as RadioButton).isChecked = true
            currentFontSize == Utils.FONT_SIZE_DEFAULT -> (textSizeGroup.getChildAt(1) as RadioButton).isChecked = true
            currentFontSize == Utils.FONT_SIZE_LARGE -> (textSizeGroup.getChildAt(2) as RadioButton).isChecked = true
            currentFontSize == Utils.FONT_SIZE_HUGE -> (textSizeGroup.getChildAt(3) as RadioButton).isChecked = true
        }
        // This listener is attached after the restore above, so the programmatic check does not
        // call setFontSize again. It maps by button id, not by position.
        textSizeGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.settings_text_size_small_rb ->
                    SettingsManager.setFontSize(requireContext(), Utils.FONT_SIZE_SMALL)
                R.id.settings_text_size_default_rb ->
                    SettingsManager.setFontSize(requireContext(), Utils.FONT_SIZE_DEFAULT)
                R.id.settings_text_size_large_rb ->
                    SettingsManager.setFontSize(requireContext(), Utils.FONT_SIZE_LARGE)
                R.id.settings_text_size_huge_rb ->
                    SettingsManager.setFontSize(requireContext(), Utils.FONT_SIZE_HUGE)
            }
        }
        contactUs.setOnClickListener { view1: View -> openContactUs(this, view1) }
        archiveButton.setOnClickListener { view1: View -> openNewsArchive(this, view1) }
        // The value is set before the listener is attached, so restoring the saved choice does not
        // write it back.
        notificationsCheckBox.isChecked = SettingsManager.shouldShowNotifications(mApp)
        notificationsCheckBox.setOnCheckedChangeListener { view1, isChecked ->
            SettingsManager.setShowNotifications(mApp, isChecked)
        }
        updateSources()

    }

    fun updateSources() {
        if (!isLive) return
        if (mApp.isGreen) {
            // Rows are built only when the layout has no rows and sourcesMap has entries. If the
            // map is empty on the first call, a later call after it fills will build the rows.
            if (sourcesLayout.childCount == 0 && !mApp.sourcesMap.isEmpty()) {
                val mySources = SettingsManager.getMySources(mApp)
                val sources: ArrayList<String> = ArrayList()
                for (source in mApp.sourcesMap.keys) {
                    // The non-null assertion throws if sourcesMap holds a null key.
                    sources.add(source!!)
                }
                // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
                Collections.sort(sources)
                for (source in sources) {
                    val view = requireActivity().layoutInflater.inflate(R.layout.item_source,
                        sourcesLayout, false) as RelativeLayout
                    val logo = view.findViewById<AppCompatImageView>(R.id.switch_favicon)
                    Utils.loadImageUrl(mApp.getSourceIcon(source), logo, false, null)
                    val switch = view.findViewById<SwitchCompat>(R.id.switch_text)
                    // The tag keeps the raw source key while the text shows the display name. The
                    // listener reads the tag, so the key is what gets stored.
                    switch.tag = source
                    switch.text = mApp.getDisplaySource(source)
                    switch.isChecked = mySources.contains(source)
                    switch.setOnCheckedChangeListener(object :
                        CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                            // The switch can fire after the fragment stops being live, and
                            // requireActivity would then throw.
                            if (!isLive) return
                            if (isChecked) {
                                SettingsManager.addSource(requireActivity(), buttonView.tag.toString())
                            } else {
                                SettingsManager.removeSource(requireActivity(), buttonView.tag.toString())
                            }
                            // mApp re-evaluates the chosen sources after each single toggle.
                            mApp.checkMySources()
                        }
                    })
                    sourcesLayout.addView(view)
                }
            }
            // The title is shown even when no rows were built, for example when sourcesMap is
            // empty.
            sourcesLayoutTitle.visibility = View.VISIBLE
        } else {
            // Only the title is hidden here; any rows that were already added stay in
            // sourcesLayout.
            sourcesLayoutTitle.visibility = View.GONE
        }
    }
}
