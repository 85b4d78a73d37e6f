/*
 * Groups one response's fields: a message, counts, several News lists, settings and a single News,
 * all null or zero until set.
 */
package com.calrodex.partizan.models

import com.calrodex.partizan.models.pojo.ApiSettings

import java.util.ArrayList

class Data {
    var message: String? = null
    var results = 0
    var millis: Long = 0
    var newsList: ArrayList<News>? = null
    var bonusList1: ArrayList<News>? = null
    var bonusList2: ArrayList<News>? = null
    var headlines: ArrayList<News>? = null
    var settings: ApiSettings? = null
    var news: News? = null
}
