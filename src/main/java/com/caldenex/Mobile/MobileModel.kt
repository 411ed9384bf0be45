/*
 * One phone listing's id, name, price and image, all strings defaulting to empty.
 */
package com.caldenex.Mobile

class MobileModel {
    var id: String = ""
    var name: String = ""
    var price: String = ""
    var img: String = ""
}
