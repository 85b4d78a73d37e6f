/*
 * Holds app-wide string constants: current and old site hosts and image buckets, web links built
 * from BASE_URL, API identifiers, and tab labels. All are const val, so the compiler inlines each
 * value where it is used.
 */
package com.calrodex.partizan.helpers

object Constants {

    const val BASE_URL = "http://newsportal.example"
    const val BASE_URL_OLD = "http://oldnews.example"
    const val BUCKET_IMAGE = "cdn.newsportal.example"
    const val BUCKET_IMAGE_OLD = "cdn.oldnews.example"
    const val PRIVACY_POLICY_URL = "$BASE_URL/pravila"
    const val APP_WEB_URL = "$BASE_URL/app/partizan"
    const val API_TAG = "partizan"
    const val API_APP_ID = "com.example.partizan"
    const val API_REGION = "rs"
    /**
     * Embeds API_APP_ID, so changing the app id changes this link too.
     */
    const val PLAY_STORE_MOBILE_URL = "https://play.google.com/store/apps/details?id=$API_APP_ID"


    const val TAB_NEWS = "sve vesti"
    const val TAB_SETTINGS = "postavke"
    const val TAB_FOOTBALL = "fudbal"
    const val TAB_FANS = "navijaci"
    const val TAB_BASKETBALL = "kosarka"
    const val TAB_HANDBALL = "rukomet"
    const val TAB_VOLLEYBALL = "odbojka"
    const val TAB_WATER_POLO = "vaterpolo"
    const val TAB_OLYMPICS = "olimpijada"
    const val TAB_WINTER = "zimski"
    const val TAB_OTHER = "ostali sportovi"
    const val TAB_BETTING = "kladionica"
    const val TAB_FIGHT = "borilacki"
    const val TAB_FUN = "sport-zabava"
    const val TAB_ATHLETICS = "atletika"
    const val TAB_AUTOMOTO = "automoto"
    const val TAB_TENNIS = "tenis"
}
