/*
 * Subclass of InfoDialog that carries its arguments in a Bundle, builds its view from
 * info_dialog_layout and wires its buttons. A caller creates it with builder(), whose setters put
 * the hardware descriptor, title, info type and check-up flag under the *_ARG keys. onCreate
 * copies these back through the InfoDialog setters and injects the permissions manager. Once the
 * view is created, the notifier calls onViewChanged, which attaches the click handlers and then
 * calls afterViews. Because the values are read from the arguments in onCreate, they come back
 * when the fragment is recreated.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.domain.HardwareDescriptor;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of InfoDialog: reads the fragment arguments through the Kotlin setters,
 * injects the permissions manager, inflates info_dialog_layout, wires the refresh, sync and
 * dismiss buttons and calls afterViews.
 */
public final class InfoDialog_
    extends InfoDialog
    implements HasViews, OnViewChangedListener
{
    /**
     * These keys are shared by the builder and injectFragmentArguments_; renaming one side alone
     * loses that argument.
     */
    public final static String HARDWARE_DESCRIPTOR_ARG = "hardwareDescriptor";
    public final static String TITLE_ARG = "title";
    public final static String INFO_TYPE_ARG = "infoType";
    public final static String SHOULD_DISPLAY_CHECK_UP_ARG = "shouldDisplayCheckUp";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Runs inside onCreate, where getActivity() is already set.
        setPermissionsManager(PermissionsManager_.getInstance_(getActivity()));
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, so lookups made then return null
        // instead of failing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A key that is absent skips its setter, so a dialog built without that argument never has
        // that setter called.
        if (args_!= null) {
            if (args_.containsKey(HARDWARE_DESCRIPTOR_ARG)) {
                setHardwareDescriptor((HardwareDescriptor) args_.getSerializable(HARDWARE_DESCRIPTOR_ARG));
            }
            if (args_.containsKey(TITLE_ARG)) {
                setTitle(args_.getString(TITLE_ARG));
            }
            if (args_.containsKey(INFO_TYPE_ARG)) {
                setInfoType((InfoDialog.InfoType) args_.getSerializable(INFO_TYPE_ARG));
            }
            if (args_.containsKey(SHOULD_DISPLAY_CHECK_UP_ARG)) {
                // The builder stores this Boolean with putSerializable, so it is read back with
                // getSerializable and cast.
                setShouldDisplayCheckUp((Boolean) args_.getSerializable(SHOULD_DISPLAY_CHECK_UP_ARG));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is in place while init_ registers the fragment and while super.onCreate
        // runs; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is used if there is one. The layout is inflated only when it
        // returns null, with attachToRoot false because the fragment adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.info_dialog_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the destroyed view, so later lookups return null rather than reaching the old
        // hierarchy.
        contentView_ = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each button is optional: a layout without that id simply gets no handler.
        View refresh = hasViews.internalFindViewById(R.id.button_refresh);
        if (refresh != null) {
            refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    InfoDialog_.this.button_refresh();
                }
            });
        }
        View sync = hasViews.internalFindViewById(R.id.button_sync);
        if (sync != null) {
            sync.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    InfoDialog_.this.button_sync();
                }
            });
        }
        View dismiss = hasViews.internalFindViewById(R.id.dismiss);
        if (dismiss != null) {
            dismiss.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    InfoDialog_.this.dismiss();
                }
            });
        }
        // afterViews runs last, once all the buttons are wired.
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after super.onViewCreated, when contentView_ is already set, so
        // the lookups can find the buttons.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, InfoDialog>
    {

        public FragmentBuilder_ hardwareDescriptor(HardwareDescriptor hardwareDescriptor) {
            args.putSerializable(HARDWARE_DESCRIPTOR_ARG, hardwareDescriptor);
            return this;
        }

        public FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public FragmentBuilder_ infoType(InfoDialog.InfoType infoType) {
            args.putSerializable(INFO_TYPE_ARG, infoType);
            return this;
        }

        public FragmentBuilder_ shouldDisplayCheckUp(Boolean shouldDisplayCheckUp) {
            args.putSerializable(SHOULD_DISPLAY_CHECK_UP_ARG, shouldDisplayCheckUp);
            return this;
        }

        @Override
        public InfoDialog build() {
            // The values travel in the arguments Bundle rather than in fields, so onCreate reads
            // them and they survive recreation.
            InfoDialog_ fragment_ = new InfoDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
