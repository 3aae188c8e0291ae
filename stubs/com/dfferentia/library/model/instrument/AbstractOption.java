// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: the
// base of the options a pricer task takes. The vanilla options are its only kind here.
package com.dfferentia.library.model.instrument;

public abstract class AbstractOption {
}
