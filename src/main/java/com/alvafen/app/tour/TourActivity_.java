/*
 * Subclass that fills in the fields and clicks declared on TourActivity and opens it. onCreate
 * sets the injected application and then the tour layout. Every setContentView variant tells the
 * view-changed notifier, whose callback looks up the four views, wires skip and next, and only
 * then calls afterViews. The overridden screen methods each hand the parent's version to the main
 * thread, and intent builds the Intent that opens this class from a context or a fragment.
 */
package com.alvafen.app.tour;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injects the application, sets the tour layout and binds its views and clicks.
 */
public final class TourActivity_ extends TourActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is made current before init_ so the registration in init_ goes
        // to it; the previous one is put back after super.onCreate so other code keeps using its
        // own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so aviOnApplication is already set while the
        // superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after the notifier is restored still works because setContentView
        // calls this instance's notifier directly, which runs onViewChanged.
        setContentView(R.layout.activity_tour);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies, so a later layout change rebinds the fields and
        // runs afterViews again.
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
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pager = hasViews.internalFindViewById(R.id.tour_pager);
        indicator = hasViews.internalFindViewById(R.id.tour_indicator);
        skipButton = hasViews.internalFindViewById(R.id.tour_skip);
        nextButton = hasViews.internalFindViewById(R.id.tour_next);
        // A view missing from the layout gives null here, and its click is then not wired.
        if (skipButton != null) {
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TourActivity_.this.skip();
                }
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TourActivity_.this.next();
                }
            });
        }
        // afterViews runs last, once all four fields are set, since it uses the pager, the
        // indicator and the buttons.
        afterViews();
    }

    @Override
    public void openLogin() {
        // Runs the parent's openLogin on the main thread through UiThreadExecutor with no delay,
        // so callers on any thread can use it; the three overrides below do the same for their
        // methods.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TourActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int title, final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TourActivity_.super.publishProgress(title, message);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int resource) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TourActivity_.super.showMessage(resource);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TourActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    public static TourActivity_.IntentBuilder_ intent(Context context) {
        return new TourActivity_.IntentBuilder_(context);
    }

    public static TourActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new TourActivity_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<TourActivity_.IntentBuilder_> {

        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TourActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), TourActivity_.class);
            // The fragment is kept so startForResult can deliver the result to it instead of to
            // its activity.
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                // A context that is not an activity cannot receive a result, so the activity is
                // just started and requestCode goes unused.
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
