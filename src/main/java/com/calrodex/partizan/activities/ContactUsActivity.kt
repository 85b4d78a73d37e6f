/*
 * Shows a contact form and a few outbound links. When Send is tapped, the form is validated and
 * sendReport builds an HTML body: the app version code, the user id, a separator, then one
 * paragraph per labelled field. It posts that body through the network service, and a successful
 * response swaps the form for the success message. The website, Play Store and privacy links open
 * an ACTION_VIEW intent only while the network is available; failures are shown as a toast and
 * recorded in Crashlytics. bindViews must run after setContentView, because every lateinit view is
 * assigned there and all the listeners in onCreate read them.
 */
package com.calrodex.partizan.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.calrodex.partizan.BaseActivity
import com.calrodex.partizan.BuildConfig
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.DeviceInfo
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.pojo.Issue
import com.calrodex.partizan.services.AppNetworkService
import com.calrodex.partizan.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactUsActivity : BaseActivity() {
    companion object { val TAG = ContactUsActivity::class.java.simpleName }

    lateinit var mHeaderTitleTxt: AppCompatTextView
    lateinit var mUsernameTxt: AppCompatEditText
    lateinit var mUserEmailTxt: AppCompatEditText
    lateinit var mMessageTxt: AppCompatEditText
    lateinit var mSendBtn: AppCompatTextView
    lateinit var emailTxt: AppCompatTextView
    lateinit var mSuccessTxt: AppCompatTextView
    lateinit var mWebTxt: AppCompatTextView
    lateinit var mPlayStoreTxt: AppCompatTextView
    lateinit var mPrivacyPolicyTxt: AppCompatTextView
    lateinit var mHeaderBackBtn: AppCompatImageButton
    lateinit var mContactFormLayout: LinearLayout
    lateinit var mHeaderShareBtn: AppCompatImageButton

    /**
     * Looks up every view in activity_contact and must be called after setContentView; reading any
     * of these lateinit fields before this throws UninitializedPropertyAccessException.
     */
    fun bindViews() {
        mHeaderTitleTxt = findViewById(R.id.header_title_txt)
        mUsernameTxt = findViewById(R.id.contact_user_name)
        mUserEmailTxt = findViewById(R.id.contact_user_email)
        mMessageTxt = findViewById(R.id.contact_user_message)
        mSendBtn = findViewById(R.id.contact_send)
        emailTxt = findViewById(R.id.contact_email)
        mSuccessTxt = findViewById(R.id.contact_success)
        mWebTxt = findViewById(R.id.contact_web)
        mPlayStoreTxt = findViewById(R.id.contact_play_store)
        mPrivacyPolicyTxt = findViewById(R.id.contact_privacy_policy)
        mHeaderBackBtn = findViewById(R.id.header_back_btn)
        mContactFormLayout = findViewById(R.id.contact_layout)
        mHeaderShareBtn = findViewById(R.id.header_share_btn)

        // setRawInputType sets the keyboard's input class without replacing the field's key
        // listener.
        mMessageTxt.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // INVISIBLE rather than GONE keeps the share button's space in the shared header layout,
        // so the title stays where it is.
        mHeaderShareBtn.visibility = View.INVISIBLE

        // Both the system back gesture and the header back button (which calls the dispatcher) end
        // here, so they share the reverse slide animation.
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
        setContentView(R.layout.activity_contact)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
        bindViews()

        // The success text starts hidden, and only a successful response in sendReport reveals it.
        mSuccessTxt.visibility = View.GONE

        mHeaderTitleTxt.text = getString(R.string.label_contact_us).uppercase()
        mSendBtn.setOnClickListener {
            val name = mUsernameTxt.text.toString()
            val email = mUserEmailTxt.text.toString()
            val message = mMessageTxt.text.toString()

            // Checks stop at the first failure, so only one toast appears; name and email only
            // need to be non-empty, and the email format is not checked.
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.label_enter_name, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (email.isEmpty()) {
                Toast.makeText(this, R.string.label_enter_email, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The message needs at least 10 characters: "short text" (10) passes, "too short" (9)
            // is rejected.
            if (message.length < 10) {
                Toast.makeText(this, R.string.message_error_enter_message, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Each value is prefixed with a label so it reads clearly as its own paragraph in the
            // report body; the archive string is always sent as the fourth entry.
            sendReport("NAME: $name", "EMAIL: $email", "MESSAGE: $message", "ARCHIVE: " + SettingsManager.getMyArchiveString(this))
        }

        val web = SettingsManager.getWebsite(this, false)

        // An empty website setting hides the link entirely instead of leaving a dead button.
        if (web.isEmpty()) { mWebTxt.visibility = View.GONE }
        else {
            mWebTxt.setOnClickListener {
                try {
                    // With no network the tap does nothing and shows no message.
                    if (DeviceInfo.isNetworkAvailable(this)) {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(web)))
                        mApp.logEvent(TAG, getString(R.string.event_web))
                    }
                } catch (e: Throwable) {
                    Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        }

        mPlayStoreTxt.setOnClickListener {
            try {
                if (DeviceInfo.isNetworkAvailable(this)) {
                    val weblink = "https://play.google.com/store/apps/details?id=com.calrodex.partizan"
                    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(weblink)))
                    mApp.logEvent(TAG, getString(R.string.event_play_store))
                }
            } catch (e: Throwable) {
                Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
        mPrivacyPolicyTxt.setOnClickListener {
            try {
                if (DeviceInfo.isNetworkAvailable(this)) {
                    val weblink = "https://company.example/policy"
                    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(weblink)))
                    mApp.logEvent(TAG, getString(R.string.event_privacy_policy))
                }
            } catch (e: Throwable) {
                Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }

        // Routes through the dispatcher so the callback registered in bindViews handles the finish
        // and the animation.
        mHeaderBackBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    /**
     * Disables Send first so repeated taps cannot queue duplicate reports while the request is
     * pending; only onFailure re-enables it, and on success it stays disabled because the form is
     * hidden.
     */
    fun sendReport(vararg data: String) {
        mSendBtn.isEnabled = false
        val htmlBody = StringBuilder()
        htmlBody.append("<p>APP: com.calrodex.partizan (v${BuildConfig.VERSION_CODE})</p>")
        htmlBody.append("<p>USER: " + Utils.getUserId(this) + "</p>")
        htmlBody.append("<p>----------------------------------------</p>")
        // The varargs are written in call order, one paragraph each, after the fixed header lines.
        for (s in data) {
            htmlBody.append("<p>$s</p>")
        }
        val finalData = htmlBody.toString()
        Utils.log(TAG, finalData)

        showProgressDialog()

        // enqueue runs the request asynchronously, and on Android, Retrofit delivers the callbacks
        // on the main thread, so they may change views directly.
        ServiceGenerator.createService(AppNetworkService::class.java).reportIssue(Issue("0", finalData))
            .enqueue(object : Callback<String> {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    cancelProgressDialog()
                    mSendBtn.isEnabled = true
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    cancelProgressDialog()

                    try {
                        // A non-2xx response goes through onFailure, so it gets the same handling
                        // as a network error: the button is re-enabled and the exception is
                        // recorded.
                        if (response.isSuccessful) {
                            mContactFormLayout.visibility = View.GONE
                            mSuccessTxt.visibility = View.VISIBLE
                        } else {
                            onFailure(call, java.lang.Exception("$TAG.contact() ${call.request().url}}"))
                        }
                    } catch (e: java.lang.Exception) {
                        onFailure(call, e)
                    }

                }

            })
    }
}
