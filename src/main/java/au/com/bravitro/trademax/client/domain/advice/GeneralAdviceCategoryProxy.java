/*
 * Marks advice categories of the general kind; it adds nothing to AdviceCategoryProxy.
 */
package au.com.bravitro.trademax.client.domain.advice;

public interface GeneralAdviceCategoryProxy extends AdviceCategoryProxy {

}
