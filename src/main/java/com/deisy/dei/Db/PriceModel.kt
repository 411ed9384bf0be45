/*
 * One stored price row. Every field, buy and sell included, is a string defaulting to empty.
 */
package com.deisy.dei.Db

class PriceModel {
    var id: String = ""
    var buy: String = ""
    var sell: String = ""
    var name: String = ""
    var country: String = ""
    var updateAt: String = ""
    var createdAt: String = ""
    var type: String = ""
    var state: String = ""
}
