/*
 * Gives any Fragment typed access to the dashboard's header, tab bar and four option rows. Each
 * read calls requireView and findViewById anew, so nothing is cached and a read before the view
 * exists throws.
 */
package kotlinx.android.synthetic.main.fragment_dash_board

import android.view.View
import androidx.fragment.app.Fragment
import com.evsarel.bundle.R
import com.google.android.material.tabs.TabLayout

// The views of fragment_dash_board, looked up by id in the fragment's view
val Fragment.header: View get() = requireView().findViewById(R.id.header)
val Fragment.tabLayout: TabLayout get() = requireView().findViewById(R.id.tabLayout)
val Fragment.optionOneLayout: View get() = requireView().findViewById(R.id.optionOneLayout)
val Fragment.optionTwoLayout: View get() = requireView().findViewById(R.id.optionTwoLayout)
val Fragment.optionThreeLayout: View get() = requireView().findViewById(R.id.optionThreeLayout)
val Fragment.optionFourLayout: View get() = requireView().findViewById(R.id.optionFourLayout)
