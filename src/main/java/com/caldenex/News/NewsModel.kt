/*
 * One news item's id, title, image and creation time, all strings defaulting to empty.
 */
package com.caldenex.News

class NewsModel {
    var id: String = ""
    var title: String = ""
    var img: String = ""
    var created_at: String = ""
}
