package com.alvafen.app.settings.model

/** The red, green, blue and white channels (0..255) of an item and the resulting colour. */
class RGBWViewDataItem {
    var r: Int = 0
    var g: Int = 0
    var b: Int = 0
    var w: Int = 0
    var color: Int = 0
}
