/*
 * Shows the splash screen while visible is true, otherwise the screens host driven by the held
 * view model.
 */
package ai.cyber3.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal class AnimatedScreenContent(
    private val vm: Cyber3ViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        visible: Boolean,
    ) {
        if (visible) SplashScreen() else ScreensHost(vm = vm)
    }
}
