/*
 * Runs a dialog for entering the advice attached to one order allocation. start fills the
 * read-only fields and prepares the contact search for the allocation's account. It then loads the
 * organisation's advice configuration asynchronously before handing the advice to the AdviceHelper
 * for editing. save checks the contact and the helper's validity, builds a new advice, writes it
 * onto the allocation and closes the dialog; cancel closes without touching the allocation. onStop
 * releases the view's contact suggest box.
 */
package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderAllocationBeanProxy;
import au.com.bravitro.trademax.client.search.PlacerSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.advice.AdviceConfigCache;
import au.com.bravitro.trademax.client.widget.advice.AdviceConfigData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.stage.Stage;

public class AllocationAdvicePresenter extends AbstractDialogFXPresenter<AllocationAdviceView>
{
   private final Provider<OrderPadContext> orderPadContextProvider;
   private final AdviceConfigCache adviceConfigCache;
   /**
    * Wraps the view's advice widget, so it shares that widget's state for the life of this
    * presenter.
    */
   private final AdviceHelper adviceHelper;

   /**
    * Set in start and read by configureSearches, so start must assign it before the searches are
    * built.
    */
   private AccountProxy account;
   /**
    * The allocation this dialog edits; save replaces its advice property.
    */
   private OrderAllocationBeanProxy allocation;

   @Inject
   public AllocationAdvicePresenter(AllocationAdviceView view, SceneFactory sceneFactory,
         Provider<OrderPadContext> orderPadContextProvider, AdviceConfigCache adviceConfigCache)
   {
      super(view, sceneFactory);
      this.orderPadContextProvider = orderPadContextProvider;
      this.adviceConfigCache = adviceConfigCache;
      adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
   }

   @Override
   protected void configureDialogStage(Stage stage)
   {
      stage.setTitle("Allocation Advice");
      stage.setResizable(false);
   }

   @Override
   protected void viewDidShow()
   {
      getView().initFocus();
   }

   /**
    * Expects a non-null allocation and an account that has an id, because both are dereferenced.
    * The order advice is used only when the allocation has no advice yet.
    */
   public void start(final Node parent, final AdviceBeanProxy orderAdvice,
         final AccountProxy account, final String securityAndExchangeCode,
         OrderAllocationBeanProxy allocation)
   {
      super.start(parent);
      this.allocation = allocation;
      this.account = account;

      final AdviceBeanProxy adviceBean;
      // When the allocation has no advice, a copy of the order-level advice is made and marked as
      // advice given, so the order's own bean is not changed while editing.
      if (allocation.adviceProperty().getValue() == null)
      {
         adviceBean = EntityProxy.makeNewClone(orderAdvice);
         adviceBean.noAdviceGivenProperty().setValue(false);
         // TimeProviderAspect replaces this with the server-offset time
         adviceBean.adviceTimestampProperty().setValue(new Date());
      }
      else
      {
         adviceBean = allocation.adviceProperty().getValue();
      }

      configureSearches();

      getView().getContact().setText(adviceBean.contactProperty().getValue());
      getView().getAccountNumber().setText(account.getAccountId().getAccountNumber());
      getView().getAccountName().setText(account.accountNameProperty().get());
      getView().getAdviceTimestamp().setDateValue(adviceBean.adviceTimestampProperty().get());
      getView().getInstrumentId().setText(securityAndExchangeCode);

      // The configuration arrives asynchronously, and until it does the widget has not been given
      // the advice. configureData runs before editAdvice within the same callback.
      adviceConfigCache.loadData(account.getAccountId().getOrganisationId(), new AbstractReceiver<AdviceConfigData>()
      {
         @Override
         public void onSuccess(AdviceConfigData response)
         {
            adviceHelper.configureData(response);
            adviceHelper.editAdvice(adviceBean);
         }
      });
   }

   public void save()
   {
      // A null, empty or whitespace-only contact stops the save with an error message and leaves
      // the dialog open.
      if (getView().getContact().getText() == null || getView().getContact().getText().trim().length() == 0)
      {
         new MessageBox().showMessage(getView().asNode(), "Error", "Please select or enter a contact",
               new MessageBox.ButtonDescriptor[0]);
         return;
      }

      // When the helper reports the input as invalid, nothing is written and the dialog stays
      // open.
      if (!adviceHelper.isValid())
      {
         return;
      }
      // The advice is built afresh from the widget, and then the contact and timestamp are copied
      // in from the view's separate fields.
      final AdviceBeanProxy advice = adviceHelper.createOrderAdvice(null, false);
      advice.contactProperty().setValue(getView().getContact().getText());
      advice.adviceTimestampProperty().setValue(getView().getAdviceTimestamp().getDateValue());
      allocation.adviceProperty().setValue(advice);
      dismiss();
   }

   public void cancel()
   {
      dismiss();
   }

   private void configureSearches()
   {
      // The contact search is scoped to this dialog's account by wrapping the account in a fixed
      // property.
      getView().setContactSearches(
            Arrays.asList(new SuggestBoxSearchCategory<String>("Contact", new PlacerSuggestBoxSearch(
                  orderPadContextProvider, new SimpleObjectProperty<AccountProxy>(account)), 15)));
   }

   @Override
   public void onStop()
   {
      // The suggest box is destroyed before the base class stops, so the view cannot take new
      // contact searches afterwards.
      getView().destroy();
      super.onStop();
   }
}
