// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: a
// calculation that Application runs, reporting its outputs under its output prefix.
package com.dfferentia.library.application;

import java.util.Map;

public interface Task {

    String getOutputPrefix();

    /** The outputs by the toString() of their enum constants. */
    Map<String, Object> execute();
}
