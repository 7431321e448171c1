/*
 * Shows a Compose alert dialog offering the update described by an UpdateInfo, plays an entrance
 * animation, and runs a download-then-install flow. Remembered local state holds a downloading
 * flag, a percent progress value and an optional error message. The confirm button starts a
 * coroutine that calls ApkInstaller.downloadAndVerify, writes progress into that state, and passes
 * a verified file to ApkInstaller.launchInstall. While the update is mandatory or a download is
 * running, outside dismissal and both dismiss buttons are disabled, so the caller's two callbacks
 * can only fire when neither is true.
 */
package com.miletor.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.app.data.ApkInstaller
import com.miletor.app.data.UpdateInfo
import com.miletor.app.ui.theme.Motion
import com.miletor.app.ui.theme.Palette
import kotlinx.coroutines.launch

/**
 * 线上版本更新确认对话框：
 *  - 显示当前版本 / 最新版本 / 发布说明 / 安装包大小
 *  - "立即更新" 按钮下载并触发安装；"关闭本次" / "一周内不再提示" 交给调用方处理
 *  - 强制更新时只能"立即更新"，不允许关闭
 */
@Composable
fun UpdatePromptDialog(
    info: UpdateInfo,
    onDismissThisTime: () -> Unit,
    onSnoozeSevenDays: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values are remembered, so they survive recomposition but reset if the dialog leaves
    // composition and is shown again.
    var downloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    val animationsEnabled = Motion.animationsEnabled()
    // When animations are disabled, entered starts true, so scale and alpha sit at 1 from the
    // first frame. Otherwise it starts false, and the effect below flips it, which makes both
    // animations run from their initial values to 1.
    var entered by remember { mutableStateOf(!animationsEnabled) }
    // The effect only ever sets entered to true. Keying it on animationsEnabled reruns it if that
    // setting changes.
    LaunchedEffect(animationsEnabled) { entered = true }
    val scale by animateFloatAsState(
        targetValue = if (entered) 1f else Motion.DialogInitialScale,
        animationSpec = Motion.outBackSpec(Motion.Base),
        label = "updateDialogScale",
    )
    val alpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = Motion.baseSpec(),
        label = "updateDialogAlpha",
    )

    // Back presses and taps outside the dialog are ignored while the update is mandatory or a
    // download is in progress.
    AlertDialog(
        onDismissRequest = { if (!info.isMandatory && !downloading) onDismissThisTime() },
        modifier = Modifier.graphicsLayer {
            // Reading the animated values inside the graphicsLayer block applies them at the layer
            // stage, so each animation frame does not recompose the dialog content.
            scaleX = scale
            scaleY = scale
            this.alpha = alpha
        },
        containerColor = Palette.surface2,
        title = {
            Text(
                if (info.isMandatory) "必须更新版本" else "发现新版本",
                color = Palette.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "最新版本：v${info.latestVersion} (当前 v${info.currentVersion})",
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The size is treated as bytes and shown in MB with one decimal, so 15728640
                // becomes 15.0 MB. A null, zero or negative size hides the line and its spacer.
                info.size?.takeIf { it > 0 }?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "安装包大小：${String.format("%.1f MB", it.toDouble() / 1024 / 1024)}",
                        color = Palette.muted,
                        fontSize = 12.sp,
                    )
                }
                // A null or blank value hides the line, as it does for the notes below.
                if (!info.publishedAt.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "发布时间：${info.publishedAt}",
                        color = Palette.muted,
                        fontSize = 12.sp,
                    )
                }
                if (!info.notes.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text("更新说明：", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        info.notes,
                        color = Palette.muted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                if (downloading) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "正在下载更新 ($downloadProgress%)…",
                        color = Palette.primary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The percentage is turned into a 0 to 1 fraction, so 42 fills 0.42 of the
                    // bar.
                    LinearProgressIndicator(
                        progress = { downloadProgress / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = Palette.primary,
                        trackColor = Palette.border,
                    )
                }
                // The error stays visible until the next attempt clears it when the button is
                // pressed again.
                errorMessage?.let { msg ->
                    Spacer(Modifier.height(10.dp))
                    Text(msg, color = Palette.danger, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = if (downloading) "下载中…" else "立即更新",
                enabled = !downloading,
                onClick = {
                    scope.launch {
                        // Setting downloading first disables the button, so a second concurrent
                        // download cannot start. The error and progress from any earlier attempt
                        // are cleared before the call.
                        downloading = true
                        errorMessage = null
                        downloadProgress = 0
                        // This call suspends until the download finishes. The progress callback
                        // updates state, which redraws the label and the bar.
                        val result = ApkInstaller.downloadAndVerify(
                            context = context,
                            downloadUrl = info.url,
                            expectedSha256 = info.sha256,
                            onProgress = { p -> downloadProgress = p },
                        )
                        // Each branch clears downloading. This re-enables the button and, for a
                        // non-mandatory update, brings back the dismiss buttons so the user can
                        // retry or leave.
                        when (result) {
                            is ApkInstaller.DownloadResult.Success -> {
                                downloading = false
                                // The dialog is not dismissed here. Closing it after installation
                                // starts is left to the caller.
                                ApkInstaller.launchInstall(context, result.apkFile)
                            }
                            is ApkInstaller.DownloadResult.Sha256Mismatch -> {
                                downloading = false
                                errorMessage = "安装包校验失败（SHA256 不匹配）"
                            }
                            is ApkInstaller.DownloadResult.Failed -> {
                                downloading = false
                                errorMessage = "下载失败：${result.message}"
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        },
        dismissButton = {
            if (!info.isMandatory && !downloading) {
                // Equal weights split the row width evenly between the snooze button and the close
                // button.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryButton(
                        text = "一周内不再提示",
                        onClick = onSnoozeSevenDays,
                        modifier = Modifier.weight(1f),
                    )
                    SecondaryButton(
                        text = "关闭本次",
                        onClick = onDismissThisTime,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        },
    )
}
