package com.miletor.app.data.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 从同步状态流派生一个 [LinkState] 流。 */
fun Flow<SyncStatus>.linkStateOf(): Flow<LinkState> = map { it.link }
