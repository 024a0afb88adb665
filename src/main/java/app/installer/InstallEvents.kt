/*
 * A single callback that hands an Intent to whoever implements it.
 */
package app.installer

import android.content.Intent

interface InstallEvents {
    fun onNewIntent(intent: Intent)
}
