/*
 * Pages through a list of image URLs, with one zoomable TouchImageView per page. Each page is
 * inflated when the pager asks for it and loads the large version of its image. The page view
 * itself is returned as the key object, so isViewFromObject compares by identity and destroyItem
 * removes that same view.
 */
package com.calrodex.partizan.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.calrodex.partizan.App
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.TouchImageView
import com.calrodex.partizan.helpers.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SimpleGalleryAdapter(private val mApp: App, private val imagesList: List<String>) : PagerAdapter() {

    companion object {
        val TAG: String = SimpleGalleryAdapter::class.java.simpleName
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Exceptions from the base finishUpdate are recorded to Crashlytics and swallowed, so the
     * pager does not crash.
     */
    override fun finishUpdate(container: ViewGroup) {
        try {
            super.finishUpdate(container)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    override fun getCount(): Int {
        return imagesList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The inflater comes from the application context, so the layout is inflated with the
        // application's theme and not an activity's.
        val inflater = mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because the view is added to the container explicitly below.
        val itemView = inflater.inflate(R.layout.item_gallery, container, false)

        val imageView = itemView.findViewById<TouchImageView>(R.id.gallery_image_view)

        val url = Utils.prepareImage(imagesList[position], Utils.IMAGE_LARGE)

        Utils.loadImageUrl(url, imageView, true, null)

        container.addView(itemView)

        return itemView
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
