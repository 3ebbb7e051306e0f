/*
 * Subclass that wires the dialog's annotated members. onCreate reads the helpType argument and
 * creates the adapter. onCreateView inflates activity_help when the base returns no view.
 * onViewCreated then triggers onViewChanged, which looks up the three views, hooks up the finish
 * click and runs afterViews. onDestroyView clears the view references, and callers build instances
 * through builder().helpType(...).build().
 */
package com.alvafen.app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HelpDialog_
		extends HelpDialog
		implements HasViews, OnViewChangedListener
{

    public final static String HELP_TYPE_ARG = "helpType";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // A new adapter replaces any earlier one each time onCreate runs.
        helpAdapter = HelpAdapter_.getInstance_(getActivity());
        afterInject();
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups then give null
        // views.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    /**
     * Leaves helpType as it was when there are no arguments or no helpType key.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(HELP_TYPE_ARG)) {
                helpType = ((HelpDialog.HelpType) args_.getSerializable(HELP_TYPE_ARG));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance's own notifier is swapped in while init_ registers this listener, then the
        // previous notifier is put back, so the registration lands here and nowhere else.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.activity_help, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing these keeps the retained fragment from holding views of a destroyed layout;
        // onViewChanged sets them again.
        pager = null;
        finishButton = null;
        indicator = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pager = hasViews.internalFindViewById(R.id.pager);
        finishButton = hasViews.internalFindViewById(R.id.finishButton);
        indicator = hasViews.internalFindViewById(R.id.indicator);
        // A layout without finishButton just skips the click hookup; afterViews still runs and
        // needs pager and indicator present.
        if (finishButton!= null) {
            finishButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HelpDialog_.this.clickFinishButton();
                }

            }
            );
        }
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the content view exists, so internalFindViewById can find
        // the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, HelpDialog>
    {


        public FragmentBuilder_ helpType(HelpDialog.HelpType helpType) {
            // Stored as a Serializable under HELP_TYPE_ARG, the same key that
            // injectFragmentArguments_ reads back.
            args.putSerializable(HELP_TYPE_ARG, helpType);
            return this;
        }

        @Override
        public HelpDialog build() {
            HelpDialog_ fragment_ = new HelpDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
