package com.alvafen.bus;

/**
 * Posted to show or hide the logo in the toolbar.
 */
public class ToolbarLogoEvent {

    private final boolean showLogo;

    public ToolbarLogoEvent(boolean showLogo) {
        this.showLogo = showLogo;
    }

    public boolean isShowLogo() {
        return showLogo;
    }
}
