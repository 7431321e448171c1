/*
 * Plain result row pairing an initial string with an integer n.
 */
package com.miletor.app.data.db

data class InitialCountRow(val initial: String, val n: Int)
