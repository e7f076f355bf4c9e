package com.android.webapp.service.view;

import androidx.compose.material3.AndroidAlertDialog_androidKt;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.RecomposeScopeImpl;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class InstallErrorDialogKt {
    /**
     * Shows message in an alert dialog. onDismiss handles both the dialog's dismiss request and
     * the button's click.
     */
    public static final void InstallErrorDialog(final String message, final Function0 onDismiss, GapComposer composer, int changed) {
        // Only onDismiss is checked for null here; message is not.
        Intrinsics.checkNotNullParameter(onDismiss, "onDismiss");
        composer.startRestartGroup(-1292621230);
        // Records whether each parameter changed since the last composition: 4 or 2 for message,
        // 32 or 16 for onDismiss.
        int dirty = changed | (composer.changed(message) ? 4 : 2) | (composer.changedInstance(onDismiss) ? 32 : 16);
        // The body is skipped only when both parameters are unchanged (2 + 16 = 18 under mask
        // 0x13) and bit 0 is clear.
        if (composer.shouldExecute(dirty & 1, (dirty & 0x13) != 18)) {
            AndroidAlertDialog_androidKt.AlertDialog_Oix01E0(onDismiss, ComposableLambdaKt.rememberComposableLambda(1553162506, new Function2() {
                @Override // kotlin.jvm.functions.Function2
                public final Object invoke(Object composerObject, Object changedObject) {
                    GapComposer buttonComposer = (GapComposer) composerObject;
                    int intValue = ((Number) changedObject).intValue();
                    if (buttonComposer.shouldExecute(intValue & 1, (intValue & 3) != 2)) {
                        ButtonKt.TextButton(onDismiss, null, false, null, null, null, buttonComposer, 805306368);
                    } else {
                        buttonComposer.skipToGroupEnd();
                    }
                    return Unit.INSTANCE;
                }
            }, composer), null, null, null, ComposableSingletons$InstallErrorDialogKt.lambda$693845894, ComposableLambdaKt.rememberComposableLambda(479016741, new Function2() {
                @Override // kotlin.jvm.functions.Function2
                public final Object invoke(Object composerObject, Object changedObject) {
                    GapComposer textComposer = (GapComposer) composerObject;
                    int intValue = ((Number) changedObject).intValue();
                    if (textComposer.shouldExecute(intValue & 1, (intValue & 3) != 2)) {
                        TextKt.Text_Nvy7gAk(message, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, textComposer, 0, 262142);
                    } else {
                        textComposer.skipToGroupEnd();
                    }
                    return Unit.INSTANCE;
                }
            }, composer), null, 0L, 0L, 0L, 0L, null, composer, ((dirty >> 3) & 14) | 0x1b0030, 16284);
        } else {
            composer.skipToGroupEnd();
        }
        // A non-null scope means this call can be recomposed on its own. The block then re-runs it
        // with the same captured arguments.
        RecomposeScopeImpl endRestartGroup = composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.block = new Function2() {
                @Override // kotlin.jvm.functions.Function2
                public final Object invoke(Object composerObject, Object changedObject) {
                    ((Number) changedObject).intValue();
                    // The incoming changed value is ignored, and every restart passes
                    // updateChangedFlags(1).
                    InstallErrorDialogKt.InstallErrorDialog(message, onDismiss, (GapComposer) composerObject, RecomposeScopeImplKt.updateChangedFlags(1));
                    return Unit.INSTANCE;
                }
            };
        }
    }
}
