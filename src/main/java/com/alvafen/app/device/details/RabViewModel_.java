/*
 * Subclass of RabViewModel that can only be built through getInstance_. It stores the Context and
 * fills the inherited application, session, locationService, hardwareDescriptorUtils,
 * firmwareManager and context fields from it. rebind replaces the Context and refills all of them.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class RabViewModel_
        extends RabViewModel {

    private Context context_;

    private RabViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static RabViewModel_ getInstance_(Context context) {
        return new RabViewModel_(context);
    }

    private void init_() {
        // The application is looked up without a Context; each other dependency is obtained for
        // the current context_.
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
