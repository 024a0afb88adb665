/*
 * Pairs a drawable resource with a string resource for one displayed option.
 */
package com.evsarel.bundle.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class Option(@DrawableRes val drawableRes: Int, @StringRes val stringRes: Int)
