package androidx.compose.foundation;

/**
 * Stand-in for a helper that the Kotlin-to-dex compiler made inside Compose foundation and that no
 * published foundation holds: ApkInfo.hashCode calls it for one data-class hash step.
 */
public abstract class ClickableElement$$ExternalSyntheticOutline0 {
    /** Adds the flag's hash to the running total, then multiplies by the next factor. */
    public static int m(boolean z, int i, int i2) {
        return (i + Boolean.hashCode(z)) * i2;
    }
}
