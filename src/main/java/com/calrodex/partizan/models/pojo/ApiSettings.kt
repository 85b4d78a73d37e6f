/*
 * Gathers on/off flags, integer limits, position arrays, texts and nested objects into one mutable
 * holder.
 */
package com.calrodex.partizan.models.pojo

import java.util.ArrayList

/**
 * A plain class gets no generated equals, so two instances compare by identity, and the IntArray
 * fields compare by reference too.
 */
class ApiSettings(
    var enabled: Boolean,
    var adsEnabled: Boolean,
    var nativeAdsEnabled: Boolean,
    var appOpenAdEnabled: Boolean,
    var collapsibleAdsEnabled: Boolean,
    var interstitialAdsEnabled: Boolean,
    var interstitialAdPointsLimit: Int,
    var adPositions: IntArray,
    var videoPositions: IntArray,
    var commentsEnabled: Boolean,
    var versionCode: Int,
    var newsDensity: Int,
    var errorMessage: String,
    var errorButtonText: String,
    var errorButtonActionUrl: String,
    var socialNetworks: ArrayList<SocialNetwork>,
    var advert: Advert,
    var sourcesJson: String,
    var popularTags: ArrayList<String>,
    var website: String,
    var tabOption: TabOption
)
