/*
 * Mutable holder for one news entry's text, date, image and link.
 */
package com.example.manikandan.ncdexandroid

data class NewsDataItems(
    var title: String,
    var description: String,
    var published_date: String,
    var imageURL: String,
    var url: String
)
