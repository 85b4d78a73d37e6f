/*
 * Holds a logo, link and message string for one entry.
 */
package com.calrodex.partizan.models.pojo

class SocialNetwork(
    var logo: String,
    var link: String,
    var message: String)
