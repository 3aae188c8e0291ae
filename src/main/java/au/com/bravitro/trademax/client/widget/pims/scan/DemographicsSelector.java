/*
 * Provides a multi-value selector for PimsDemographicProxy items whose selection dialog comes from
 * a PresenterFactory. showDialog receives the current items, a callback for the resulting list,
 * the converter and the search categories, and forwards all of them to the demographics dialog
 * presenter.
 */
package au.com.bravitro.trademax.client.widget.pims.scan;

import au.com.bravitro.trademax.client.domain.pims.PimsDemographicProxy;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueDialogPresenter;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueSelector;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;

import java.util.List;

import javafx.util.StringConverter;

public class DemographicsSelector extends MultiValueSelector<PimsDemographicProxy> {
    // FIELDS **********************************************************************************************************

    private final PresenterFactory presenterFactory;

    // CONSTRUCTORS ****************************************************************************************************

    public DemographicsSelector(StringConverter<PimsDemographicProxy> stringConverter, PresenterFactory presenterFactory, List<SuggestBoxSearchCategory<PimsDemographicProxy>> searches) {
        super(stringConverter, searches);
        // presenterFactory is used only by showDialog; it is not checked for null here, so a null
        // factory fails only when a dialog is first requested.
        this.presenterFactory = presenterFactory;
    }

    // METHODS *********************************************************************************************************

    @Override
    protected void showDialog(List<PimsDemographicProxy> initialItems, MultiValueDialogPresenter.SetListCallback<PimsDemographicProxy> setListCallback, StringConverter<PimsDemographicProxy> stringConverter, List<SuggestBoxSearchCategory<PimsDemographicProxy>> searches) {
        // Each call asks the factory for a new presenter titled "Select Demographics" and starts
        // it with this selector. The chosen items reach the caller through setListCallback, not
        // through a return value.
        presenterFactory.getDemographicsDialogPresenter("Select Demographics", initialItems, setListCallback,
                stringConverter, searches).start(this);
    }
}
