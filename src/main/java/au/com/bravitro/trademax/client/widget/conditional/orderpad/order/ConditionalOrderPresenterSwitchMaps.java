/*
 * Declares a package-private class with no fields, constructors beyond the default, or methods.
 */
package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

class ConditionalOrderPresenterSwitchMaps {

}
