/*
 * Marks advice categories of the personal kind; it adds nothing to AdviceCategoryProxy.
 */
package au.com.bravitro.trademax.client.domain.advice;

public interface PersonalAdviceCategoryProxy extends AdviceCategoryProxy {

}
