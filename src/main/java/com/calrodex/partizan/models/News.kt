/*
 * Models one news item and carries it between Android components as a Parcelable. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must always
 * change together. Identity rests on id alone, in both equals and hashCode. The article text is
 * split into articleParts on first use, and intro uses the first part to pick a lead paragraph.
 * Two chaining setters mark an item as an ad or a video slot.
 */
package com.calrodex.partizan.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.ArrayList
import java.util.Date
import java.util.Locale

class News : Parcelable {
    var id: Long? = null
    var image = ""
    var link = ""
    var title = ""
    var source = ""
    var hash = ""
    var region = ""
    var description = ""
    var category = ""
    var subcategory = ""
    var article = ""
    var articleParts = ArrayList<String>()
    var suggested = ""
    var images = ArrayList<String>()
    var videos = ArrayList<String>()
    var tags = ArrayList<String>()
    var suggestable: Boolean? = null
    var recommended: Boolean? = null
    var digested = false
    var notificationSent: Boolean? = false
    var notified = false
    var appDigestLevel = 0
    var hasSnippets = false
    var visits = 0
    var shares = 0
    var date: Date? = Date()
    var iCount = 0
    var vCount = 0
    var scCount = 0
    var isAd = false
    var isVideo =false

    constructor() {}

    /**
     * Nullable Long and Boolean fields come back through readValue, so a null written by
     * writeValue stays null. articleParts is not parcelled; splitArticleParts rebuilds it from
     * article when needed.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Long::class.java.classLoader) as? Long
        image = parcel.readString() ?: ""
        link = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        source = parcel.readString() ?: ""
        hash = parcel.readString() ?: ""
        region = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        category = parcel.readString() ?: ""
        subcategory = parcel.readString() ?: ""
        article = parcel.readString() ?: ""
        suggested = parcel.readString() ?: ""
        images = parcel.createStringArrayList() ?: ArrayList()
        videos = parcel.createStringArrayList() ?: ArrayList()
        tags = parcel.createStringArrayList() ?: ArrayList()
        suggestable = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        recommended = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        digested = parcel.readByte() != 0.toByte()
        notificationSent = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        notified = parcel.readByte() != 0.toByte()
        appDigestLevel = parcel.readInt()
        hasSnippets = parcel.readByte() != 0.toByte()
        visits = parcel.readInt()
        shares = parcel.readInt()
        iCount = parcel.readInt()
        vCount = parcel.readInt()
        scCount = parcel.readInt()
        val dateMillis = parcel.readLong()
        // -1 is the value writeToParcel writes for a null date, so it maps back to null here.
        date = if (dateMillis != -1L) Date(dateMillis) else null
        isAd = parcel.readByte() != 0.toByte()
        isVideo = parcel.readByte() != 0.toByte()
    }

    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (other !is News) return false
        // Two items whose ids are both null compare equal.
        return id == other.id
    }

    override fun hashCode(): Int {
        return try {
            // Follows equals, which compares the id alone, so equal items share a hash code.
            id.hashCode()
        } catch (e: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
            super.hashCode()
        }
    }
    /**
     * Picks a lead paragraph from description and the first article part.
     */
    val intro: String
        get(){
            return if(splitArticleParts.isEmpty()) {
                description
            }else if(TextUtils.isEmpty(description)){
                splitArticleParts[0]
            } else {
                val d = description
                val a = splitArticleParts[0]
                // For example, with d = "Partizan won the derby 2:1" and a = "PARTIZAN WON THE
                // DERBY 2:1 at home...", the first 20 characters match when lowercased, so a is
                // returned. If they differ, d wins.
                if(d.length > 20 && a.length > 20){
                    if(d.take(20).lowercase(Locale.ROOT)==a.take(20).lowercase(Locale.ROOT)){
                        a
                    }else d
                }else if(d.length > 20){
                    d
                }else if(a.length > 20){
                    a
                }else ""

            }
        }

    /**
     * This is a plain substring test on the image URL, so the path may appear anywhere in it.
     */
    val isImagePlaceholder: Boolean
        get() = image.contains("newsportal.example/assets/images/placeholders/")

    // Fills articleParts from the article text split on "[::]" when it is still empty.
    val splitArticleParts: List<String>
        get() {
            // The list is only filled while it is empty, so it is not rebuilt when article changes
            // later. If the article yields no non-empty pieces, it is rescanned on every call.
            if (articleParts.isEmpty()) {
                for (paragraph in article.split("[::]")) {
                    // Empty pieces are dropped, so "a[::][::]b" gives ["a", "b"].
                    if (paragraph.length > 0) {
                        articleParts.add(paragraph)
                    }
                }
            }
            return articleParts
        }


    /**
     * Returns the same instance so a call can be chained after construction, as in
     * News().setAdPlaceholder().
     */
    fun setAdPlaceholder(): News {
        isAd = true
        return this
    }
    fun setVideoNews(): News {
        isVideo = true
        return this
    }

    /**
     * The order here must match the parcel constructor field for field. Nullable values use
     * writeValue, and Booleans are written as a byte, 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(image)
        parcel.writeString(link)
        parcel.writeString(title)
        parcel.writeString(source)
        parcel.writeString(hash)
        parcel.writeString(region)
        parcel.writeString(description)
        parcel.writeString(category)
        parcel.writeString(subcategory)
        parcel.writeString(article)
        parcel.writeString(suggested)
        parcel.writeStringList(images)
        parcel.writeStringList(videos)
        parcel.writeStringList(tags)
        parcel.writeValue(suggestable)
        parcel.writeValue(recommended)
        parcel.writeByte(if (digested) 1 else 0)
        parcel.writeValue(notificationSent)
        parcel.writeByte(if (notified) 1 else 0)
        parcel.writeInt(appDigestLevel)
        parcel.writeByte(if (hasSnippets) 1 else 0)
        parcel.writeInt(visits)
        parcel.writeInt(shares)
        parcel.writeInt(iCount)
        parcel.writeInt(vCount)
        parcel.writeInt(scCount)
        // A null date is written as -1.
        parcel.writeLong(date?.time ?: -1L)
        parcel.writeByte(if (isAd) 1 else 0)
        parcel.writeByte(if (isVideo) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so the outer class gets the static CREATOR field that Android
     * looks up when it unparcels a News.
     */
    companion object CREATOR : Parcelable.Creator<News> {
        override fun createFromParcel(parcel: Parcel): News {
            return News(parcel)
        }

        /**
         * The array is created with null slots, which are filled as items are read.
         */
        override fun newArray(size: Int): Array<News?> {
            return arrayOfNulls(size)
        }
    }

}
