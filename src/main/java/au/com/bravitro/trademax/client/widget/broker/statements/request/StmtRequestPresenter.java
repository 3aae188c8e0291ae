/*
 * Drives a "Request a Statement" dialog whose concrete kind is chosen by subclasses. start queues
 * several lookups on one back-office context: output format codes, three user flags, and the
 * client and specific destinations for the broker context's account. Its fire callback then calls
 * populateSubView and shows the dialog. The callbacks fill outputFormatTypes and userFlagsMap,
 * which the default-format and code-matching methods read later. When the view sends, sendRequest
 * checks the destinations and passes valid ones to the subclass's validateAndSendRequest.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.request;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerStatementProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.types.StatementDestinationTypeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.stage.Stage;

public abstract class StmtRequestPresenter<V extends StmtRequestView> extends AbstractDialogFXPresenter<V> {

  /**
   * The toString of each constant is its name, which serves both as the key requested in
   * findUserParameters and as the key read from userFlagsMap.
   */
  public enum UserFlags {
    CHRGS_IN_CONSID, DF_EMAIL_FORMAT, DEF_FAX_FORMAT
  }

  protected final BrokerContext brokerContext;

  /**
   * Holds the flag values from the last successful lookup and is cleared before each refill, so
   * stale keys are dropped.
   */
  protected final Map<String, String> userFlagsMap = new HashMap<String, String>();

  protected final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

  /**
   * Only ever appended to, so the lookups below return the first code whose value matches.
   */
  protected final List<BrokerCodeProxy> outputFormatTypes = new ArrayList<BrokerCodeProxy>();

  protected final BrokerStatementProxy statementProxy;

  public StmtRequestPresenter(V view, SceneFactory sceneFactory, BrokerContext brokerContext,
      Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
      BrokerStatementProxy statementProxy) {
    super(view, sceneFactory);
    this.statementProxy = statementProxy;
    this.brokerContext = brokerContext;
    this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
  }

  @Override
  public void start(final Node parent) {
    // All lookups go through this single instance, the same one whose fire call below leads to
    // showing the dialog.
    final BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();

    backOfficeContext.findCodes(CodeTableFieldTypeProxy.OUTPUT_FORMAT.toString()).to(
        new AbstractReceiver<List<BrokerCodeProxy>>() {

          @Override
          public void onSuccess(List<BrokerCodeProxy> response) {
            outputFormatTypes.addAll(response);
            getView().setOutputFormatTypes(response);
          }

        });

    backOfficeContext.findUserParameters(new String[] {
        UserFlags.CHRGS_IN_CONSID.toString(),
        UserFlags.DF_EMAIL_FORMAT.toString(),
        UserFlags.DEF_FAX_FORMAT.toString()
    }).to(new AbstractReceiver<Map<String, String>>() {

      @Override
      public void onSuccess(Map<String, String> response) {
        userFlagsMap.clear();
        userFlagsMap.putAll(response);
      }

    });

    final AccountIdProxy accountId = brokerContext.getAccountId();

    backOfficeContext
        .findDestinations(StatementDestinationTypeProxy.CLIENT, accountId)
        .to(new AbstractReceiver<List<StatementDestinationProxy>>() {
          @Override
          public void onSuccess(List<StatementDestinationProxy> response) {
            // Reads userFlagsMap and outputFormatTypes, so the defaults depend on those two
            // receivers having filled them first. Otherwise no code matches and the format stays
            // null.
            setDefaultOutputFormat(response);
            getView().setClientDestinations(response);
          }
        });

    backOfficeContext
        .findDestinations(StatementDestinationTypeProxy.SPECIFIC, accountId)
        .to(new AbstractReceiver<List<StatementDestinationProxy>>() {

          @Override
          public void onSuccess(List<StatementDestinationProxy> response) {
            setDefaultOutputFormat(response);
            getView().setSpecificDestinations(response);
          }
        });

    // The view is populated and shown only from this callback, so the dialog does not appear
    // unless fire reports success.
    backOfficeContext.fire(new AbstractReceiver<Void>() {

      @Override
      public void onSuccess(Void response) {
        populateSubView();
        displayView(parent);
      }

    });
  }

  @Override
  protected void configureDialogStage(final Stage stage) {
    stage.setTitle("Request a Statement");
  }

  protected abstract void populateSubView();

  /**
   * A named helper lets the receiver reach the inherited start instead of the override above,
   * which would issue every lookup again.
   */
  private void displayView(final Node parent) {
    //Call super.start after the View is populated.
    super.start(parent);
  }

  public void onCancel() {
    dismiss();
  }

  public void sendRequest(List<StatementDestinationProxy> destinations) {
    if (!validateDestinations(destinations)) {
      return;
    }
    validateAndSendRequest(destinations);
  }
  
  abstract void validateAndSendRequest(List<StatementDestinationProxy> destinations) ;
  
  /**
   * Checks stop at the first problem and show one message. An empty list is checked first, then
   * each destination's comm type, output format and delivery type in that order. For example, if
   * the second of two destinations lacks only an output format, the user sees "Output format
   * missing." and false is returned.
   */
  protected boolean validateDestinations(List<StatementDestinationProxy> selectedDestinations) {
    if (selectedDestinations.isEmpty()) {
      new MessageBox().showMessage(getView().asNode(), "Error:",
          "No destinations are set.", new MessageBox.ButtonDescriptor[] {});
      return false;
    }
    for (StatementDestinationProxy destinationProxy : selectedDestinations) {
      if (destinationProxy.commtypeProperty().get() == null) {
        new MessageBox().showMessage(getView().asNode(), "Error:",
            "Comm type missing.", new MessageBox.ButtonDescriptor[] {});
        return false;
      }
      if (destinationProxy.outputFormatProperty().get() == null) {
        new MessageBox().showMessage(getView().asNode(), "Error:",
            "Output format missing.", new MessageBox.ButtonDescriptor[] {});
        return false;
      }
      if (destinationProxy.deliveryTypeProperty().get() == null) {
        new MessageBox().showMessage(getView().asNode(), "Error:",
            "Delivery type missing.", new MessageBox.ButtonDescriptor[] {});
        return false;
      }
    }
    return true;
  }

  /**
   * Uses an exact, case-sensitive match on code value and returns null when nothing matches. Every
   * code in items must have a non-null value.
   */
  protected BrokerCodeProxy getCode(List<BrokerCodeProxy> items, String code) {
    for (BrokerCodeProxy brokerCodeProxy : items) {
      if (brokerCodeProxy.codeValueProperty().get().equals(code)) {
        return brokerCodeProxy;
      }
    }
    return null;
  }

  public void setDefaultOutputFormat(List<StatementDestinationProxy> destinations) {
    for (StatementDestinationProxy destinationProxy : destinations) {
      setDefaultOutputFormat(destinationProxy);
    }
  }

  /**
   * Overwrites any output format already set. The comm type is compared without case: EMAIL takes
   * the DF_EMAIL_FORMAT flag, FAX takes DEF_FAX_FORMAT, and POST or anything else gets null. For
   * example, comm type "email" with a flag value "A" picks a loaded code whose value is "a".
   */
  public void setDefaultOutputFormat(StatementDestinationProxy destinationProxy) {
    if (destinationProxy == null) {
      return;
    }
    BrokerCodeProxy outputFormat = null;
    String commType = destinationProxy.commtypeProperty().get();
    if ("EMAIL".equalsIgnoreCase(commType)) {
      outputFormat = getOutputFormat(userFlagsMap.get(UserFlags.DF_EMAIL_FORMAT.toString()));
    } else if ("FAX".equalsIgnoreCase(commType)) {
      outputFormat = getOutputFormat(userFlagsMap.get(UserFlags.DEF_FAX_FORMAT.toString()));
    } else if ("POST".equalsIgnoreCase(commType)) {
      outputFormat = null;
    } else {
      outputFormat = null;
    }
    destinationProxy.outputFormatProperty().set(outputFormat);
  }

  /**
   * The argument is a flag value from setDefaultOutputFormat, matched without case against the
   * loaded codes. A null argument matches nothing, since equalsIgnoreCase(null) is false.
   */
  public BrokerCodeProxy getOutputFormat(String commtype) {
    for (BrokerCodeProxy brokerCodeProxy : outputFormatTypes) {
      if (brokerCodeProxy.codeValueProperty().get().equalsIgnoreCase(commtype)) {
        return brokerCodeProxy;
      }
    }
    return null;
  }

  /**
   * Swaps each non-null output format for the loaded code with the same value, or for null if no
   * such code is loaded. Destinations without a format are left alone.
   */
  protected void setOutputFormatCodes(List<StatementDestinationProxy> selectedDestinations) {
    for (StatementDestinationProxy destinationProxy : selectedDestinations) {
      if (destinationProxy.outputFormatProperty().get() != null) {
        destinationProxy.outputFormatProperty().set(toBrokercode(destinationProxy));
      }
    }
  }

  /**
   * Requires a non-null output format, which the caller checks. Null entries in the loaded list
   * are skipped, and matching is case-sensitive.
   */
  private BrokerCodeProxy toBrokercode(StatementDestinationProxy destinationProxy) {
    String outputFormat = destinationProxy.outputFormatProperty().get().codeValueProperty().get();
    for (BrokerCodeProxy brokerCodeProxy : outputFormatTypes) {
      if (brokerCodeProxy != null && brokerCodeProxy.codeValueProperty().get().equals(outputFormat)) {
        return brokerCodeProxy;
      }
    }
    return null;
  }
}
