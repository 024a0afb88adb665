/*
 * Reacts to observed integers for an AabInstallerFragment, by kind. Kind 0 moves the step view to
 * the given step with animation. Kinds 1 and 2 both set the determinate progress bar. Any other
 * kind throws a NullPointerException.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.evsarel.bundle.R;
import com.evsarel.bundle.aab.AabInstallerFragment;
import com.shuhart.stepview.StepView;

public final class ProgressObserver<T> implements Observer<T> {

    public final int kind;
    public final Object target;

    @Override
    public final void onChanged(T value) {
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    throw null;
                }
                // Unboxing a null value throws a NullPointerException, so the observed data must
                // carry a number.
                Integer progress = (Integer) value;
                LinearProgressIndicator progressIndicator = (LinearProgressIndicator) ((AabInstallerFragment) this.target).findCachedViewById(R.id.progressIndicatorDeterminate);
                progressIndicator.setProgress(progress.intValue());
                return;
            }
            Integer progress = (Integer) value;
            LinearProgressIndicator progressIndicator = (LinearProgressIndicator) ((AabInstallerFragment) this.target).findCachedViewById(R.id.progressIndicatorDeterminate);
            progressIndicator.setProgress(progress.intValue());
            return;
        }
        // The value is the target step index passed straight to the StepView; true asks for the
        // move to be animated.
        Integer step = (Integer) value;
        StepView stepView = (StepView) ((AabInstallerFragment) this.target).findCachedViewById(R.id.stepView);
        stepView.go(step, true);
    }

    public ProgressObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
