/*
 * Callbacks for a view being stopped and for it being detached.
 */
package app.core.common.support

interface ViewLifecycleListener {
    fun onViewStopped()
    fun onViewDetached()
}
