// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: a
// European vanilla option, exercised only at expiry.
package com.dfferentia.library.model.instrument;

public class EuVanilla extends Vanilla {
}
