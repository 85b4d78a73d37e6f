/*
 * Holds one user's comment on a news item, with reaction and flag counters and a creation
 * timestamp.
 */
package com.calrodex.partizan.models

class Comment(var newsId:Long, var username:String, var message:String) {
    var id:Long = 0
    var likesCount = 0
    var dislikesCount = 0
    var flagCount = 0
    var isDeleted = false
    var timestamp = System.currentTimeMillis()
    var userId = ""
    var topic = ""
    var tags = ""
    var flagReason = ""
}
