/*
 * Fragment base that passes a layout resource to Fragment's constructor for inflation.
 */
package app.common.core.base

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

open class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId)
