package com.alvafen.app.login;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsManager_;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.rest.LoginInterceptor_;
import com.alvafen.rest.RestAPI_;

/**
 * A new view model for every getInstance_ call, with its rest client (whose auth interceptor
 * afterInject swaps for the login one) and beans injected.
 */
public final class LoginRegisterViewModel_ extends LoginRegisterViewModel {

    private Context context_;

    private LoginRegisterViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static LoginRegisterViewModel_ getInstance_(Context context) {
        return new LoginRegisterViewModel_(context);
    }

    private void init_() {
        myRestClient = new RestAPI_(context_);
        context = context_;
        locationsManager = LocationsManager_.getInstance_(context_);
        loginInterceptor = LoginInterceptor_.getInstance_(context_);
        aviOnNotificationsManager = AviOnNotificationsManager_.getInstance_(context_);
        aviOnApplication = AviOnApplication_.getInstance();
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
