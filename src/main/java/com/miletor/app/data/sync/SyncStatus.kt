/*
 * Bundles one snapshot of sync state. The defaults describe an online link with nothing pending,
 * no error and no sync yet.
 */
package com.miletor.app.data.sync

import com.miletor.app.data.local.PendingBreakdown
import com.miletor.app.data.local.PullStats

/** 同步状态聚合。 */
data class SyncStatus(
    val link: LinkState = LinkState.ONLINE,
    val lastSyncAt: Long? = null,
    val pending: PendingBreakdown = PendingBreakdown(0, 0, 0),
    val lastError: String? = null,
    val lastPull: PullStats? = null
) {
    val pendingTotal: Int get() = pending.total
}
