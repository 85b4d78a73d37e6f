/*
 * Holds five mutable non-null strings: title, iconUrl, tag, category and subcategory.
 */
package com.calrodex.partizan.models.pojo

class TabOption(
    var title: String,
    var iconUrl: String,
    var tag: String,
    var category: String,
    var subcategory: String,
)
