/*
 * Pairs an id with a message, both mutable non-null strings.
 */
package com.calrodex.partizan.models.pojo

class Issue(
    var id: String,
    var message: String
)
