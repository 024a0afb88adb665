/*
 * Shows the static help layout. onCreate inflates a shared-element enter transition from
 * resources, so a view shared with the previous screen animates into place when this one opens.
 */
package com.evsarel.bundle.common

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.transition.TransitionInflater
import com.evsarel.bundle.R

class HelpFragment : Fragment(R.layout.fragment_help)
{

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		sharedElementEnterTransition = TransitionInflater.from(requireContext())
				.inflateTransition(R.transition.shared_element_transition)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		super.onViewCreated(view, savedInstanceState)
	}

}
