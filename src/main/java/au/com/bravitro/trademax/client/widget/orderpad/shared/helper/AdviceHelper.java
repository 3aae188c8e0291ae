/*
 * Moves advice details between the order pad's advice widget and an AdviceBeanProxy, in both
 * directions. configureData fills the personal advice, general advice and disclosure tables with
 * category rows from the configuration. It should run first, because createOrderAdvice and
 * editAdvice both walk those table rows, and with empty tables no category is saved or restored.
 * createOrderAdvice reads the widget's tables, comment fields, check boxes and duration text into
 * a new proxy, and editAdvice writes a saved proxy back into the same controls. isValid checks the
 * duration text that createOrderAdvice later parses.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.types.ContactInitiatedByTypeProxy;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.widget.advice.AdviceConfigData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.SelectionWrapper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.scene.control.TableView;

/**
 * Client helper class for order Advice form panel.
 */
@SuppressWarnings("PMD.UnnecessaryCastRule") // EntityProxy.createProxy results are cast
public class AdviceHelper {

    /**
     * The advice form that every method reads from or writes to.
     */
    private final AdviceWidget widget;

    /**
     * True for an initial instruction, in which case configureData leaves the no-advice-given
     * check box untouched.
     */
    private final boolean initialInstruction;

    public AdviceHelper(AdviceWidget widget, boolean initialInstruction) {
        this.widget = widget;
        this.initialInstruction = initialInstruction;
    }

    /**
     * Replaces the rows of the three selection tables with the configured categories and sets the
     * nature-of-contact choices. Because each row gets a new wrapper, calling this again discards
     * any selections and comments made so far.
     */
    public void configureData(AdviceConfigData adviceConfigData) {
        populateSelectionTable(widget.getPersonalAdviceTable(),
                adviceConfigData.getPersonalAdviceCategories());
        populateSelectionTable(widget.getGeneralAdviceTable(),
                adviceConfigData.getGeneralAdviceCategories());
        populateSelectionTable(widget.getDisclosuresTable(),
                adviceConfigData.getDisclosureCategories());
        widget.configureNatureOfContact(adviceConfigData.getNaturesOfContact());

        // The configured "no advice given" default applies only to follow-up instructions
        if (!initialInstruction) {
            widget.getNoAdviceGiven().setSelected(adviceConfigData.isDefaultNoAdviceGiven());
        }
    }

    /**
     * Populates given {@link TableView} whether given data list.
     *
     * @param <T>   the parametrised type
     * @param table the table view that should be populated
     * @param data  the data list which should be shown in the table view
     */
    private static <T> void populateSelectionTable(TableView<SelectionWrapper<T>> table, List<T>
            data) {
        // Each category is wrapped in its own SelectionWrapper, so a row carries its selection
        // state and comments next to the item. setAll swaps the whole list in one change, and an
        // empty data list leaves the table empty.
        List<SelectionWrapper<T>> list = new ArrayList<>(data.size());
        for (T usage : data) {
            list.add(new SelectionWrapper<>(usage));
        }
        table.getItems().setAll(list);
    }

    /**
     * Checks and shows error dialog if invalid, before returning true/false.
     *
     * @return true if valid
     */
    public boolean isValid() {
        // Only the duration field is checked. Text the parser rejects shows the format message and
        // returns false, while any text it accepts counts as valid, even when it parses to null.
        try {
            DurationFormatter.parseDurationString(widget.getDuration().getText());
            return true;
        } catch (ParseException e) {
            new MessageBox().showMessage(widget, "Error",
                    "Advice duration should be in a format '9h 30m' or '2h' or '12m'",
                    new MessageBox.ButtonDescriptor[0]);
            return false;
        }
    }

    /**
     * Creates {@link AdviceBeanProxy} and return.
     *
     * @param startTime start time
     * @return AdviceBeanProxy object
     */
    public AdviceBeanProxy createOrderAdvice(Date startTime) {
        // Delegates with defaultDuration true, so a null parsed duration is replaced by the time
        // elapsed since startTime.
        return createOrderAdvice(startTime, true);
    }

    /**
     * Returns a new proxy with no widget values copied, for callers that need an advice record
     * without reading the form.
     */
    public AdviceBeanProxy createBlankOrderAdvice() {
        return EntityProxy.createProxy(AdviceBeanProxy.class);
    }

    /**
     * Builds a new advice proxy from the current widget state alone. Empty comment text becomes
     * null through FormatHelper.nullIfEmpty, and only rows whose selected property is true become
     * usage proxies, each pointing at its category. Table order is kept, and a table with nothing
     * selected gives an empty usage list.
     */
    public AdviceBeanProxy createOrderAdvice(Date startTime, boolean defaultDuration) {
        AdviceBeanProxy adviceBeanProxy = EntityProxy.createProxy(AdviceBeanProxy.class);

        adviceBeanProxy.personalAdviceCommentsProperty().set(
                FormatHelper.nullIfEmpty(widget.getPersonalAdviceComments().getText()));
        adviceBeanProxy.generalAdviceCommentsProperty().set(
                FormatHelper.nullIfEmpty(widget.getGeneralAdviceComments().getText()));
        List<PersonalAdviceUsageProxy> newUsages = new ArrayList<PersonalAdviceUsageProxy>();

        for (SelectionWrapper<PersonalAdviceCategoryProxy> selectionWrapper : widget.getPersonalAdviceTable().getItems()) {
            if (selectionWrapper.selectedProperty().get()) {
                PersonalAdviceUsageProxy adviceUsageProxy =
                        EntityProxy.createProxy(PersonalAdviceUsageProxy.class);
                adviceUsageProxy.adviceCategoryProperty().setValue(selectionWrapper.getItem());
                newUsages.add(adviceUsageProxy);
            }
        }
        adviceBeanProxy.personalAdviceUsagesProperty().setAll(newUsages);

        List<GeneralAdviceUsageProxy> newGeneralUsages = new ArrayList<GeneralAdviceUsageProxy>();
        for (SelectionWrapper<GeneralAdviceCategoryProxy> selectionWrapper : widget.getGeneralAdviceTable().getItems()) {
            GeneralAdviceCategoryProxy generalAdviceCategoryProxy = selectionWrapper.getItem();
            if (selectionWrapper.selectedProperty().get()) {
                GeneralAdviceUsageProxy adviceUsageProxy =
                        EntityProxy.createProxy(GeneralAdviceUsageProxy.class);
                adviceUsageProxy.adviceCategoryProperty().setValue(generalAdviceCategoryProxy);
                newGeneralUsages.add(adviceUsageProxy);
            }
        }
        adviceBeanProxy.generalAdviceUsagesProperty().setAll(newGeneralUsages);

        List<DisclosureUsageProxy> newDisclosureUsages = new ArrayList<DisclosureUsageProxy>();
        for (SelectionWrapper<DisclosureCategoryProxy> selectionWrapper : widget.getDisclosuresTable().getItems()) {
            DisclosureCategoryProxy disclosureCategoryProxy = selectionWrapper.getItem();
            if (selectionWrapper.selectedProperty().get()) {
                DisclosureUsageProxy disclosureUsageProxy =
                        EntityProxy.createProxy(DisclosureUsageProxy.class);
                disclosureUsageProxy.adviceCategoryProperty().setValue(disclosureCategoryProxy);

                // Comments are kept only for disclosure categories that allow them. For any other
                // category, text typed in the row is dropped and the usage comments stay unset.
                if (disclosureCategoryProxy.allowsCommentsProperty().get()) {
                    disclosureUsageProxy.commentsProperty().setValue(FormatHelper.nullIfEmpty(selectionWrapper
                            .commentsProperty().get()));
                }

                newDisclosureUsages.add(disclosureUsageProxy);
            }
        }
        adviceBeanProxy.disclosureUsagesProperty().setAll(newDisclosureUsages);

        adviceBeanProxy.noAdviceGivenProperty()
                .set(widget.getNoAdviceGiven().isSelected());
        adviceBeanProxy.bestInterestProperty()
                .set(widget.getBestInterest().isSelected());
        adviceBeanProxy.circumstancesChangedProperty()
                .set(widget.getCircumstancesYes().isSelected());
        adviceBeanProxy.natureOfContactProperty().set(widget.getSelectedNatureOfAdvice());
        // Anything other than the adviser option being selected is stored as CLIENT, including
        // when neither option is selected.
        adviceBeanProxy.contactInitiatedByProperty()
                .set(widget.getContactInitiatedByAdviser().isSelected() ? ContactInitiatedByTypeProxy.ADVISER :
                        ContactInitiatedByTypeProxy.CLIENT);
        try {
            Integer duration = DurationFormatter.parseDurationString(widget.getDuration().getText());
            // With defaultDuration set, a null parsed duration becomes whole seconds since
            // startTime: a startTime 95,500 ms ago gives 95500 / 1000 = 95. When defaultDuration
            // is false, the null is stored as is.
            if (duration == null && defaultDuration) {
                duration = (int) (System.currentTimeMillis() - startTime.getTime()) / 1000;
            }
            adviceBeanProxy.durationProperty().setValue(duration);
        } catch (ParseException e) {
            // duration stays unset when the text cannot be parsed
        }

        return adviceBeanProxy;
    }

    /**
     * Copies a saved advice proxy back into the form. Rows are matched to each stored usage with
     * equals and are only ever switched on. Rows with no matching usage keep the selection they
     * already had, and a usage whose category is not in the table is skipped.
     */
    public void editAdvice(AdviceBeanProxy adviceBeanProxy) {
        widget.getPersonalAdviceComments().setText(adviceBeanProxy.personalAdviceCommentsProperty().get());
        widget.getGeneralAdviceComments().setText(adviceBeanProxy.generalAdviceCommentsProperty().get());
        // Load personal advice usage categories and their comments (if any)
        for (PersonalAdviceUsageProxy adviceUsageProxy : adviceBeanProxy.personalAdviceUsagesProperty()) {
            PersonalAdviceCategoryProxy selectedAdvice =
                    adviceUsageProxy.adviceCategoryProperty().getValue();

            for (SelectionWrapper<PersonalAdviceCategoryProxy> selectionWrapper : widget.getPersonalAdviceTable().getItems()) {
                if (selectionWrapper.getItem().equals(selectedAdvice)) {
                    selectionWrapper.selectedProperty().
                            setValue(true);
                }
            }
        }
        // Load personal advice comments
        widget.getPersonalAdviceComments().setText(adviceBeanProxy.personalAdviceCommentsProperty().getValue());
        // Load general advice usage categories and their comments (if any)
        for (GeneralAdviceUsageProxy adviceUsageProxy : adviceBeanProxy.generalAdviceUsagesProperty()) {
            GeneralAdviceCategoryProxy selectedAdvice =
                    adviceUsageProxy.adviceCategoryProperty().getValue();
            for (SelectionWrapper<GeneralAdviceCategoryProxy> selectionWrapper : widget.getGeneralAdviceTable().getItems()) {
                if (selectionWrapper.getItem().equals(selectedAdvice)) {
                    selectionWrapper.selectedProperty().
                            setValue(true);
                }
            }
        }
        // Load general advice comments
        widget.getGeneralAdviceComments().setText(adviceBeanProxy.generalAdviceCommentsProperty().getValue());
        // Load selected disclosure usages and their comments (if any)
        for (DisclosureUsageProxy disclosureUsageProxy : adviceBeanProxy.disclosureUsagesProperty()) {
            DisclosureCategoryProxy selectedDisclosure =
                    disclosureUsageProxy.adviceCategoryProperty().getValue();

            for (SelectionWrapper<DisclosureCategoryProxy> selectionWrapper :
                    widget.getDisclosuresTable().getItems()) {
                DisclosureCategoryProxy wrappedCategory = selectionWrapper.getItem();
                // A matched disclosure row also takes the stored usage comments, replacing any
                // text already in that row.
                if (wrappedCategory.equals(selectedDisclosure)) {
                    selectionWrapper.selectedProperty().setValue(true);
                    selectionWrapper.commentsProperty().setValue(disclosureUsageProxy.commentsProperty()
                            .getValue());
                }
            }
        }
        // Load no advice given
        widget.getNoAdviceGiven()
                .setSelected(adviceBeanProxy.noAdviceGivenProperty()
                        .get());
        // Load best interest
        widget.getBestInterest()
                .setSelected(adviceBeanProxy.bestInterestProperty().getValue() != null
                        ? adviceBeanProxy.bestInterestProperty()
                        .getValue()
                        : false);
        // Load circumstances changed
        if (adviceBeanProxy.circumstancesChangedProperty().getValue()) {
            // True selects the Yes option and the else branch selects No, so this method sets
            // exactly one of the pair.
            widget.getCircumstancesYes()
                    .setSelected(true);
        } else {
            widget.getCircumstancesNo().
                    setSelected(true);

        }
        // Load Nature Of Contact
        widget.setNatureOfContact(adviceBeanProxy.natureOfContactProperty().getValue());
        // Load contact initiated by client/adviser
        if (adviceBeanProxy.contactInitiatedByProperty().getValue()
                == ContactInitiatedByTypeProxy.ADVISER) {
            // ADVISER selects the adviser option; any other value, null included, selects the
            // client option. This matches createOrderAdvice, which stores CLIENT whenever the
            // adviser option is off.
            widget.getContactInitiatedByAdviser().setSelected(true);
        } else {
            widget.getContactInitiatedByClient().setSelected(true);
        }
        //duration
        widget.getDuration().setText(DurationFormatter.formatDuration(adviceBeanProxy.durationProperty().getValue()));
    }
}
