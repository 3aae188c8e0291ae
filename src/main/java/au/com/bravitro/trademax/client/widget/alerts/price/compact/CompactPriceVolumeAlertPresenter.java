/*
 * Shows a dialog for creating or editing a price/volume alert for one instrument and sends the
 * alert to the alert service. The caller seeds the view through setInstrument and may register a
 * Callback; both methods return this so they can be chained. The view's save handler calls doSave,
 * which asks the view to build the alert and then sends either an update or an add request. The
 * dialog is dismissed and the callback run only after the server reports success.
 */
package au.com.bravitro.trademax.client.widget.alerts.price.compact;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.service.AlertManagementContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;

import javafx.stage.Stage;

public class CompactPriceVolumeAlertPresenter extends AbstractDialogFXPresenter<CompactPriceVolumeAlertView>
{
   /**
    * Notified after a save request has succeeded and the dialog has already been dismissed.
    */
   public static interface Callback
   {
      void done();
   }

   private final Provider<AlertManagementContext> contextProvider;

   /**
    * Optional; when null, nothing is told that a save has finished.
    */
   private Callback callback;

   @Inject
   public CompactPriceVolumeAlertPresenter(CompactPriceVolumeAlertView view, SceneFactory sceneFactory,
         Provider<AlertManagementContext> contextProvider)
   {
      super(view, sceneFactory);
      this.contextProvider = contextProvider;
   }

   @Override
   protected void configureDialogStage(Stage stage)
   {
      stage.setTitle("New Price Alert");
      stage.setResizable(false);
   }

   public void doSave()
   {
      final AlertProxy alert = getView().getAlert();
      // An alert that already carries an id goes to updateAlert, and a fresh proxy with a null id
      // goes to addAlert; both receivers do the same work on success.
      if (alert.idProperty().getValue() != null)
      {
         contextProvider.get().updateAlert(alert).fire(new AbstractReceiver<Void>()
         {
            @Override
            public void onSuccess(Void response)
            {
               // Dismissing happens only in onSuccess, so a failed request leaves the dialog open
               // with the user's input intact.
               dismiss();
               if (callback != null)
               {
                  callback.done();
               }
            }
         });
      }
      else
      {
         contextProvider.get().addAlert(alert).fire(new AbstractReceiver<Void>()
         {
            @Override
            public void onSuccess(Void response)
            {
               dismiss();
               if (callback != null)
               {
                  callback.done();
               }
            }
         });
      }
   }

   public void doCancel()
   {
      dismiss();
   }

   public CompactPriceVolumeAlertPresenter callback(final Callback callbackToUse)
   {
      this.callback = callbackToUse;
      return this;
   }

   public CompactPriceVolumeAlertPresenter setInstrument(Integer instrumentId, String securityAndExchange,
         BigDecimal lastPrice)
   {
      getView().setInstrument(instrumentId, securityAndExchange, lastPrice);
      return this;
   }
}
