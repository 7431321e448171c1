package com.miletor.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 间距与固定尺寸（dp）。
 */
object Spacing {
    /**
     * Half a dp is one physical pixel on a 2x-density screen, so dividers stay as thin as
     * possible.
     */
    val hairline = 0.5f.dp   // 分隔线/描边
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val base = 16.dp         // 单位间距
    val lg = 20.dp
    val xl = 24.dp
    val sectionGap = 32.dp   // 区块（组）间距
    val navBar = 44.dp       // 导航栏高度
    val tabBar = 49.dp       // 底部 Tab 栏高度
    val rowHeight = 44.dp    // 列表行高度
    val buttonHeight = 50.dp // 按钮高度
    val screenInset = 16.dp  // 屏幕水平内边距
    val groupInset = 16.dp   // 分组容器内边距
}
