package com.miletor.app.data

import com.miletor.app.data.remote.CreateWordsData

/** 添加结果：[data] 及是否仅保存在本地 [localOnly]。 */
data class CreateOutcome(val data: CreateWordsData, val localOnly: Boolean)
