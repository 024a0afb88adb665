package f.a.a

import com.evsarel.bundle.SplashActivity

/**
 * Opens MainActivity once, however many callbacks ask for it, and then closes the splash screen
 * when finish is true.
 */
class NavigateTask(private val activity: SplashActivity, private val finish: Boolean) : Runnable {
    override fun run() {
        if (activity.isNavigating) return
        activity.isNavigating = true
        SplashActivity.startMainActivity(activity)
        if (finish) activity.finish()
    }
}
