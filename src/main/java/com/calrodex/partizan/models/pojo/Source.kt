/*
 * Holds three mutable non-null strings: source, display and icon.
 */
package com.calrodex.partizan.models.pojo

class Source(var source: String, var display: String, var icon: String)
