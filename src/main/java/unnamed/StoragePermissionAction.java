/*
 * Action bound to a BaseSelectFileFragment. Kind 0 opens the file picker. Kind 1 shows a short
 * toast with the storage permission required message. Any other kind throws a
 * NullPointerException.
 */
package unnamed;

import android.widget.Toast;

import app.fileselect.BaseSelectFileFragment;

import com.evsarel.bundle.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StoragePermissionAction extends Lambda<Unit> implements Function0<Unit> {

    public final int kind;
    public final Object target;

    @Override
    public final Unit invoke() {
        int i = this.kind;
        if (i == 0) {
            ((BaseSelectFileFragment) this.target).launchFilePicker();
            return Unit.INSTANCE;
        } else if (i == 1) {
            // The literal 0 is the value of Toast.LENGTH_SHORT.
            Toast.makeText(((BaseSelectFileFragment) this.target).getContext(), ((BaseSelectFileFragment) this.target).getString(R.string.storage_permission_required), 0).show();
            return Unit.INSTANCE;
        } else {
            throw null;
        }
    }

    public StoragePermissionAction(int i, Object obj) {
        super(0);
        this.kind = i;
        this.target = obj;
    }
}
