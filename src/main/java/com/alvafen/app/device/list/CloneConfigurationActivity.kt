package com.alvafen.app.device.list

import android.view.MenuItem
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.CloneConfigurationEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.ItemLocator
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

/**
 * Allows to select one or several controllers and replicate on them the configuration
 * of the selected controller.
 *
 */
@EActivity(R.layout.activity_clone_configuration)
open class CloneConfigurationActivity : AuthorizedAviOnActivity(), SaveCancelHelper.SaveCancelInterface, CloneConfigurationViewModelContext {

    @Extra
    protected lateinit var itemLocator: ItemLocator

    @ViewById(R.id.items_list_view)
    protected lateinit var recyclerView: RecyclerView

    private lateinit var dividerItemDecoration: DividerItemDecoration
    protected var linearLayoutManagerWithSmoothScroller: LinearLayoutManagerWithSmoothScroller? = null

    private var configurationListAdapter: CloneConfigurationListAdapter? = null

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    @Bean
    protected lateinit var saveCancelHelper: SaveCancelHelper

    @Bean
    protected lateinit var viewModel: CloneConfigurationViewModel

    private val TAG = CloneConfigurationActivity::class.java.simpleName

    /**
     * Initializes the view model and the save/cancel helper
     */
    @AfterInject
    protected fun afterInject() {
        // The view model must be initialized first, because populateAdapter reads its controllers
        // and item.
        viewModel.initialize(itemLocator, this)
        // The adapter is built here rather than in afterViews, which runs later and attaches this
        // adapter to the list.
        populateAdapter()
        saveCancelHelper.init(activity as AuthorizedAviOnActivity, this)
    }

    /**
     * Sets list elements and tells the layout manager how to display them
     */
    @AfterViews
    protected fun afterViews() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(getString(R.string.title_activity_clone_settings))
        recyclerView.adapter = configurationListAdapter
        recyclerView.setHasFixedSize(true)
        linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
        dividerItemDecoration = DividerItemDecoration(resources.getDrawable(R.drawable.divider_list))
        recyclerView.layoutManager = linearLayoutManagerWithSmoothScroller
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    /**
     * Saving is allowed only while the save/cancel helper is in edit mode
     */
    override fun canSave(): Boolean {
        // Edit mode is switched on and off in onEvent, so saving is possible only while at least
        // one controller is selected.
        return saveCancelHelper.isInEditMode
    }

    /**
     * Implementation of the SaveCancelInterface, finishes the activity
     */
    override fun onCancelSelected() {
        // Cancel only closes the screen, and nothing is cloned.
        finish()
    }

    /**
     * Implementation of the CloneConfigurationViewModelContext, hides the dialog when
     * the cloning operation has successfully finished
     */
    override fun onCloneConfigurationCompleted() {
        overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {
            override fun onFinish() {
                // Finishing waits for the dialog to be hidden, so the activity closes only after
                // the dialog is gone.
                finish()
            }
        })
    }

    /**
     * Implementation of the CloneConfigurationViewModelContext, shows a dialog to inform
     * the user that settings are being applied to the selected controllers
     */
    override fun onCloneConfigurationStarted() {
        // This dialog stays up until onCloneConfigurationCompleted hides it.
        overlayDialogHelper.showSavingDialog(supportFragmentManager, getString(R.string.apply_multiple_sensor_settings), true, false)
    }

    /**
     * Nothing to refresh in this screen
     */
    override fun refresh() {
    }

    /**
     * We listen for events of checked or unchecked controllers in order to modify accordingly
     * the "save" button to set it enabled/disabled
     *
     * @param event the event containing the controller that has been checked/unchecked and its new state
     */
    fun onEvent(event: CloneConfigurationEvent) {
        AviOnLogger.d(TAG, "CloneConfigurationEvent received, item: " + event.controller.name + " selected: " +
                event.isSelected)
        // The adapter's list holds the whole current selection, while the event only describes the
        // one controller that changed. An empty selection disables saving.
        val selection = configurationListAdapter?.controllersSelection
        if (selection != null) {
            if (selection.isEmpty()) {
                saveCancelHelper.disableEditMode()
            } else {
                saveCancelHelper.enableEditMode()
            }
        }
    }

    /**
     * Options menu click listener. Calls to onBackPressed when clicking on Home icon and
     * clones configuration onSaveSelected
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                onBackPressed()
                true
            }
            R.id.menu_save -> {
                // Clone configuration to selected controllers
                onSaveSelected()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Implementation of the SaveCancelInterface, calls to the view model to set the selected configuration
     * on the controllers that have been selected
     */
    override fun onSaveSelected() {
        // Without an adapter there is no selection, so saving does nothing.
        if (configurationListAdapter != null) {
            AviOnLogger.d(TAG, "onSaveSelected cloneConfiguration")
            viewModel.cloneConfiguration(configurationListAdapter!!.controllersSelection)
        }
    }

    /**
     * Fills the list with the controllers provided by the view model
     */
    protected fun populateAdapter() {
        val locations = viewModel.getControllers()
        // The cast throws ClassCastException if the located item is not a Controller.
        val item = viewModel.item as Controller
        configurationListAdapter = CloneConfigurationListAdapter(locations, item)
    }
}
