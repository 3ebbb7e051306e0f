/*
 * Wraps the crash screen with extra binding and launch helpers. On creation it reads the "logs"
 * string extra into the inherited field, inflates the crash layout, binds the error text view and
 * then calls afterViews. IntentBuilder_ starts the screen from an activity context, a plain
 * context, a platform fragment or a support fragment, with logs attached as an extra.
 */
package com.alvafen.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvafen.R;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CrashActivity_ extends CrashActivity
    implements HasViews, OnViewChangedListener
{


    /**
     * Extra key shared by injectExtras_ and IntentBuilder_.logs, so both sides must agree on it.
     */
    public final static String LOGS_EXTRA = "logs";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this activity's notifier current lets init_ register the listener on it rather
        // than on another screen's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, so logs is already set when the parent's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the previous notifier is restored; it still reaches onViewChanged, because
        // the override below notifies onViewChangedNotifier_ directly.
        setContentView(R.layout.activity_crash);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // A missing bundle or key leaves logs as it was: null on first creation, or the
            // earlier value after setIntent.
            if (extras_.containsKey(LOGS_EXTRA)) {
                logs = extras_.getString(LOGS_EXTRA);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant re-binds the views and reruns afterViews through
        // onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent refreshes logs, but the views are not re-bound, so afterViews does not see
        // the change.
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If the current layout has no R.id.error view, error becomes null before afterViews runs.
        error = ((TextView) hasViews.internalFindViewById(R.id.error));
        afterViews();
    }

    public static CrashActivity_.IntentBuilder_ intent(Context context) {
        return new CrashActivity_.IntentBuilder_(context);
    }

    public static CrashActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CrashActivity_.IntentBuilder_(fragment);
    }

    /**
     * Overloads differ only in what they launch from; see startForResult for the order they are
     * tried in.
     */
    public static CrashActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new CrashActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type must match the view's real class, or a
        // ClassCastException follows at the use site.
        return ((T)findViewById(id));
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CrashActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CrashActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as the context; the fragment itself is kept so results
            // are delivered back to it.
            super(fragment.getActivity(), CrashActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), CrashActivity_.class);
            fragmentSupport_ = fragment;
        }

        public CrashActivity_.IntentBuilder_ logs(String logs) {
            // Stores the string under LOGS_EXTRA, which injectExtras_ reads on the other side.
            return super.extra(LOGS_EXTRA, logs);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment first, then platform fragment, then an activity
            // context, then any other context. The support-fragment path does not pass
            // lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity cannot receive a result, so
                        // requestCode goes unused here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The starter wraps the builder's context, whichever launch path was taken.
            return new PostActivityStarter(context);
        }

    }

}
