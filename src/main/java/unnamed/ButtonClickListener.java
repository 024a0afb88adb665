/*
 * A dialog button listener that dismisses the dialog and then runs the stored no-argument
 * function. Kinds 0 and 1 behave the same. Any other kind throws a NullPointerException on click.
 */
package unnamed;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class ButtonClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (kind != 0) {
            if (kind != 1) {
                throw null;
            }
            dialogInterface.dismiss();
            ((Function0) this.target).invoke();
            return;
        }
        dialogInterface.dismiss();
        ((Function0) this.target).invoke();
    }

    public ButtonClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
