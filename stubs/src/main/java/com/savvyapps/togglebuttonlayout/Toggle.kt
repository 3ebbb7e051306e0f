// Stand-in for com.savvyapps.togglebuttonlayout.Toggle (ToggleButtonLayout library, not served):
// one button of a ToggleButtonLayout, identified by its id.
package com.savvyapps.togglebuttonlayout

import android.graphics.drawable.Drawable

data class Toggle(val id: Int, val icon: Drawable?, val title: CharSequence?)
