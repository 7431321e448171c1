package com.miletor.app.data.local

/** 队列条目。 */
data class QueueItem(
    val wordId: Long,
    val quizType: String,
    val bucket: String,
)
