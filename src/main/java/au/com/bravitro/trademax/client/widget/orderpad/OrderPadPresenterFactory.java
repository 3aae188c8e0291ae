/*
 * Provides one presenter for each order pad dialog: new orders, amend, cancel (single and
 * several), tick, submit, the working line dialogs (amend, submit, tick and delete), the operator
 * working dialogs and market direct. Most methods come in pairs, one getter for a plain presenter
 * type and one for the matching TMC-prefixed type, so code that chooses a dialog can pick either
 * variant from the same factory. The interface has no state; whether a call returns a fresh
 * presenter or a shared one is up to the implementation.
 */
package au.com.bravitro.trademax.client.widget.orderpad;

import au.com.bravitro.trademax.client.widget.orderpad.amend.AmendOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.cancel.CancelOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.cancel.CancelOrdersPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.direct.dialog.MarketDirectOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.operator.working.amendline.OperatorWorkingAmendLineOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.operator.working.deleteline.OperatorWorkingDeleteLineOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.operator.working.submit.OperatorWorkingSubmitOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.submit.SubmitOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tick.TickOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.amend.TMCAmendOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.amendline.TMCWorkingAmendLineOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.opamendline.TMCOperatorWorkingAmendLineOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.opsubmitline.TMCOperatorWorkingSubmitOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.submit.TMCSubmitOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.submitline.TMCWorkingSubmitOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.tick.TMCTickOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.tickline.TMCWorkingTickLineOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.working.amendline.WorkingAmendLineOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.working.deleteline.WorkingDeleteLineOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.working.submit.WorkingSubmitOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.working.tickline.WorkingTickLineOrderPadPresenter;

/**
 * Factory for each of the order pad dialog presenters.
 */
public interface OrderPadPresenterFactory {

    /**
     * The general new-order presenter, paired with the TMC one below.
     */
    OrderPadPresenter getOrderPadPresenter();

    TMCOrderPadPresenter getTMCOrderPadPresenter();

    AmendOrderPadPresenter getAmendOrderPadPresenter();

    TMCAmendOrderPadPresenter getTMCAmendOrderPadPresenter();

    /**
     * Cancel has two presenters, for one order and for several; neither has a TMC counterpart.
     */
    CancelOrderPadPresenter getCancelOrderPadPresenter();

    CancelOrdersPadPresenter getCancelOrdersPadPresenter();

    TickOrderPadPresenter getTickOrderPadPresenter();

    TMCTickOrderPadPresenter getTMCTickOrderPadPresenter();

    SubmitOrderPadPresenter getSubmitOrderPadPresenter();

    TMCSubmitOrderPadPresenter getTMCSubmitOrderPadPresenter();

    /**
     * Working line presenters begin here; amend, submit and tick each have a TMC counterpart,
     * delete does not.
     */
    WorkingAmendLineOrderPadPresenter getWorkingAmendLineOrderPadPresenter();

    TMCWorkingAmendLineOrderPadPresenter getTMCWorkingAmendLineOrderPadPresenter();

    WorkingSubmitOrderPadPresenter getWorkingSubmitOrderPadPresenter();

    TMCWorkingSubmitOrderPadPresenter getTMCWorkingSubmitOrderPadPresenter();

    WorkingTickLineOrderPadPresenter getWorkingTickLineOrderPadPresenter();

    TMCWorkingTickLineOrderPadPresenter getTMCWorkingTickLineOrderPadPresenter();

    /**
     * Delete line has no TMC counterpart, unlike amend, submit and tick.
     */
    WorkingDeleteLineOrderPadPresenter getWorkingDeleteLineOrderPadPresenter();

    /**
     * Operator working presenters pair with TMC variants for amend and submit only.
     */
    OperatorWorkingAmendLineOrderPadPresenter getOperatorWorkingAmendLineOrderPadPresenter();

    TMCOperatorWorkingAmendLineOrderPadPresenter getTMCOperatorWorkingAmendLineOrderPadPresenter();

    OperatorWorkingSubmitOrderPadPresenter getOperatorWorkingSubmitOrderPadPresenter();

    TMCOperatorWorkingSubmitOrderPadPresenter getTMCOperatorWorkingSubmitOrderPadPresenter();

    /**
     * Operator delete line has no TMC counterpart.
     */
    OperatorWorkingDeleteLineOrderPadPresenter getOperatorWorkingDeleteLineOrderPadPresenter();

    /**
     * Market direct stands alone, without a TMC counterpart.
     */
    MarketDirectOrderPadPresenter getMarketDirectOrderPadPresenter();

}
