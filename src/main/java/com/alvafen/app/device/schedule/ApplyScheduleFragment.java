/*
 * Lets the user choose which devices, groups or scenes the selected schedule applies to, then
 * saves that choice behind a progress overlay. The view model must be set up first, in
 * afterInject, with the hash code from setScheduleHashCode. Each rebuild of the rows calls
 * getFilteredOperableItem, which refills the shared filteredOperableItems list, and then
 * getAssignedOperableItemList, which reads that same list to find the rows to show as checked. Row
 * taps arrive as SelectedScheduleEvent, go to the view model and turn on Save/Cancel. Saving may
 * first warn about overriding other schedules; the view model's completion callbacks end the
 * overlay, and DismissOverlayEvent closes the activity.
 */
package com.alvafen.app.device.schedule;

import static com.alvafen.app.device.list.OperableItemListFragment.DashboardFilter.DEVICES;
import static com.alvafen.app.device.list.OperableItemListFragment.DashboardFilter.FAVORITES;
import static com.alvafen.app.device.list.OperableItemListFragment.DashboardFilter.GROUPS;
import static com.alvafen.app.device.list.OperableItemListFragment.DashboardFilter.SCENES;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.HelpSaveCancelHelper;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.list.ItemListFragment;
import com.alvafen.app.device.list.OperableItemListFragment.DashboardFilter;
import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.help.HelpDialog;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RetryEvent;
import com.alvafen.bus.SaveCancelCompletedEvent;
import com.alvafen.bus.ScheduleMaxLimitOldFirmEvent;
import com.alvafen.bus.SelectedScheduleEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.event.EventManager;
import com.alvafen.rest.PushChanges;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment
public class ApplyScheduleFragment extends ItemListFragment implements HelpSaveCancelHelper.SaveCancelInterface, ScheduleListViewModelContext {
    /**
     * Used both as the log tag and as the fragment tag for the prompt dialogs.
     */
    private static String TAG = ApplyScheduleFragment.class.getSimpleName();
    @ViewById(R.id.operable_item_list)
    protected ListView listView;
    @ViewById(R.id.toggleButtonLayout)
    ToggleButtonLayout toggleButtonLayout;
    @ViewById(R.id.userMessage)
    protected UserMessage userMessage;
    @ViewById(R.id.empty)
    protected View emptyView;
    @ViewById(R.id.header_info)
    protected TextView title;
    @Bean
    protected ApplyScheduleViewModel viewModel;
    @Bean
    protected FavoriteManager favoriteManager;
    @Bean
    protected HelpSaveCancelHelper helpSaveCancelHelper;
    @Bean
    protected ScheduleRepairLauncher scheduleRepairLauncher;
    /**
     * Refilled by every call to getOperableItemList and then trimmed by getFilteredOperableItem;
     * getAssignedOperableItemList iterates whatever it holds at that moment.
     */
    private Collection<OperableItem> filteredOperableItems = new ArrayList<OperableItem>();
    private EventManager eventManager = new EventManager();
    /**
     * Passed to viewModel.initialize in afterInject. It therefore has to be set through
     * setScheduleHashCode before onCreate, or the view model receives 0.
     */
    private int scheduleHashCode;
    private ApplyScheduleOperableItemAdapter applyScheduleOperableItemAdapter;
    /**
     * Starts as DEVICES, which matches the left toggle that afterViews selects.
     */
    protected DashboardFilter filter = DEVICES;

    /**
     * Active only between onStart and onStop. It closes the activity when a pushed change deletes
     * the schedule being edited.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushChanges.ChangesAction action = (PushChanges.ChangesAction) intent.getSerializableExtra(ChangesExecutor.CHANGE_ACTION);
            // A missing id reads as 0.
            long entityId = intent.getExtras().getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
            //handle changes of deletion action
            if (PushChanges.ChangesAction.DELETE.equals(action)&& entityId == viewModel.getSelectedSchedule().getAviId()) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Returns the very list object held in filteredOperableItems, so the removals below also
     * shrink that field. Outside the SCENES view, it hides items already covered through a scene
     * or group that carries the selected schedule. Example: scene S has the schedule and contains
     * group G with devices d1 and d2; G, d1 and d2 are then left out of both the device and the
     * group lists.
     */
    private ArrayList<OperableItem> getFilteredOperableItem() {
        ArrayList<OperableItem> list = (ArrayList) getOperableItemList();

        if (!SCENES.equals(filter)) {
            //filter out devices and groups in existed scenes
            for (Scene scene : session.getCurrentLocation().getScenes()) {
                if (scene.getSchedules().contains(viewModel.getSelectedSchedule())) {
                    for (OperableItem item : scene.getMembersItem()) {
                        list.remove(item);

                        // A group inside a scene also hides its member devices, but only one level
                        // deep.
                        if (item.getTypeTag().equals(Item.Tag.GROUP)) {
                            Group group = (Group) item;
                            for (OperableItem device : group.getDevices()) {
                                list.remove(device);
                            }
                        }
                    }
                }
            }

            //filter out devices in existed groups
            for (Group group : session.getCurrentLocation().getGroups()) {
                if (group.getSchedules().contains(viewModel.getSelectedSchedule())) {
                    for (OperableItem device : group.getDevices()) {
                        list.remove(device);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Called after each row toggle. Edit mode is only switched on when scheduling is available and
     * edit mode is not already on.
     */
    private void showSaveCancel() {
        if (viewModel.isSchedulingAvailable() && !helpSaveCancelHelper.isInEditMode()) {
            helpSaveCancelHelper.enableEditMode();
        }
    }

    public boolean canSave() {
        return helpSaveCancelHelper.isInEditMode();
    }

    /**
     * The view model is initialized first because the adapter and the filtering both read
     * getSelectedSchedule. The views do not exist yet, so the adapter is filled here but only
     * attached to the list in afterViews.
     */
    @AfterInject
    protected void afterInject() {
        viewModel.initialize(this, scheduleHashCode);

        applyScheduleOperableItemAdapter = new ApplyScheduleOperableItemAdapter();
        applyScheduleOperableItemAdapter.schedule = viewModel.getSelectedSchedule();
        applyScheduleOperableItemAdapter.context = AviOnApplication.getInstance();
        // Java evaluates arguments left to right, so filteredOperableItems is rebuilt before
        // getAssignedOperableItemList reads it; the same holds for every setItems call in this
        // class.
        applyScheduleOperableItemAdapter.setItems(getFilteredOperableItem(), getAssignedOperableItemList());
        helpSaveCancelHelper.init((AuthorizedAviOnActivity) getActivity(), this, HelpDialog.HelpType.SCHEDULE_APPLY, getString(R.string.apply_schedule), null);

    }

    @AfterViews
    protected void afterViews() {

        // Maps the tapped button to a filter and rebuilds the rows from scratch. An unknown id
        // keeps the previous filter but still rebuilds.
        toggleButtonLayout.setOnToggledListener(
                (toggleButtonLayout, toggleButton, aBoolean) -> {
                    switch (toggleButton.getId()) {
                        case R.id.toggle_left:
                            filter = DEVICES;
                            break;
                        case R.id.toggle_center:
                            filter = GROUPS;
                            break;
                        case R.id.toggle_right:
                            filter = SCENES;
                            break;
                        default:
                            break;
                    }
                    applyScheduleOperableItemAdapter.setItems(getFilteredOperableItem(), getAssignedOperableItemList());
                    listView.setAdapter(applyScheduleOperableItemAdapter);
                    applyScheduleOperableItemAdapter.notifyDataSetChanged();
                    updateListView();
                    return null;
                }
        );
        toggleButtonLayout.setToggled(R.id.toggle_left, true);
        listView.setAdapter(applyScheduleOperableItemAdapter);
        updateListView();
        userMessage.showScheduleApplyInfo();
    }

    /**
     * An item in the current list counts as assigned when it is in the saved schedule or in the
     * view model's added set. It is dropped again if it is in the removed set, so a removal wins.
     * Example: a saved item the user just unchecked is added and then removed, and is not
     * returned.
     */
    protected synchronized List<OperableItem> getAssignedOperableItemList() {
        List<OperableItem> result = new ArrayList<>();
        Iterator<OperableItem> it = filteredOperableItems.iterator();

        while (it.hasNext()) {
            OperableItem item = it.next();

            if ((viewModel.getSelectedSchedule() != null && viewModel.getSelectedSchedule().getOperableItems() != null && viewModel.getSelectedSchedule().getOperableItems().contains(item)) || (viewModel.getAddedOperableItems() != null && viewModel.getAddedOperableItems().contains(item))) {
                result.add(item);
            }

            if (viewModel.getRemovedOperableItems().contains(item)) {
                result.remove(item);
            }
        }

        return result;

    }

    /**
     * Returns an empty list while the session is not ready. Otherwise the list is sorted with
     * items that already carry the selected schedule first, and then by aviId descending. Example:
     * A (id 5, has it), B (id 9, lacks it) and C (id 7, has it) sort as C, A, B. Favorites keep
     * the order the manager gives.
     */
    protected synchronized Collection<OperableItem> getOperableItemList() {
        filteredOperableItems.clear();
        AviOnLogger.d(TAG, "Selected filter" + filter.name());

        if (session.isReady()) {
            if (DEVICES.equals(filter)) {
                filteredOperableItems.addAll(session.getCurrentLocation().getDevices());
            } else if (GROUPS.equals(filter)) {
                filteredOperableItems.addAll(session.getCurrentLocation().getGroups());
            } else if (SCENES.equals(filter)) {
                filteredOperableItems.addAll(session.getCurrentLocation().getScenes());
            } else {
                filteredOperableItems.addAll(favoriteManager.getFavoriteOperableItems(session.getCurrentLocation()));
            }

            if (!FAVORITES.equals(filter)) {
                Collections.sort((List<OperableItem>) filteredOperableItems, (oi1, oi2) -> {
                    int res = Boolean.compare(oi2.getSchedules().contains(viewModel.getSelectedSchedule()), oi1.getSchedules().contains(viewModel.getSelectedSchedule()));

                    if (res == 0) {
                        res = Long.compare(oi2.getAviId(), oi1.getAviId());
                    }

                    return res;
                });
            }
        }

        return filteredOperableItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_apply_schedule_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment so the bus delivers the onEvent methods below.
        eventManager.register(this);
    }

    /**
     * Throws away the view model's pending additions and removals, then rebuilds the rows from the
     * saved schedule.
     */
    @Override
    public void onCancelSelected() {
        // disable save & cancel if already in edit mode
        if (helpSaveCancelHelper.isInEditMode()) {
            helpSaveCancelHelper.disableEditMode();
        }
        viewModel.cleanChanges();
        applyScheduleOperableItemAdapter.setItems(getFilteredOperableItem(), getAssignedOperableItemList());
        applyScheduleOperableItemAdapter.notifyDataSetChanged();
        eventManager.post(new SaveCancelCompletedEvent());
    }

    /**
     * Runs the callback at once; onSaveSelected routes its work through this method.
     */
    protected void check(Runnable callback) {
        callback.run();
    }

    @Override
    @UiThread
    public void onSaveSelected() {
        // If the save would override other schedules, the user must confirm first. Otherwise the
        // overlay is shown and the save starts directly.
        check(() -> {
            if (viewModel.willOverrideSchedules()) {
                DialogInterface.OnClickListener clickListener = (dialog, which) -> {
                    if (which == dialog.BUTTON_POSITIVE) {
                        // The overlay is sized by the number of targets and shown before
                        // saveChanges starts. The view model later reports back through
                        // onSchedulesUpdateCompleted.
                        overlayDialogHelper.showScheduleApplyDialog(getFragmentManager(), viewModel.getTargetsToBeUpdated().size());
                        viewModel.saveChanges();
                        helpSaveCancelHelper.disableEditMode();
                        eventManager.post(new SaveCancelCompletedEvent());
                    } else if (which == dialog.BUTTON_NEGATIVE) {
                        // when you cancel the changes we revert back the selections
                        applyScheduleOperableItemAdapter.setItems(getFilteredOperableItem(), getAssignedOperableItemList());
                    }
                };

                // show warning about conflict between schedules
                PromptDialog promptDialog = new PromptDialog();
                promptDialog.configurePositiveNegative(clickListener, R.string.apply_schedule_override_message, R.string.warning, R.string.apply_anyway, R.string.cancel);
                promptDialog.show(getActivity().getSupportFragmentManager(), TAG);
            } else {
                overlayDialogHelper.showScheduleApplyDialog(getFragmentManager(), viewModel.getTargetsToBeUpdated().size());
                viewModel.saveChanges();
            }
        });
    }

    /**
     * Records the toggle in the view model, redraws the rows and turns on Save/Cancel.
     */
    public void onEvent(SelectedScheduleEvent operableItemSelectedEvent) {
        AviOnLogger.d(TAG, "SelectedScheduleEvent received, operableItem: " + operableItemSelectedEvent.getOperableItem().getName() + " selected: " + operableItemSelectedEvent.isSelected());
        viewModel.updateSchedule(operableItemSelectedEvent.getOperableItem(), operableItemSelectedEvent.isSelected());
        refresh();
        showSaveCancel();
    }

    /**
     * Acts only on retries from the apply-schedule overlay. After the mesh restarts, a success
     * reprocesses the failed items. A failure completes the overlay using the first target, cast
     * to Device, as the example name.
     */
    public void onEvent(RetryEvent retryEvent) {
        AviOnLogger.e(TAG, "RetryEvent received");
        if (OverlayDialog.OverlayType.SCHEDULE_APPLY.equals(retryEvent.getOverlayType())) {
            overlayDialogHelper.showScheduleApplyDialog(getFragmentManager(), viewModel.getTargetsToBeUpdated().size());
            scheduleRepairLauncher.restartMesh(result -> {
                if (result) {
                    viewModel.processFailedOperableItems();
                } else {
                    String itemName = ((Device) viewModel.getTargetsToBeUpdated().iterator().next()).getName();
                    overlayDialogHelper.processCompleted(viewModel.getTargetsToBeUpdated().size(), itemName);
                }
                return null;
            });
        }
    }

    /**
     * The activity is finished right after the hide is requested, not from the onFinish callback.
     */
    public void onEvent(DismissOverlayEvent dismissOverlayEvent) {
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                //do nothing
            }
        });
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * A null or empty set reports success with 0 failures. Otherwise the failure count is shown
     * together with one item name from the view model.
     */
    @Override
    public void onSchedulesUpdateCompleted(Set<Long> failedIds) {
        AviOnLogger.e(TAG, "onSchedulesUpdateCompleted, failedIds size " + failedIds.size());
        if (failedIds == null || failedIds.size() <= 0) {
            overlayDialogHelper.processCompleted(0);
        } else {
            String itemName = viewModel.getAnItemName();
            overlayDialogHelper.processCompleted(failedIds.size(), itemName);
        }
    }

    /**
     * Retry results are reported exactly like a first attempt.
     */
    @Override
    public void onRetryScheduleComplete(Set<Long> failedIds) {
        AviOnLogger.e(TAG, "onRetryScheduleComplete, failedIds size " + failedIds.size());
        onSchedulesUpdateCompleted(failedIds);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens only for MODEL_UPDATED broadcasts within the app.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
    }

    /**
     * Matches the registration made in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changesBroadcastReceiver);
    }

    /**
     * Shown only while attached, with a message naming the item that hit the firmware's schedule
     * limit.
     */
    public void onEvent(ScheduleMaxLimitOldFirmEvent scheduleMaxLimitOldFirmEvent) {
        if (getActivity() != null) {
            PromptDialog promptDialog = new PromptDialog();
            promptDialog.configureOkNoTitle(getActivity().getString(
                    R.string.schedule_limit_old_firm, scheduleMaxLimitOldFirmEvent.getOperableItem().getName()));
            promptDialog.show(getActivity().getSupportFragmentManager(), TAG);
        }
    }

    /**
     * Only redraws the rows; it does not recompute the filtered or assigned lists.
     */
    @Override
    @UiThread
    public void refresh() {
        applyScheduleOperableItemAdapter.notifyDataSetChanged();
    }

    /**
     * Must be called before the fragment's onCreate, because afterInject reads the value there.
     */
    public void setScheduleHashCode(int scheduleHashCode) {
        this.scheduleHashCode = scheduleHashCode;
    }

    @Override
    public void refreshList() {

    }

    /**
     * Does nothing until the list view is bound. With no rows, it shows the empty view and a
     * message for the current filter; FAVORITES leaves the title text unchanged.
     */
    @Override
    @UiThread
    public void updateListView() {
        if (listView != null) {
            AviOnLogger.d(TAG, "Selected filter" + filter.name());
            if (applyScheduleOperableItemAdapter.isEmpty()) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                if (DEVICES.equals(filter)) {
                    title.setText(R.string.no_devices_message);
                } else if (GROUPS.equals(filter)) {
                    title.setText(R.string.no_groups_message);
                } else if (SCENES.equals(filter)) {
                    title.setText(R.string.no_scenes_message);
                }
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

}
