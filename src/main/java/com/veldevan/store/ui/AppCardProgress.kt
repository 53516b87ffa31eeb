/*
 * Draws a thin full-width progress bar under an 8 dp gap, as composable content that takes an
 * AnimatedVisibilityScope, so it can be passed to an animated-visibility block; the scope itself
 * is never used.
 */
package com.veldevan.store.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veldevan.store.Progress

private class AppCardProgress(private val progress: Progress?) :
    @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Spacer(Modifier.height(8.dp))
                // The fraction is read inside a lambda, and a null progress falls back to 0f, so
                // the bar stays visible but empty rather than being hidden.
                LinearProgressIndicator(
                    progress = { progress?.fraction ?: 0f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                )
            }
        }
}
