/*
 * Mutable holder for a location, with coordinates kept as strings.
 */
package com.calrodex.partizan.models.pojo

class User(
        var country: String,
        var city: String,
        var latitude: String,
        var longitude: String)
