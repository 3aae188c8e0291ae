/*
 * Marks advice categories used for disclosures; it adds nothing to AdviceCategoryProxy.
 */
package au.com.bravitro.trademax.client.domain.advice;

public interface DisclosureCategoryProxy extends AdviceCategoryProxy {

}
