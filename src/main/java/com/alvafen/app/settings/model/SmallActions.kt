package com.alvafen.app.settings.model

import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.app.settings.viewmodel.SettingsViewModel

/** A group action for the screen: [removed] is true when the group was removed. */
class GroupAction(val removed: Boolean)

/** A scene action for the screen (the scene was removed). */
class SceneAction

/** A lumen preset tapped by the user: the high trim level to apply. */
class LumenPresetAction(val highDim: Int)

/** A menu row tapped by the user: the screen feature it opens. */
class MenuAction(val actionType: SettingsViewModel.ScreenFeatures)

/** A preset tapped by the user: its colour and the colour mode it belongs to. */
class PresetAction(val color: Int, val mode: CompletePresetsView.COLOR_MODE)
