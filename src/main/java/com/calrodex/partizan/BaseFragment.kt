/*
 * Base fragment that builds tab titles and icons from category type constants, shows error or
 * retry UI, and shows snackbars. For sport types it has no mapping for, it defers to the hosting
 * BaseActivity. Subclasses must assign mLoader, mReloadBtn and mScreenMessage before
 * showErrorMessage runs. showErrorMessage uses an ApiSettings error message and action URL when
 * one is given, and otherwise a network-dependent message.
 */
package com.calrodex.partizan

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.DeviceInfo
import com.calrodex.partizan.models.pojo.ApiSettings
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Base fragment class
 */
open class BaseFragment : Fragment() {

    /**
     * Taken from App.get() when the fragment is constructed, not when it is attached.
     */
    val mApp: App = App.get()

    /**
     * Hidden only when settings are present in showErrorMessage.
     */
    lateinit var mLoader: com.tuyenmonkey.mkloader.MKLoader

    lateinit var mReloadBtn: AppCompatButton

    lateinit var mScreenMessage: AppCompatTextView

    /**
     * Returns an empty string when the host is not a BaseActivity.
     */
    fun getSubcategoryTitle(type: Int): String {
        return if (activity is BaseActivity) (activity as BaseActivity).getSubcategory(type) else ""
    }

    /**
     * Notification, news and bonus tabs have their own icons here. Other types use the activity's
     * mapping, and ic_news is the fallback when the host is not a BaseActivity.
     */
    fun getTabIcon(type: Int): Int {
        return when (type) {
            CONST.TYPE_NOTIFICATIONS -> R.drawable.ic_notifications
            CONST.TYPE_NEWS -> R.drawable.ic_news
            CONST.TYPE_BONUS -> R.drawable.ic_bonus
            else -> {
                if (activity is BaseActivity) (activity as BaseActivity).getSubcategoryIcon(type) else R.drawable.ic_news
            }
        }
    }

    fun getTabTitle(type: Int): String {
        return when (type) {
            CONST.TYPE_NOTIFICATIONS -> ""
            CONST.TYPE_NEWS -> "sve vesti"
            // Throws if App.tabOption is null when a bonus tab is built.
            CONST.TYPE_BONUS -> mApp.tabOption!!.title
            CONST.TYPE_FOOTBALL -> "fudbal"
            // These labels are shown to the user. They are separate from the query values that
            // getSubcategory returns, and only types not listed here fall through to it.
            CONST.TYPE_BASKETBALL -> "ko\u0161arka"
            CONST.TYPE_OTHER_SPORTS -> "ostali sportovi"
            CONST.TYPE_FANS -> "grobari"
            CONST.TYPE_BETTING -> "kladionica"
            CONST.TYPE_FUN -> "zabava"
            else -> getSubcategoryTitle(type)
        }
    }

    /**
     * Both checks are needed before calling requireContext or getString in the callbacks below.
     */
    val isLive: Boolean
        get() = activity != null && isAdded

    override fun onResume() {
        super.onResume()
        FirebaseCrashlytics.getInstance().setCustomKey("fragment", javaClass.simpleName)
    }

    /**
     * With null settings the message depends on connectivity, the loader stays as it is, and no
     * click listener is set here. With settings, the server's text and button action are used and
     * the loader is hidden.
     */
    fun showErrorMessage(settings: ApiSettings?) {
        if (!isLive) return
        if (settings == null) {
            mScreenMessage.text = getString(if (DeviceInfo.isNetworkAvailable(requireContext())) R.string.message_server_error else R.string.message_no_internet)
            mReloadBtn.text = getString(R.string.label_try_again)
        } else {
            mScreenMessage.text = settings.errorMessage
            mReloadBtn.text = settings.errorButtonText
            mReloadBtn.setOnClickListener { openErrorButtonUrl(settings) }
            mLoader.visibility = View.GONE
        }
        mScreenMessage.visibility = View.VISIBLE
        mReloadBtn.visibility = View.VISIBLE
    }

    /**
     * requireView throws if the fragment has no view yet.
     */
    fun showSnackbar(message: String) {
        val snackbar = Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG)
        snackbar.setBackgroundTint(ContextCompat.getColor(requireContext(), R.color.main_color))
        snackbar.setTextColor(Color.WHITE)
        snackbar.show()
    }

    /**
     * Does nothing when offline. Any failure to start the view intent, such as no app to handle
     * the URL, shows a toast and is recorded.
     */
    private fun openErrorButtonUrl(settings: ApiSettings) {
        try {
            if (DeviceInfo.isNetworkAvailable(requireContext())) {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(settings.errorButtonActionUrl)))
            }
        } catch (t: Throwable) {
            Toast.makeText(requireContext(), R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(t)
            t.printStackTrace()
        }
    }

    companion object {
        val TAG: String = BaseFragment::class.java.simpleName
    }
}
