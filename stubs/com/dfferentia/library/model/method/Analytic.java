// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: the
// analytic (closed-form) pricing method, the one method this replacement has.
package com.dfferentia.library.model.method;

public class Analytic {
}
