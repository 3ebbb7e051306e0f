/*
 * Provides a clickable menu row that reports which screen feature it stands for. Each constructor
 * inflates the menu layout and makes a click on the container emit a MenuAction carrying the
 * current type through menuAction. setType must run before the first click, because the click
 * reads the lateinit type. The label is set only in setType.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.MenuAction
import com.alvafen.app.settings.viewmodel.SettingsViewModel

open class OperableItemMenuButton: RelativeLayout{

    lateinit var menuName: TextView
    lateinit var menuContainer: RelativeLayout
    lateinit var type: SettingsViewModel.ScreenFeatures
    /**
     * Each button creates its own stream, and observers subscribe to it directly. Every click on
     * the container sends one action.
     */
    val menuAction = ActionLiveData<MenuAction>()

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initAttributes(context, attrs)
        init(context)
    }

    private fun init(context: Context) {
        var inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = inflater.inflate(R.layout.menu_component, this, true)
        menuName = rootView.findViewById(R.id.menu_name)
        menuContainer = rootView.findViewById(R.id.menu_container)

        menuContainer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                menuAction.sendAction(MenuAction(type))
            }
        })
    }

    /**
     * Only the constructors that receive an AttributeSet call this, and they call it before init.
     */
    private fun initAttributes(context: Context, attrs: AttributeSet) {
        // use this if custom attributes needed
    }

    /**
     * Stores the feature for later clicks and chooses the label text. It returns this so the call
     * can be chained.
     */
    fun setType(type: SettingsViewModel.ScreenFeatures, title: String? = ""): OperableItemMenuButton {
        this.type = type
        if (type == SettingsViewModel.ScreenFeatures.GROUPS) {
            menuName.text = context.getString(R.string.drawer_groups)
        } else if(type == SettingsViewModel.ScreenFeatures.GROUPS_MEMBERS) {
            menuName.text = context.getString(R.string.title_group)
        } else if(type == SettingsViewModel.ScreenFeatures.SCENES) {
            menuName.text = context.getString(R.string.drawer_scenes)
        } else if(type == SettingsViewModel.ScreenFeatures.SCHEDULES) {
            menuName.text = context.getString(R.string.drawer_schedules)
        } else if(type == SettingsViewModel.ScreenFeatures.COUNTDOWN) {
            menuName.text = context.getString(R.string.countdown)
        } else if(type == SettingsViewModel.ScreenFeatures.SCENE_MEMBER) {
            menuName.text = context.getString(R.string.scene_members)
        } else if(type == SettingsViewModel.ScreenFeatures.SCENE_TRANSITION) {
            menuName.text = context.getString(R.string.scene_transition)
        } else if(type == SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT) {
            // Only this feature uses title, as a suffix: a title of Lights gives Open Lights, and
            // the default empty title leaves Open followed by a space.
            menuName.text = "Open " + title
        } else {
            // Any feature not matched above gets this fixed text as its label.
            menuName.text = "SOMTHING WRONG"
        }
        return this
    }
}
