/*
 * Holds a link, an image and a message as mutable strings.
 */
package com.calrodex.partizan.models.pojo

class Advert(
    var link: String,
    var image: String,
    var message: String)
