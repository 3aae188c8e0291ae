// Stand-in for the Windows DDE library's exception (pretty_tools JavaDDE, which no registry serves).
package com.pretty_tools.dde;

public class DDEException extends Exception {

    public DDEException(String message) {
        super(message);
    }
}
