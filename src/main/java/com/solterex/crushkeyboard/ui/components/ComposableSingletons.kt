/*
 * Keeps composable lambdas as vals in singleton objects, so each slot is one shared instance
 * rather than a new lambda per call. The copy slot receives the Boolean target state from an
 * AnimatedContent and derives its icon, tint and label from it. The dialog slots are fixed text
 * labels.
 */
package com.solterex.crushkeyboard.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.ui.theme.good
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.rose

/**
 * Shared composable content slots used by the candidate card and the updater dialog.
 */
object CandidateCardLambdas {
    // Copy button content: icon and label switch to the "copied" state.
    val copyStateContent: @Composable AnimatedContentScope.(Boolean) -> Unit = { copied ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With copied true this shows the check drawable tinted good, otherwise the copy
            // drawable tinted rose; the null description leaves the label as the only spoken text.
            Icon(
                painter = painterResource(
                    if (copied) R.drawable.ic_check else R.drawable.ic_copy,
                ),
                contentDescription = null,
                tint = if (copied) good else rose,
                modifier = Modifier.size(13.dp),
            )
            // A 4dp gap separates the 13dp icon from the label.
            Spacer(Modifier.width(4.dp))
            // The label colour follows the same flag as the icon tint, so both switch together.
            Text(
                text = if (copied) "已复制" else "复制",
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (copied) good else rose,
            )
        }
    }
}

/**
 * The RowScope receiver matches slots such as Material3 button content.
 */
object UpdaterDialogLambdas {
    /**
     * Rose colour and SemiBold weight mark this as the primary action.
     */
    val updateNowText: @Composable RowScope.() -> Unit = {
        Text("立即更新", color = rose, fontWeight = FontWeight.SemiBold)
    }
    /**
     * The plain inkHint colour gives this label lower emphasis than the update label.
     */
    val laterText: @Composable RowScope.() -> Unit = {
        Text("稍后", color = inkHint)
    }
}
