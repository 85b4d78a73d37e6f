/*
 * Holds compile-time constants shared across the app: integer list type codes, tab and subcategory
 * label strings, string keys, and endpoint and API query values. Each one is a const val, so its
 * value is inlined wherever it is used, and callers must be recompiled after a value changes.
 */
package com.calrodex.partizan.helpers

object CONST {

    /**
     * The list type codes run from 1 to 9 with no gaps, and the sport section codes start at 20,
     * so the two groups stay apart while the first stays below 20.
     */
    const val TYPE_NOTIFICATIONS = 1
    const val TYPE_NEWS = 2
    const val TYPE_DIGESTED = 3
    const val TYPE_TRENDING = 4
    const val TYPE_VIDEOS = 5
    const val TYPE_ARCHIVE = 6
    const val TYPE_COMMENTED = 7
    const val TYPE_TOPIC = 8
    const val TYPE_BONUS = 9

    const val TYPE_FOOTBALL = 20
    const val TYPE_BASKETBALL = 21
    const val TYPE_OTHER_SPORTS = 22
    const val TYPE_FANS = 23
    const val TYPE_BETTING = 24
    const val TYPE_FUN = 25

    /**
     * The tab labels are not interchangeable with the subcategory values below. Football, betting
     * and other sports match, but basketball, fans and fun differ in diacritics or in the word
     * itself.
     */
    const val TAB_FOOTBALL = "fudbal"
    const val TAB_BASKETBALL = "košarka"
    const val TAB_FANS = "grobari"
    const val TAB_BETTING = "kladionica"
    const val TAB_FUN = "zabava"
    const val TAB_OTHER_SPORTS = "ostali sportovi"
    const val TAB_ALL_NEWS = "sve vesti"

    const val SUBCATEGORY_FOOTBALL = "fudbal"
    const val SUBCATEGORY_HANDBALL = "rukomet"
    const val SUBCATEGORY_VOLLEYBALL = "odbojka"
    const val SUBCATEGORY_BASKETBALL = "kosarka"
    const val SUBCATEGORY_FIGHT = "borilacki"
    const val SUBCATEGORY_TENNIS = "tenis"
    const val SUBCATEGORY_ATHLETICS = "atletika"
    const val SUBCATEGORY_FANS = "navijaci"
    const val SUBCATEGORY_BETTING = "kladionica"
    const val SUBCATEGORY_WATER_POLO = "vaterpolo"
    const val SUBCATEGORY_FUN = "sport-zabava"
    const val SUBCATEGORY_OTHER_SPORTS = "ostali sportovi"
    const val SUBCATEGORY_UNCATEGORIZED = "sport-nekategorisano"

    /**
     * Each key value here is distinct, so storing several of them in one key-value container never
     * overwrites another.
     */
    const val NEWS_ITEM = "news_item"
    const val NEWS_ID = "news_id"
    const val NEWS_TAG = "news_tag"
    const val NEWS_CATEGORY = "news_category"
    const val NEWS_SUBCATEGORY = "news_subcategory"
    const val NEWS_LIST_TYPE = "news_list_type"
    const val EMBEDDED_LINK = "embedded_link"
    const val MAIN_IMAGE = "main_image"
    const val VIDEO_POSITION = "video_position"
    const val VIDEO_URL = "video_url"
    const val SCROLL_TO_COMMENT = "scroll_to_comment"

    /**
     * BASE_IMAGE_URL has no scheme prefix, unlike the other URL values, so it cannot be opened as
     * an address on its own.
     */
    const val BASE_URL = "https://newsapp.example"
    const val BASE_IMAGE_URL = "newsimages.example"
    const val PLAY_STORE_MOBILE_URL = "https://play.google.com/store/apps/details?id=com.example.newsapp"
    const val PRIVACY_POLICY_URL = "https://newsapp.example/policy"
    const val API_TAG = "partizan"
    /**
     * API_TAG_FANS has the same value as TAB_FANS.
     */
    const val API_TAG_FANS = "grobari"
    const val API_REGION = "rs"
    const val API_CATEGORY = "sport"
    const val API_OTHER_CATEGORIES = ""
    const val WEB_SITE = "Crno-beli Info"

}
