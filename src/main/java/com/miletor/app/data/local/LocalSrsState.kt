/*
 * Holds one card's review state, and the default values satisfy isNewWord.
 */
package com.miletor.app.data.local

data class LocalSrsState(
    val stage: Int = 0, val ease: Double = 2.5, val intervalDays: Int = 0,
    val stability: Double = 0.0, val repetitions: Int = 0, val lapses: Int = 0,
    val dueDate: String = "", val mastered: Int = 0,
)
