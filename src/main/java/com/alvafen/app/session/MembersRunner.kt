package com.alvafen.app.session

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import com.alvafen.R
import com.alvafen.app.group.MembersActivity
import com.alvafen.app.group.MembersActivity_
import com.alvafen.domain.OperableItem
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

/**
 * Opens the members screen of a group or a scene: to edit the members of an existing one, or to
 * create a new one (named first) that starts with the given item as its member.
 */
@EBean
open class MembersRunner {

    @RootContext
    lateinit var context: Context

    /**
     * Edits the devices of this group; the result comes back with the request code.
     */
    fun startGroup(item: OperableItem, requestCode: Int) {
        MembersActivity_.intent(context)
                .locator(item.locator)
                .membersType(MembersActivity.MembersType.GROUP)
                .startForResult(requestCode)
    }

    /**
     * Edits the members of this scene.
     */
    fun startScene(item: OperableItem) {
        MembersActivity_.intent(context)
                .locator(item.locator)
                .membersType(MembersActivity.MembersType.SCENE)
                .start()
    }

    /**
     * Creates a new group or scene holding this item.
     */
    fun startMembersChooser(item: OperableItem, type: MembersActivity.MembersType) {
        startMembersChooser(item, {}, type)
    }

    /**
     * Creates a new group or scene holding this item; onCancel runs when the user gives no name.
     */
    fun startMembersChooser(item: OperableItem, onCancel: () -> Unit, type: MembersActivity.MembersType) {
        askName(type, { name ->
            MembersActivity_.intent(context)
                    .locator(item.locator)
                    .name(name)
                    .membersType(type)
                    .start()
        }, onCancel)
    }

    /**
     * Creates a new, empty group or scene.
     */
    fun createItem(type: MembersActivity.MembersType) {
        askName(type, { name ->
            MembersActivity_.intent(context)
                    .name(name)
                    .membersType(type)
                    .start()
        }, {})
    }

    /**
     * Asks the name of the new group or scene; a blank name counts as no name.
     */
    private fun askName(type: MembersActivity.MembersType, onName: (String) -> Unit, onCancel: () -> Unit) {
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        input.setHint(if (MembersActivity.MembersType.GROUP == type) R.string.new_group_hint else R.string.new_scene_hint)
        AlertDialog.Builder(context)
                .setTitle(if (MembersActivity.MembersType.GROUP == type) R.string.new_group_title else R.string.new_scene_title)
                .setView(input)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    val name = input.text.toString().trim()
                    dialog.dismiss()
                    if (name.isEmpty()) onCancel() else onName(name)
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                    onCancel()
                }
                .setOnCancelListener { onCancel() }
                .show()
    }
}
