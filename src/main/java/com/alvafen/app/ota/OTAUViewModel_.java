/*
 * Binds an OTAUViewModel to its collaborators for a given Context and turns many of its protected
 * steps into deferred calls. Each overridden method posts a Runnable to the main thread through
 * UiThreadExecutor, and that Runnable runs the inherited implementation after a fixed delay. The
 * caller therefore returns before that implementation runs. Delays range from none to ten seconds,
 * and only the reboot check is posted under a named id. rebind swaps the Context and resolves
 * every collaborator again.
 */
package com.alvafen.app.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;

import org.androidannotations.api.UiThreadExecutor;

public final class OTAUViewModel_ extends OTAUViewModel {
    private Context context_;

    /**
     * Private, so instances come only from getInstance_, which builds a new one on every call with
     * its collaborators already resolved.
     */
    private OTAUViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static OTAUViewModel_ getInstance_(Context context) {
        return new OTAUViewModel_(context);
    }

    /**
     * Fills the inherited fields from context_. The inherited context is set last and to the same
     * object, so after init_ or rebind both references agree.
     */
    private void init_() {
        app = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
        bleIssuesSolver = BLEIssuesSolver_.getInstance_(context_);
        context = context_;
    }

    /**
     * For a view model that outlives the Context it was built with: every collaborator is looked
     * up again for the new one, replacing the previous references.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void acceptPairRequest(final BluetoothDevice bleDevice) {
        // Posted even when already on the main thread, so the pairing request is accepted half a
        // second after this call returns, never during it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.acceptPairRequest(bleDevice);
            }
        }, 500L);
    }

    @Override
    protected void fetchToTarget() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.fetchToTarget();
            }
        }, 500L);
    }

    @Override
    protected void disconnectGatAndTurnOffBle() {
        // The inherited disconnect runs three seconds after this call; until then none of it has
        // run.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.disconnectGatAndTurnOffBle();
            }
        }, 3000L);
    }

    @Override
    protected void turnOffBLE() {
        // A zero delay still posts: the inherited turnOffBLE runs on a later pass of the main
        // loop, never inside this call. The same holds for every other override here posted with
        // 0L.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.turnOffBLE();
            }
        }, 0L);
    }

    @Override
    public void onOtauStarted() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.onOtauStarted();
            }
        }, 0L);
    }

    @Override
    public void doIt() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.doIt();
            }
        }, 500L);
    }

    @Override
    protected void checkForConnectionDelayed() {
        // The only task here posted under an id, REBOOT_TIMEOUT_ID, so this pending check can be
        // cancelled by that id before REBOOT_TIMEOUT_MILLIS elapse; the int constant is widened to
        // the long delay.
        UiThreadExecutor.runTask(REBOOT_TIMEOUT_ID, new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.checkForConnectionDelayed();
            }
        }, (long) REBOOT_TIMEOUT_MILLIS);
    }

    @Override
    protected void checkForConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.checkForConnection();
            }
        }, 3000L);
    }

    @Override
    protected void waitAndConnectOTA() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.waitAndConnectOTA();
            }
        }, 1000L);
    }

    @Override
    protected void readNextCsBlock() {
        // Deferred without delay, so the block read starts only after the current method or
        // callback has returned.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.readNextCsBlock();
            }
        }, 0L);
    }

    @Override
    protected void startDownloading() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.startDownloading();
            }
        }, 0L);
    }

    @Override
    protected void unpairAndFetch() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.unpairAndFetch();
            }
        }, 0L);
    }

    @Override
    protected void unpairAndReconnect() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Runs three seconds after the call, giving the link time to settle before the
                // inherited unpairAndReconnect runs.
                OTAUViewModel_.super.unpairAndReconnect();
            }
        }, 3000L);
    }

    @Override
    protected void refreshCacheAfterOTA() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.refreshCacheAfterOTA();
            }
        }, 0L);
    }

    @Override
    protected void dfuModeDelayed() {
        // The longest wait here: ten seconds pass before the inherited dfuModeDelayed runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.dfuModeDelayed();
            }
        }, 10000L);
    }

    @Override
    protected void pauseBLEServiceOnBackground() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.pauseBLEServiceOnBackground();
            }
        }, 2500L);
    }

    @Override
    protected void finishOTAProcess() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUViewModel_.super.finishOTAProcess();
            }
        }, 0L);
    }
}
