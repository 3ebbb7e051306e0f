package com.alvafen.app.common;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.help.HelpDialog;

import org.androidannotations.annotations.EBean;

/**
 * Like SaveCancelHelper, for screens with a help button: outside edit mode the action bar shows
 * the title with the help icon for the screen's help type; in edit mode Cancel and Save (the name
 * set with setSaveButtonName).
 */
@EBean
public class HelpSaveCancelHelper {

    public interface SaveCancelInterface {
        void onSaveSelected();

        void onCancelSelected();
    }

    private AuthorizedAviOnActivity activity;
    private SaveCancelInterface listener;
    private HelpDialog.HelpType helpType;
    private String title;
    private Runnable onBack;
    private String saveName;
    private boolean saveOnly;
    private boolean inEditMode;

    /**
     * @param onBack run when the user leaves edit mode by Cancel, after the listener (may be null)
     */
    public void init(AuthorizedAviOnActivity activity, SaveCancelInterface listener, HelpDialog.HelpType helpType,
            String title, Runnable onBack) {
        this.activity = activity;
        this.listener = listener;
        this.helpType = helpType;
        this.title = title;
        this.onBack = onBack;
        this.inEditMode = false;
        showHelpBar();
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /** Sets the name of the save button and shows the edit bar; saveOnly hides Cancel. */
    public void setSaveButtonName(String name, boolean saveOnly) {
        this.saveName = name;
        this.saveOnly = saveOnly;
        enableEditMode();
    }

    public void enableEditMode() {
        if (activity == null) {
            return;
        }
        inEditMode = true;
        // Callers may be off the main thread (an overlay's finish callback runs in the
        // background); the bar is a view of the activity.
        final AuthorizedAviOnActivity activity = this.activity;
        final String saveName = this.saveName;
        final boolean saveOnly = this.saveOnly;
        activity.runOnUiThread(() -> SaveCancelBar.show(activity, title, saveName, saveOnly,
                () -> {
                    if (listener != null) {
                        listener.onSaveSelected();
                    }
                },
                () -> {
                    if (listener != null) {
                        listener.onCancelSelected();
                    }
                    if (onBack != null) {
                        onBack.run();
                    }
                }));
    }

    public void disableEditMode() {
        inEditMode = false;
        saveOnly = false;
        showHelpBar();
    }

    private void showHelpBar() {
        if (activity == null) {
            return;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setCustomView(null);
        actionBar.setDisplayOptions(22);
        View toolbarView = activity.getLayoutInflater().inflate(R.layout.avion_toolbar_help, null);
        TextView titleView = toolbarView.findViewById(R.id.avion_header_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        if (helpType != null) {
            activity.showHelpInToolBar(helpType, toolbarView);
        } else {
            View help = toolbarView.findViewById(R.id.avion_header_icon_help);
            if (help != null) {
                help.setVisibility(View.GONE);
            }
        }
        actionBar.setCustomView(toolbarView);
        if (toolbarView.getParent() instanceof androidx.appcompat.widget.Toolbar) {
            activity.fixStartPaddingIssue(toolbarView);
        }
    }
}
