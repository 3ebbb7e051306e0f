/*
 * Displays a candlelight item through a data-bound layout and keeps its switch in two-way sync
 * with a shared MutableLiveData. Incoming values are bound to the layout and reflected on the
 * switch, and user toggles write the changed item back with fromUser set. The view's context must
 * be an AppCompatActivity, and observe must be called before the switch can be toggled.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.settings.model.CandlelightViewDataItem
import com.alvafen.databinding.CandlelightComponentBinding
import com.alvafen.event.EventManager

class CandlelightComponent : RelativeLayout, PObjectObserver<CandlelightViewDataItem> {

  lateinit var activityContext: Context
  lateinit var switchView: SwitchCompat
  lateinit var binding: CandlelightComponentBinding
  lateinit var observable: MutableLiveData<CandlelightViewDataItem>
  var eventManager: EventManager = EventManager()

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
    activityContext = context
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    binding = DataBindingUtil.inflate(inflater, R.layout.candlelight_component, this, true)
    switchView = binding.root.findViewById(R.id.candlelight_switch)
    // Only a real change is posted: when handleObserver sets the switch to the item's own state,
    // isActive already equals checked, so nothing is re-posted and no update loop forms.
    switchView.setOnCheckedChangeListener { _, checked: Boolean ->
      with(observable) {
        val item = this.value
        if (item != null && item.isActive != checked) {
          item.isActive = checked
          item.fromUser = true
          // postValue delivers on the main thread later, so observers see the mutated item
          // asynchronously.
          this.postValue(item)
        }
      }
    }
  }

  fun handleObserver(item: CandlelightViewDataItem?) {
    if (item != null) {
      binding.setCandlelightBindingItem(item)
      switchView.isChecked = item.isActive
    }
  }

  override fun observe(observable: MutableLiveData<CandlelightViewDataItem>): View {
    this.observable = observable
    observable.observe(context as AppCompatActivity, Observer {
      handleObserver(it)
    })
    return this
  }
}
