// Stand-in for the Windows DDE library's clipboard formats (pretty_tools JavaDDE, which no registry
// serves): the two text formats this project checks, with their Windows clipboard codes.
package com.pretty_tools.dde;

public enum ClipboardFormat {
    CF_TEXT(1),
    CF_UNICODETEXT(13);

    private final int nativeCode;

    ClipboardFormat(int nativeCode) {
        this.nativeCode = nativeCode;
    }

    public int getNativeCode() {
        return nativeCode;
    }
}
