/*
 * Lets subclasses pass their layout straight to AppCompatActivity, which inflates it.
 */
package f.a.a

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity(@LayoutRes layoutId: Int) : AppCompatActivity(layoutId)
