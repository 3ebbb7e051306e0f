/*
 * Shows one cell summarising a group's member status as various levels, all on or all off. build
 * sets the initial text from an OperableItem, and observe then updates it from dimming data while
 * isEnable is true. Both paths pick the string with the same rule, so the cell text depends only
 * on the mixed, on and fromUser flags.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.device.details.CustomCellView
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.domain.OperableItem
import org.androidannotations.annotations.EViewGroup

@EViewGroup(R.layout.lumen_preset_section_component)
open class GroupStatusSectionComponent : RelativeLayout, PObjectObserver<DimmingViewDataItem> {
  lateinit var memberStatusCellView: CustomCellView
  /**
   * Set by build; when false, observed dimming updates leave the cell text unchanged.
   */
  var isEnable: Boolean = true
  lateinit var observable: MutableLiveData<DimmingViewDataItem>

  constructor(context: Context) : super(context) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    init(context)
  }

  private fun init(context: Context) {
    val inflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.member_status, this, true)
    memberStatusCellView = this.findViewById(R.id.group_status)
  }

  fun build(item: OperableItem, isEnable: Boolean = true): GroupStatusSectionComponent {
    this.isEnable = isEnable

    // fromUser is false here, so a group with mixed dim levels shows various levels regardless of
    // isOn.
    val memberStatusCellDescription = getMemberStatusCellRes(isMixed = item.hasMixedDim(), isOn = item.isOn, fromUser = false)

    memberStatusCellView.setValue(context.getString(memberStatusCellDescription))
    return this
  }


  override fun observe(observable: MutableLiveData<DimmingViewDataItem>): View {
    this@GroupStatusSectionComponent.observable = (observable)
    // The lifecycle owner is the hosting activity, so the view's context must be an
    // AppCompatActivity or this cast throws.
    observable.observe(context as AppCompatActivity, Observer<DimmingViewDataItem> {
      if (isEnable) {
        val memberStatusCellDescription = getMemberStatusCellRes(it.dimmingGroupIsMixed, it.powerOnOff, it.fromUser)

        memberStatusCellView.setValue((context as AppCompatActivity).getString(memberStatusCellDescription))
      }
    })
    return this
  }

  // Mixed levels are only shown when the change did not come from the user
  @StringRes
  private fun getMemberStatusCellRes(isMixed: Boolean, isOn: Boolean, fromUser: Boolean) = if (isMixed && !fromUser) {
    // Example: mixed true, fromUser true and isOn false skip this branch and the next, yielding
    // all off.
    R.string.member_status_various_levels
  } else if (isOn) {
    R.string.member_status_all_on
  } else {
    R.string.member_status_all_off
  }
}
