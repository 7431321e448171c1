package com.miletor.app.data.local

/** 抽题候选词。 */
data class QueueCandidate(
    val wordId: Long,
    val dueDate: String,
    val stage: Int,
    val ease: Double,
    val repetitions: Int,
    val lapses: Int,
    val mastered: Int,
    val createdAt: String,
)
