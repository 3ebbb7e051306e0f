/*
 * Shows the current location's Rabs and controllers in one list, each group under its own header,
 * and opens a detail screen when a row is tapped. The view model supplies the items; initAdapter
 * builds the adapter from them in onCreate, and afterViews attaches it to the RecyclerView once
 * the views exist. Several things reload the list: onResume, a local broadcast of model changes,
 * and bus events for credentials, model updates and location fetches, each ending in populate or
 * refreshList. Connection-state broadcasts and view setup check for pending firmware updates and
 * show a message when there are any.
 */
package com.alvafen.app.device.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.add.AddNewDeviceActivity_;
import com.alvafen.app.device.details.BaseControllersDetailsActivity;
import com.alvafen.app.device.details.RabSettingsActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.ToolbarLogoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Item;
import com.alvafen.domain.Rab;
import com.google.common.base.Optional;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.list_controller)
public class ControllersListFragment extends ItemListFragment {

    private static final String TAG = ControllersListFragment.class.getSimpleName();

    @Bean
    protected ControllersListFragmentViewModel viewModel;

    @ViewById(R.id.list_controller_view)
    protected FastScrollRecyclerView recyclerView;

    @ViewById(R.id.empty)
    protected View welcomeView;

    @ViewById(R.id.action)
    protected TextView ctaAction;

    @ViewById
    protected UserMessage userMessage;

    private ControllerListAdapter controllerListAdapter;
    private DividerItemDecoration dividerItemDecoration;

    /**
     * Reloads the list for the entity id carried by the change broadcast, using 0 when the extra
     * is absent, the same value onResume passes.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long aviId = intent.getExtras().getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
            populate(aviId);
        }
    };


    /**
     * Any connection-state change rechecks for pending controller firmware updates.
     */
    private BroadcastReceiver onConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            firmwareAvailableInfo();
        }
    };

    private void firmwareAvailableInfo() {
        if (viewModel.hasPendingUpdates()){
            userMessage.showOTAInfoInActivity();
        }
    }

    /**
     * Rabs go to the constructor together with both section headers, and controllers are appended
     * afterwards, so Rabs come first; the section sizes are set last from the view-model lists.
     */
    private void initAdapter() {
        controllerListAdapter = new ControllerListAdapter(
                viewModel.getRabs(),
                new BasicHeader(getString(R.string.rabs_section_title)),
                new BasicHeader(getString(R.string.controllers_section_title)));

        for (Item item : viewModel.getControllers()) {
            controllerListAdapter.addItem(item);
        }

        controllerListAdapter.setUnlinkAllItemsOnRemoveHeaders(true)
                .setDisplayHeadersAtStartUp(true);

        controllerListAdapter.addListener((FlexibleAdapter.OnItemClickListener) (View view, int position) -> {
            if (!controllerListAdapter.isEmpty()) {
                boolean showRabs = viewModel.getRabs().size() > 0;
                boolean showControllers = viewModel.getControllers().size() > 0;
                // With no Rabs, the controller header is row 0.
                int startControllersHeaderIndex = viewModel.getRabs().size() > 0 ? viewModel.getRabs().size() + 1 : 0;
                if ((showRabs && position == 0) || (showControllers && position == startControllersHeaderIndex)) {
                    // user clicked on headers
                    return false;
                }

                // Worked example with 2 Rabs and 3 controllers: row 0 is the Rab header, rows 1
                // and 2 are Rabs, row 3 is the controller header (2 + 1), and rows 4 to 6 are
                // controllers. A tap on row 5 gives 5 - 2 = 3, the second controller in the model
                // order Rab, Rab, controller, controller, controller. A tap on row 2 gives 2 - 1 =
                // 1, the second Rab.
                int adjustedPosition = position;
                if (showRabs && showControllers && position > startControllersHeaderIndex) {
                    adjustedPosition = position - 2;
                } else {
                    adjustedPosition = position - 1;
                }

                Optional<Item> item = controllerListAdapter.getModelItem(adjustedPosition);
                // Controllers open their details screen and Rabs open their settings screen,
                // located by the item's locator; any other type does nothing.
                if (item.isPresent()) {
                    if (item.get() instanceof Controller) {
                        BaseControllersDetailsActivity.Companion.startControllersDetails(getActivity(), (Controller) item.get());
                    } else if (item.get() instanceof Rab) {
                        RabSettingsActivity_.intent(getActivity()).locator(item.get().getLocator()).start();
                    }
                }
            }
            // The listener returns false in every case.
            return false;
        });

        controllerListAdapter.setRabsSize(viewModel.getRabs().size());
        controllerListAdapter.setControllersSize(viewModel.getControllers().size());
    }

    @Click
    public void action() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/products/"));
        startActivity(i);
    }

    @AfterViews
    protected void afterViews() {
        // onCreate has already built the adapter, so it is attached here once the views exist;
        // updateListView then chooses between the list and the welcome view.
        recyclerView.setAdapter(controllerListAdapter);
        recyclerView.setHasFixedSize(true);
        linearLayoutManagerWithSmoothScroller = new LinearLayoutManagerWithSmoothScroller(getActivity());
        dividerItemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.divider_list));
        recyclerView.setLayoutManager(linearLayoutManagerWithSmoothScroller);
        recyclerView.addItemDecoration(dividerItemDecoration);
        controllerListAdapter.setStickyHeaders(true);
        eventManager.post(new ToolbarLogoEvent(false));
        updateListView();
        firmwareAvailableInfo();
        // Fast scroll and the plain scroll bar are exclusive: fast scroll is on only when sorting
        // by name is available.
        recyclerView.setVerticalScrollBarEnabled(!permissionsManager.isSortByNameAvailable());
        recyclerView.setFastScrollEnabled(permissionsManager.isSortByNameAvailable());
    }


    @Click
    public void empty() {
        // Tapping the empty-state view opens the add-device screen, as the add menu item does.
        AddNewDeviceActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initAdapter runs before the view exists so that afterViews can attach the adapter; the
        // bus registration lasts until onDestroy.
        setHasOptionsMenu(true);
        initAdapter();
        eventManager.register(this);
    }

    @Override
    public void onDestroy() {
        eventManager.unregister(this);
        super.onDestroy();
    }

    public void onEvent(UpdateCredentialsEvent event) {
        AviOnLogger.d(TAG, "UpdateCredentialsEvent received, updating list");
        populate(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                AddNewDeviceActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        try {
            // Any exception from removing the receivers is swallowed, so onPause always reaches
            // super.onPause().
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changesBroadcastReceiver);
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(getActivity(), onConnectionStateChangedReceived);
        } catch (Exception e) {
            //do nothing
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume loads once, then listens for model-change and connection broadcasts until
        // onPause.
        populate(0);
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(getActivity(), onConnectionStateChangedReceived);
        } catch (Exception e) {
            //do nothing
        }
    }

    public void populate(long aviID) {
        // Nothing loads unless the session is authenticated; the shared populate receives the Rabs
        // followed by the controllers in one list.
        if (session.isAuthenticated()) {
            super.populate(TAG, aviID, viewModel.getRabAndControllers(), controllerListAdapter, recyclerView, true, false);
        }
    }

    /**
     * AndroidAnnotations runs this on a background thread 500 ms after the call, so reloads from
     * FetchLocationEvent are deferred rather than immediate.
     */
    @Background(delay = 500)
    protected void populateWithDelay() {
        populate(0);
    }

    @Override
    @UiThread
    public void refreshList() {
        AviOnLogger.d(TAG, "refreshList()");
        viewModel.checkValidPictureID();
        initAdapter();
        recyclerView.setAdapter(controllerListAdapter);
    }

    @Override
    @UiThread
    protected void updateListView() {
        // Both views are injected after onCreate, so calls made before afterViews stop here.
        if (recyclerView == null || welcomeView == null) {
            return;
        }
        if (controllerListAdapter.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            welcomeView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            welcomeView.setVisibility(View.GONE);
        }
    }

    public void onEvent(UpdatedModelEvent event) {
        AviOnLogger.d(TAG, "UpdatedModelEvent received, updating list");
        // An event that names an item reloads for that item's aviId; one without an item rebuilds
        // the whole adapter.
        if (event.getItem() != null) {
            populate(event.getItem().getAviId());
        } else {
            refreshList();
        }
    }

    public void onEvent(FetchLocationEvent event) {
        AviOnLogger.d(TAG, "FetchLocationEvent received, updating list");
        populateWithDelay();
    }
}
