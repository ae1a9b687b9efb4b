// Stand-in for the file browser library's Constants (com.aditya.filebrowser): the selection mode
// passed to FileChooser as the ordinal in the "SELECTION_MODE" extra.
package com.aditya.filebrowser;

public final class Constants {

    private Constants() {
    }

    public enum SELECTION_MODES {
        SINGLE_SELECTION
    }
}
