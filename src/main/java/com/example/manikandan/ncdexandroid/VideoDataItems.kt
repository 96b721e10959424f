/*
 * Holds one video's publish date, title, id and thumbnail address.
 */
package com.example.manikandan.ncdexandroid

data class VideoDataItems (

    var publishedAt: String,
    var title: String,
    var videoId: String,
    var imageURL:String
)
