/*
 * A merge result either carries a WordEntity row to write or skips it.
 */
package com.miletor.app.data.sync

import com.miletor.app.data.db.WordEntity

sealed interface MergeOutcome {
    data class Write(val row: WordEntity) : MergeOutcome
    data object Skip : MergeOutcome
}
