/*
 * Reacts to observed string values for an AabInstallerFragment, by kind. Kind 0 shows the string
 * in the status TextSwitcher. Kind 1 navigates to the error resolution screen with the fragment's
 * file path and the message. Kind 2 shows the string as a long toast. Any other kind throws a
 * NullPointerException.
 */
package unnamed;

import android.os.Bundle;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import app.utils.FileHelper;

import com.evsarel.bundle.R;
import com.evsarel.bundle.aab.AabInstallerFragment;

public final class ErrorMessageObserver<T> implements Observer<T> {

    public final int kind;
    public final Object target;

    @Override
    public final void onChanged(T value) {
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    throw null;
                }
                Toast.makeText(((AabInstallerFragment) this.target).getContext(), (String) value, Toast.LENGTH_LONG).show();
                return;
            }
            AabInstallerFragment fragment = (AabInstallerFragment) this.target;
            String message = (String) value;
            Bundle bundle = new Bundle();
            bundle.putString("FILE_PATH", fragment.filePath);
            bundle.putString("ERROR_MESSAGE", message);
            // The error screen is always told that no uninstallation is required for this message.
            bundle.putBoolean("REQUIRES_UNINSTALLATION", false);
            FileHelper.INSTANCE.navigate(fragment, R.id.action_aabInstallerFragment_to_errorResolutionFragment, bundle);
            return;
        }
        TextSwitcher textSwitcher = (TextSwitcher) ((AabInstallerFragment) this.target).findCachedViewById(R.id.textSwitcherStatusMessage);
        textSwitcher.setText((String) value);
    }

    public ErrorMessageObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
