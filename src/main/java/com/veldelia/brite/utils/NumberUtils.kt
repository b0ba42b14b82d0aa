/*
 * Rounds Doubles to fixed decimal places, either as formatted text or as a Double value.
 */
package com.veldelia.brite.utils

import kotlin.math.pow

fun Double.roundTo2DecimalPlaces(): String {
    return "%.2f".format(this)
}



fun Double.toFixedTwoDecimalplaces():Double =
        Math.round(this * 10.0.pow(2)) / 10.0.pow(2)

fun Double.roundToDecimalPlaces(digits: Int): String {
    return "%.${digits}f".format(this)
}
