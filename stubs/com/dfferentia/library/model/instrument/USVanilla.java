// Stand-in for the option-pricing library com.dfferentia.library, which no registry serves: an
// American vanilla option. The Black-Scholes closed form, the only model here, has no early
// exercise, so it is priced as the European option with the same terms.
package com.dfferentia.library.model.instrument;

public class USVanilla extends Vanilla {
}
