package com.android.webapp.service.view;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.res.StringResources_androidKt;

import com.google.android.webapp.service.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Shared composable lambdas for the install error dialog's labels and title. They capture no
 * state, so one instance of each serves every call.
 */
public abstract class ComposableSingletons$InstallErrorDialogKt {
    public static final ComposableLambdaImpl _lambda$_297944503;
    public static final ComposableLambdaImpl lambda$1105924683;
    public static final ComposableLambdaImpl lambda$998348461;
    public static final ComposableLambdaImpl lambda$693845894;

    static {
        _lambda$_297944503 = new ComposableLambdaImpl(-297944503, false, new Function3() {
            @Override // kotlin.jvm.functions.Function3
            public final Object invoke(Object scopeObject, Object composerObject, Object changedObject) {
                boolean shouldRun = false;
                RowScope rowScope = (RowScope) scopeObject;
                GapComposer composer = (GapComposer) composerObject;
                int intValue = ((Number) changedObject).intValue();
                // Throws NullPointerException if the scope is null; the scope is not used
                // otherwise.
                rowScope.getClass();
                // Skipping is considered only when bit 4 is set and bit 0 is clear, which gives 16
                // under mask 17. Any other combination runs the body.
                if ((intValue & 17) != 16) {
                    shouldRun = true;
                }
                // When the body is skipped, skipToGroupEnd must still be called so the composer's
                // groups stay balanced.
                if (composer.shouldExecute(intValue & 1, shouldRun)) {
                    // The label is read from resources during composition, not cached in the
                    // lambda.
                    TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.install_confirm_button_install, composer), null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        });
        // Same shape as the install label above, with the cancel string.
        lambda$1105924683 = new ComposableLambdaImpl(1105924683, false, new Function3() {
            @Override // kotlin.jvm.functions.Function3
            public final Object invoke(Object scopeObject, Object composerObject, Object changedObject) {
                boolean shouldRun = false;
                RowScope rowScope = (RowScope) scopeObject;
                GapComposer composer = (GapComposer) composerObject;
                int intValue = ((Number) changedObject).intValue();
                rowScope.getClass();
                if ((intValue & 17) != 16) {
                    shouldRun = true;
                }
                if (composer.shouldExecute(intValue & 1, shouldRun)) {
                    TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.install_confirm_button_cancel, composer), null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        });
        lambda$998348461 = new ComposableLambdaImpl(998348461, false, new Function3() {
            @Override // kotlin.jvm.functions.Function3
            public final Object invoke(Object scopeObject, Object composerObject, Object changedObject) {
                boolean shouldRun = false;
                RowScope rowScope = (RowScope) scopeObject;
                GapComposer composer = (GapComposer) composerObject;
                int intValue = ((Number) changedObject).intValue();
                rowScope.getClass();
                if ((intValue & 17) != 16) {
                    shouldRun = true;
                }
                if (composer.shouldExecute(intValue & 1, shouldRun)) {
                    // Uses the platform's own OK string rather than an app resource.
                    TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(android.R.string.ok, composer), null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        });
        // This form takes no row scope, so the skip test uses mask 3 with value 2 instead of mask
        // 17 with value 16.
        lambda$693845894 = new ComposableLambdaImpl(693845894, false, new Function2() {
            @Override // kotlin.jvm.functions.Function2
            public final Object invoke(Object composerObject, Object changedObject) {
                GapComposer composer = (GapComposer) composerObject;
                int intValue = ((Number) changedObject).intValue();
                if (composer.shouldExecute(intValue & 1, (intValue & 3) != 2)) {
                    TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.error_dialog_title, composer), null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        });
    }
}
