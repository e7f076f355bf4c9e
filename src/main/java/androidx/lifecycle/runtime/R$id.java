/*
 * Exposes one integer ID, view_tree_lifecycle_owner, as a static, non-final field.
 */
package androidx.lifecycle.runtime;

public final class R$id {
    public static int view_tree_lifecycle_owner = 2131034233;
}
