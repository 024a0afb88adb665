package kotlinx.android.synthetic.main.fragment_get_pro

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evsarel.bundle.R

// The views of fragment_get_pro, looked up by id in the fragment's view
val Fragment.header: View get() = requireView().findViewById(R.id.header)
val Fragment.uploadLimitFeatureTextView: TextView get() = requireView().findViewById(R.id.uploadLimitFeatureTextView)
val Fragment.goProButton: Button get() = requireView().findViewById(R.id.goProButton)
