/*
 * Runs the firmware update screen for one item. afterViews finds the item in the current location
 * by its locator, picks the firmware that item should move to, and hands the work to one of two
 * view models, chosen by the firmware's microcontroller id. That view model reports back through
 * the OTAUViewContext callbacks (steps, failures, progress, log lines), and the screen turns each
 * into a status text, a progress value or the retry button. The start and retry buttons go to
 * whichever view model was chosen, so afterViews must set viewModel before either button can act.
 */
package com.alvafen.app.ota;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ota.custom.CustomOTAUViewModel;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.persistence.FirmwareManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The firmware update screen (opened by {@link OTAHelper#startOTA}): the four steps of the update
 * of one item, its progress and message log. The main microcontroller (0) is updated by
 * {@link OTAUViewModel}, the others by {@link CustomOTAUViewModel}.
 */
@EActivity(R.layout.activity_otau)
public class OTAUActivity extends AuthorizedAviOnActivity implements OTAUViewContext {

    @Extra
    protected ItemLocator itemLocator;

    @Bean
    protected OTAUViewModel otauViewModel;
    @Bean
    protected CustomOTAUViewModel customOTAUViewModel;

    @ViewById(R.id.otau_title)
    protected TextView title;
    @ViewById(R.id.otau_status)
    protected TextView status;
    @ViewById(R.id.otau_progress)
    protected ProgressBar progress;
    @ViewById(R.id.otau_log)
    protected TextView log;
    @ViewById(R.id.otau_start)
    protected Button start;
    @ViewById(R.id.otau_retry)
    protected Button retry;

    /**
     * Set only by afterViews and left null when there is nothing to update. The branches below
     * compare it with otauViewModel by reference to tell which of the two flows is running.
     */
    protected OTAUBaseViewModel viewModel;

    @AfterViews
    protected void afterViews() {
        final Location location = session.getCurrentLocation();
        // Each lookup accepts a missing piece. No location, no locator, an item without a hardware
        // descriptor, or a descriptor with no firmware to move to all leave firmware null and lead
        // to the no-update branch.
        final Item item = location != null && itemLocator != null ? location.findItem(itemLocator) : null;
        final HardwareDescriptor hardwareDescriptor = item instanceof HardwareDescriptorable
                ? ((HardwareDescriptorable) item).getHardwareDescriptor() : null;
        final Firmware firmware = hardwareDescriptor != null ? hardwareDescriptor.firmwareToUpdate() : null;
        // A firmware that is needed but that FirmwareManager does not report as available counts
        // as no update. No view model is initialized and no button listener is set, so start stays
        // disabled and retry does nothing.
        if (firmware == null || !FirmwareManager.isAvailableFirmware(firmware)) {
            status.setText(R.string.firmware_no_update);
            start.setEnabled(false);
            return;
        }
        title.setText(getString(R.string.firmware_ready, firmware.getVersion()));
        // Microcontroller id 0 selects OTAUViewModel. Any other id, for example 1, selects
        // CustomOTAUViewModel.
        viewModel = firmware.getMicrocontrollerId() == 0 ? otauViewModel : customOTAUViewModel;
        // initialize must come first. It sets the item and the screen that initialConfiguration
        // then reads to decide whether to prepare the hardware descriptor helper.
        viewModel.initialize(itemLocator, this);
        viewModel.initialConfiguration(firmware);
        // The listeners are attached only after the view model is configured, so a tap can never
        // reach an uninitialized flow.
        start.setOnClickListener(v -> startUpdate());
        retry.setOnClickListener(v -> retryUpdate());
    }

    protected void startUpdate() {
        // Start is disabled at once so a second tap cannot start a second run. waitingForMesh is
        // the only callback that enables it again.
        start.setEnabled(false);
        // The two view models start through different methods (doIt and startProcess), so the call
        // depends on which one was chosen.
        if (viewModel == otauViewModel) {
            otauViewModel.doIt();
        } else {
            customOTAUViewModel.startProcess();
        }
    }

    protected void retryUpdate() {
        // Retry is hidden until the next failure, when showFailure shows it again.
        retry.setVisibility(View.GONE);
        if (viewModel == otauViewModel) {
            otauViewModel.restartProcess();
        } else {
            customOTAUViewModel.retryUpgrade();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the microcontroller-0 flow is told to leave the update when the screen closes
        // before step 5 (done). The custom flow gets no such call here. With viewModel null the
        // comparison is false, so a screen that never started an update skips this.
        if (viewModel == otauViewModel && viewModel.getCurrentStep() < 5) {
            otauViewModel.leaveOTA();
        }
        super.onDestroy();
    }

    @Override
    @UiThread
    public void showMessageLog(String message) {
        log.append(message + "\n");
    }

    private void showStatus(int message) {
        status.setText(message);
    }

    private void showFailure(int message) {
        // Every failStep callback comes here. The view model is marked as failed before the status
        // names the failed step and retry appears.
        viewModel.setProcessFail(true);
        status.setText(message);
        retry.setVisibility(View.VISIBLE);
    }

    @Override
    @UiThread
    public void step1() {
        showStatus(R.string.otau_step1);
    }

    @Override
    @UiThread
    public void step1dfu() {
        showStatus(R.string.otau_step1_dfu);
        // Unlike the other step callbacks, this one also moves the flow on. It always starts the
        // boot-loader variant of step 1 on otauViewModel, whichever view model was chosen.
        otauViewModel.startStep1DFU();
    }

    @Override
    @UiThread
    public void step2() {
        showStatus(R.string.otau_step2);
    }

    @Override
    @UiThread
    public void step3() {
        showStatus(R.string.otau_step3);
    }

    @Override
    @UiThread
    public void step4() {
        showStatus(R.string.otau_step4);
        // The step is read when this callback actually runs on the main thread. If the flow has
        // already moved past 4 by then, the link is left as it is.
        if (viewModel == otauViewModel && otauViewModel.getCurrentStep() == 4) {
            // The image is sent: the update link is closed and the device is looked for in the mesh.
            otauViewModel.disconnectGatAndTurnOffBle();
        }
    }

    @Override
    @UiThread
    public void failStep1() {
        showFailure(R.string.otau_fail_step1);
    }

    @Override
    @UiThread
    public void failStep2() {
        showFailure(R.string.otau_fail_step2);
    }

    @Override
    @UiThread
    public void failStep3() {
        showFailure(R.string.otau_fail_step3);
    }

    @Override
    @UiThread
    public void failStep4() {
        showFailure(R.string.otau_fail_step4);
    }

    @Override
    @UiThread
    public void stepFinished() {
        // The bar is forced to 100 whatever the last progress update reported.
        progress.setProgress(100);
        showStatus(R.string.wake_up_ota_finish);
    }

    @Override
    @UiThread
    public void onOtaProgressUpdate(int percent) {
        progress.setProgress(percent);
    }

    @Override
    @UiThread
    public void waitingForMesh() {
        showStatus(R.string.otau_waiting_for_mesh);
        // Start becomes tappable again while the device is looked for in the mesh, so the user can
        // run the start call once more.
        start.setEnabled(true);
    }

    @Override
    @UiThread
    public void wakeUpForStart() {
        showStatus(R.string.wake_up_ota_start);
    }

    @Override
    @UiThread
    public void cancelledProcess() {
        showStatus(R.string.otau_cancelled);
        // Closing the screen triggers onDestroy, which may still call leaveOTA if the step is
        // below 5.
        finish();
    }
}
