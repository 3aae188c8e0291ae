/*
 * Exposes whether terms were accepted, as a boxed Boolean, and the terms and conditions they
 * cover.
 */
package au.com.bravitro.trademax.client.domain;

import java.util.List;

public interface UserTermsAndConditionsResponseProxy extends BaseEntityProxy {
    Boolean getAccepted();
    List<TermsAndConditionsProxy> getTermsAndConditions();
}
