package unnamed;

import android.os.Bundle;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import app.utils.FileHelper;

import com.evsarel.bundle.R;
import com.evsarel.bundle.aab.AabInstallerFragment;

/**
 * Routes installer messages. Kind 0 updates the status text, kind 1 opens error resolution, and
 * kind 2 shows a toast. Other kinds throw NullPointerException.
 */
public final class ErrorMessageObserver<T> implements Observer<T> {

    public final int kind;
    public final Object target;

    @Override
    public final void onChanged(T value) {
        int i = this.kind;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    throw null;
                }
                // A duration of 1 is Toast.LENGTH_LONG.
                Toast.makeText(((AabInstallerFragment) this.target).getContext(), (String) value, 1).show();
                return;
            }
            AabInstallerFragment fragment = (AabInstallerFragment) this.target;
            String message = (String) value;
            Bundle bundle = new Bundle();
            // Besides the message, the destination receives the file path from the fragment.
            bundle.putString("FILE_PATH", ((AabInstallerFragment) this.target).filePath);
            bundle.putString("ERROR_MESSAGE", message);
            // This path always reports that no uninstallation is needed.
            bundle.putBoolean("REQUIRES_UNINSTALLATION", false);
            FileHelper.INSTANCE.navigate(fragment, R.id.action_aabInstallerFragment_to_errorResolutionFragment, bundle);
            return;
        }
        TextSwitcher textSwitcher = (TextSwitcher) ((AabInstallerFragment) this.target).findCachedViewById(R.id.textSwitcherStatusMessage);
        textSwitcher.setText((String) value);
    }

    public ErrorMessageObserver(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }
}
