/*
 * The lite screens' shared building blocks: top bar, card, muted line, status dot, pull-to-refresh
 * box, section card and action row, plus the colour of each status tone. They only draw what they
 * are given and pass clicks back up.
 */
package com.echo.contact.lite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.echo.contact.ui.StatusDot
import com.echo.contact.ui.theme.EchoPalette

/** 顶栏：有 [onBack] 时左边显示「返回」，[trailing] 放在右边。 */
@Composable
fun LiteTopBar(title: String, onBack: (() -> Unit)? = null, trailing: (@Composable RowScope.() -> Unit)? = null) {
    // The title takes weight(1f), so it fills the space between the back button and trailing and
    // pushes trailing to the right edge; maxLines = 1 keeps a long title on one line.
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no onBack, an 8dp spacer takes the button's place, so the title keeps a small left
        // gap.
        if (onBack != null) TextButton(onClick = onBack) { Text("返回", color = EchoPalette.accent) }
        else Spacer(Modifier.size(8.dp))
        Text(
            title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
            color = EchoPalette.text, maxLines = 1, modifier = Modifier.weight(1f),
        )
        // trailing runs with this RowScope as receiver, so its content can use Row modifiers such
        // as weight.
        trailing?.invoke(this)
    }
}

/** 白底圆角卡片，内容竖排。 */
@Composable
fun LiteCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The same shape goes to background and border, so the outline follows the rounded corners;
    // padding comes after both, so the 14dp inset lies inside the card.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier.fillMaxWidth().background(EchoPalette.card, shape).border(1.dp, EchoPalette.border, shape)
            .padding(14.dp),
        content = content,
    )
}

/** 次要说明文字。 */
@Composable
fun LiteMuted(text: String, color: Color = EchoPalette.muted) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = color)
}

/** 状态圆点：8dp 的 [StatusDot]。 */
@Composable
fun LiteDot(color: Color) = StatusDot(color, size = 8)

/** 下拉刷新容器。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LitePullRefresh(refreshing: Boolean, onRefresh: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    // The box only reports a pull through onRefresh, and the indicator follows refreshing, so the
    // caller must set it back to false when loading ends.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize(), content = content)
}

/** 状态色调（见 [LiteFormat.statusTone]）对应的颜色。 */
fun toneColor(tone: String): Color = when (tone) {
    "ok" -> EchoPalette.green
    "busy" -> EchoPalette.accent
    "warn" -> EchoPalette.yellow
    "error" -> EchoPalette.red
    "live" -> EchoPalette.purple
    else -> EchoPalette.muted
}

/** 设置页等处的分组卡片：标题、可选说明，下面是内容。 */
@Composable
fun LiteSection(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    LiteCard {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = EchoPalette.text)
        // isNullOrBlank skips both null and whitespace-only subtitles, so "  " draws nothing.
        if (!subtitle.isNullOrBlank()) LiteMuted(subtitle)
        // The 10dp gap is added even without a subtitle, so content always sits the same distance
        // below the title.
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/** 一行可点的操作：图标 + 文字，[tone] 给文字和图标上色。 */
@Composable
fun LiteAction(label: String, icon: ImageVector, tone: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the 10dp vertical padding is part of the touch area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the label beside it names the action.
        Icon(icon, contentDescription = null, tint = tone, modifier = Modifier.size(20.dp))
        Spacer(Modifier.size(10.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium, color = tone)
    }
}

/**
 * Overload for the common case that colours the row with EchoPalette.accent.
 */
@Composable
fun LiteAction(label: String, icon: ImageVector, onClick: () -> Unit) = LiteAction(label, icon, EchoPalette.accent, onClick)
