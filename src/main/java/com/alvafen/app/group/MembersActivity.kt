package com.alvafen.app.group

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

/**
 * Members of a group (its devices) or of a scene (its devices and groups): every candidate of the
 * location is listed, the members checked. Checking or unchecking a row adds or removes the
 * member; Save writes the members to the devices and to the server. With a name extra a new group
 * or scene of that name is created (starting with the item of the locator extra, if any);
 * without one the item of the locator extra is edited.
 */
@EActivity(R.layout.activity_members)
open class MembersActivity : AuthorizedAviOnActivity(), MembersView {

    enum class MembersType {
        GROUP, SCENE
    }

    @Extra
    @JvmField
    protected var locator: ItemLocator? = null

    @Extra
    @JvmField
    protected var name: String? = null

    @Extra
    @JvmField
    protected var membersType: MembersType = MembersType.GROUP

    @Bean
    protected lateinit var viewModel: MembersFragmentViewModel

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    @ViewById(R.id.members_list)
    protected lateinit var membersList: ListView

    @ViewById(R.id.members_title)
    protected lateinit var membersTitle: TextView

    @ViewById(R.id.empty)
    protected lateinit var emptyView: TextView

    /**
     * Rows in list order: the members first, then the other candidates.
     */
    private val rows: MutableList<OperableItem> = ArrayList()
    private var saving = false

    @AfterInject
    protected fun afterInject() {
        viewModel.initialize(locator, name, this, membersType)
    }

    @AfterViews
    protected fun afterViews() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(getString(if (MembersType.GROUP == membersType) R.string.group_members else R.string.scene_members))
        membersList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        membersList.emptyView = emptyView
        membersList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            // The row's item as the edited copy holds it (the candidates are listed from the current location).
            val item = viewModel.findOperableItem(rows[position].locator)
            if (membersList.isItemChecked(position)) {
                viewModel.addOperableItem(item)
            } else {
                viewModel.removeOperableItem(item)
            }
            updateTitle()
        }
        refresh()
    }

    /**
     * Lists the members and the candidates again.
     */
    override fun refresh() {
        val members = viewModel.members
        rows.clear()
        rows.addAll(members)
        rows.addAll(viewModel.availableOperableItems())
        membersList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, rows.map { it.name })
        for (i in members.indices) {
            membersList.setItemChecked(i, true)
        }
        updateTitle()
    }

    private fun updateTitle() {
        membersTitle.text = getString(R.string.members_selected, viewModel.members.size)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_members, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Save is always offered: save() itself tells when no member is checked.
     */
    override fun canSave() = true

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_save -> {
                save()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        if (!saving) {
            viewModel.cleanChanges()
            super.onBackPressed()
        }
    }

    /**
     * A new item is created with its members; an existing one gets its members updated.
     */
    protected fun save() {
        if (saving) {
            return
        }
        if (viewModel.members.isEmpty()) {
            Toast.makeText(this, R.string.members_none_selected, Toast.LENGTH_SHORT).show()
            return
        }
        saving = true
        overlayDialogHelper.showSavingDialog(supportFragmentManager, getString(R.string.saving_message))
        if (viewModel.isItemCreated) {
            viewModel.saveCopyToFinal()
        } else {
            viewModel.createItem()
        }
    }

    @UiThread
    override fun membersUpdateComplete() {
        saving = false
        overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {
            override fun onFinish() {
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }
}
