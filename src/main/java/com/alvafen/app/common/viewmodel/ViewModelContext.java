package com.alvafen.app.common.viewmodel;

/**
 * The screen a view model drives: the view model asks it to show the model again.
 */
public interface ViewModelContext {
    void refresh();
}
