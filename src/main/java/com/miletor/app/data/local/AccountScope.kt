package com.miletor.app.data.local

import com.miletor.app.data.TokenStore

/** 账号作用域领养 */
class AccountScope(
    private val tokenStore: TokenStore,
    private val store: LocalStore,
) {
    /** 当前作用域 = 当前已登录账号的 userId；未登录为 0L（即 user 0） */
    fun current(): Long = tokenStore.userId

    /**
     * 登录时领养作用域：
     * - [userId] 非正，或记录作用域未变（同号重登）→ 不动（返回 false）
     * - 记录作用域为 0（首次登录）→ 把匿名期 user 0 数据领养给 [userId]（返回 false）
     * - 记录作用域为其它旧号 → 旧号作用域的数据**无条件抹除**，再切到 [userId]（返回 true）
     */
    suspend fun adopt(userId: Long): Boolean {
        if (userId <= 0L) return false
        val prev = current()
        if (prev == userId) return false// 同号重登，不动。
        if (prev == 0L) {
            // 匿名期(user 0)产出领养给新号
            store.retargetUser(0, userId)
            tokenStore.userId = userId
            return false
        }
        // 换号：无条件抹除旧号学习数据
        store.clearScopeRows(prev)
        tokenStore.userId = userId
        return true
    }
}
