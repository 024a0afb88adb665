/*
 * Each run creates a ProChecker. An owned purchase writes true and no purchase writes false, both
 * to Paper's "IS_PRO" key and to ProFlags.proStatus as a string. onFree and onError change
 * nothing, so the previously stored value remains.
 */
package f.a.a

import app.config.ProFlags
import com.evsarel.bundle.MainActivity
import io.paperdb.Paper

/**
 * Runs the pro check again and stores its result as SplashActivity does, without navigating.
 */
class ProCheckTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        ProChecker(activity, object : ProCallback {
            override fun onNotPro() {
                Paper.book().write("IS_PRO", false)
                ProFlags.proStatus = "false"
            }

            override fun onPro(token: String) {
                Paper.book().write("IS_PRO", true)
                ProFlags.proStatus = "true"
            }

            override fun onFree(token: String) {}

            override fun onError(message: String) {}
        })
    }
}
