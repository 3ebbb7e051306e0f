package com.alvafen.app.settings.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.TextUtils
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.SettingsHeader
import com.alvafen.app.device.details.ObtainImageIntent
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.util.AviOnEditText
import com.alvafen.util.CustomDialogBuilder
import com.alvafen.util.PermissionsHelper
import com.alvafen.utilities.NavigationUtils
import com.alvafen.utilities.misc.KeyboardUtils
import java.io.FileNotFoundException

/**
 * This class contains the methods shared between the item settings screens. Each subclass
 * provides the instance of its corresponding ViewModel so the methods can be reused.
 *
 */
abstract class ItemSettingsActivity : AuthorizedAviOnActivity() {

  /**
   * This is the viewmodel instance that would be used on the activity for triggering certain actions
   */
  abstract val viewModelInstance: SettingsViewModel

  /**
   * The header (name, picture, favourite star) of the settings layout, or null before the content
   * view is set.
   */
  protected val settingsHeader: SettingsHeader?
    get() = findViewById(R.id.settings_header)


  /**
   * Common function for navigation
   */
  open fun backToHome() {
    // Progress is unpublished before leaving, so it is not left showing after navigating to the
    // parent screen.
    unpublishProgress()
    NavigationUtils.navigateParent(this@ItemSettingsActivity)
  }

  /**
   * This will allow user to remove his device/group
   */
  abstract fun remove()

  /**
   * This function is called when user confirmed a new name
   *
   * @param newName is device/group new name
   */
  abstract fun updateName(newName: String)

  /**
   * Shows a dialog allowing the user to input a new name for the device or group.
   */
  open fun editName() {
    // Without editing permission for the item, nothing is shown and the call does nothing.
    if (permissionsManager.isEditingAvailable(viewModelInstance.item)) {
      val input = AviOnEditText(this)
      input.setText(viewModelInstance.item.name)

      // The positive click is handled below so the dialog stays open on an empty name
      val alertDialog = CustomDialogBuilder(this)
        .setTitle(getString(R.string.edit_name))
        .setCustomView(input)
        .setPositiveButton(getString(R.string.ok), { _, _ -> })
        .setNegativeButton(getString(R.string.cancel)) { _, _ -> KeyboardUtils.dismissKeyboard(baseContext, input) }
        .create()
      KeyboardUtils.showKeyboard(alertDialog)
      alertDialog.show()

      // selecting all text in the edittext
      input.selectAll()

      // This must follow show(): an AlertDialog only creates its buttons once shown. Replacing the
      // listener here keeps the dialog open when the input is rejected.
      alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener {
          // Trimming every char up to ' ' makes a name like "   " count as empty.
          val trimmedName = input.text.toString().trim { it <= ' ' }
          if (TextUtils.isEmpty(trimmedName)) {
            input.error = getString(R.string.device_name_empty)
          } else {
            updateName(trimmedName)
            KeyboardUtils.dismissKeyboard(baseContext, input)
            alertDialog.dismiss()
          }
        }
    }
  }

  /**
   * Triggered when the user wants to edit the picture
   * Trigger of the picture flow
   */
  open fun editPicture() {
    obtainImage()
  }


  /**
   * Starts the flow for obtaining a new image for the device or group.
   */
  fun obtainImage() {
    if (permissionsManager.isEditingAvailable(viewModelInstance.item)) {
      // Storage is checked before the camera. A missing permission only triggers its request, so
      // the user must start the flow again afterwards.
      if (PermissionsHelper.isWriteExternalStoragePermissionGranted(this)) {
        if (PermissionsHelper.isCameraPermissionGranted(this)) {
          // Extends the disconnect period while the picture flow runs outside this activity.
          bleService.setExtendDisconnectPeriod(true)
          // Request code 1002 must match the check in onActivityResult.
          startActivityForResult(ObtainImageIntent.build(resources.getString(R.string.take_picture_description), viewModelInstance.requestPicture(), baseContext), 1002)

        } else {
          permissionsHelper.askForCameraPermission(this)

        }
      } else {
        permissionsHelper.checkStoragePermission(this, true, false, true)
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only successful results for 1002 are handled; every other result just reaches super.
    if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
      try {
        when {
          // When the result carries no URI, the no-argument changePicture is used instead.
          data != null && data.data != null -> viewModelInstance.changePicture(data.data!!)
          else -> viewModelInstance.changePicture()
        }
        viewModelInstance.save()
      } catch (e: FileNotFoundException) {
        showMessage(R.string.error_fetch_image)
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }


}
