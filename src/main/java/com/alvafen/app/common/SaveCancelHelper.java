package com.alvafen.app.common;

import com.alvafen.app.AuthorizedAviOnActivity;

import org.androidannotations.annotations.EBean;

/**
 * Edit mode of a settings screen: while editing, the action bar shows Cancel and Save (with the
 * given save title) and tells the screen which one was pressed; outside edit mode the screen's
 * normal action bar (with its title) is back.
 */
@EBean
public class SaveCancelHelper {

    public interface SaveCancelInterface {
        void onSaveSelected();

        void onCancelSelected();
    }

    private AuthorizedAviOnActivity activity;
    private SaveCancelInterface listener;
    private String saveTitle;
    private boolean inEditMode;

    public void init(AuthorizedAviOnActivity activity, SaveCancelInterface listener) {
        init(activity, listener, null);
    }

    public void init(AuthorizedAviOnActivity activity, SaveCancelInterface listener, String saveTitle) {
        this.activity = activity;
        this.listener = listener;
        this.saveTitle = saveTitle;
        this.inEditMode = false;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void enableEditMode() {
        if (activity == null) {
            return;
        }
        inEditMode = true;
        SaveCancelBar.show(activity, activity.getTitle() == null ? null : activity.getTitle().toString(),
                saveTitle, false,
                () -> {
                    if (listener != null) {
                        listener.onSaveSelected();
                    }
                },
                () -> {
                    if (listener != null) {
                        listener.onCancelSelected();
                    }
                });
    }

    public void disableEditMode() {
        inEditMode = false;
        if (activity != null) {
            activity.recreateActionBar();
        }
    }
}
