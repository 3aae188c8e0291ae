/*
 * Sends quote requests through ClientHandler and reports each outcome to the user as a
 * ShowNotificationEvent on the EventBus. Each request is assembled with prepareMessage, sent with
 * sendRequest, and reported only from the response callback, never at send time. The
 * single-instrument overload builds and sends its message directly. The two multi-leg overloads
 * convert their legs into TCOrderLeg entries of one TMC quote request and share
 * sendTMCQuoteRequest for sending and reporting. The only state is the injected handler and event
 * bus, shared by every request.
 */
package au.com.bravitro.trademax.client.trading;

import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentLeg;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.orders.OrderLeg;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.client.protocol.TCQuoteRequestRequest;
import com.dionglobal.trademax.client.protocol.TCQuoteRequestResponse;
import com.dionglobal.trademax.client.protocol.TCTMCQuoteRequestRequest;
import com.dionglobal.trademax.mdp.protocol.DTPosition;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.util.List;

@Singleton
public class ClientTradingService
{
   private final ClientHandler clientHandler;
   private final EventBus eventBus;

   @Inject
   public ClientTradingService(ClientHandler clientHandler, EventBus eventBus)
   {
      this.clientHandler = clientHandler;
      this.eventBus = eventBus;
   }

   /**
    * securityAndExchangeCode is used only in the notification text; the request itself identifies
    * the instrument by instrumentId.
    */
   public void quoteRequest(final InstrumentId instrumentId, final String securityAndExchangeCode, final Side side, final long quantity)
   {
      TCQuoteRequestRequest.Builder builder = TCQuoteRequestRequest.newBuilder()
            .setInstrumentId(instrumentId.toPush())
            .setQuantity(quantity);

      // A null side leaves the protocol field unset, which the notification labels "Both"; any
      // non-null value other than BUY is sent as SELL.
      if (side != null)
      {
         builder.setSide(side == Side.BUY ? DTSide.BUY : DTSide.SELL);
      }

      TCMessage message = clientHandler.prepareMessage(TCMessage.MessageType.QUOTE_REQUEST_REQUEST)
            .setQuoteRequestRequest(builder)
            .build();

      clientHandler.sendRequest(message, new RequestResponseHandler()
      {
         @Override
         public void handleResponse(TCMessage message)
         {
            TCQuoteRequestResponse response = message.getQuoteRequestResponse();

            // Maps the requested side to the notification label, for example BUY gives "Bid", SELL
            // gives "Ask" and null gives "Both".
            final String sideDesc = side == null ? "Both" : side == Side.BUY ? "Bid" : "Ask";

            // Three outcomes are reported: success, failure with the server's message appended as
            // a last line, and failure without one.
            if (response.getSuccess())
            {
               eventBus.post(new ShowNotificationEvent(String.format("Quote request sent.%nId:%s%nQty:%d%nSide:%s",
                     securityAndExchangeCode, quantity, sideDesc)));
            }
            else if (response.hasMessage())
            {
               eventBus.post(new ShowNotificationEvent(String.format("Quote request failed.%nId:%s%nQty:%d%nSide:%s%n%s",
                     securityAndExchangeCode, quantity, sideDesc, response.getMessage())));
            }
            else
            {
               eventBus.post(new ShowNotificationEvent(String.format("Quote request failed.%nId:%s%nQty:%d%nSide:%s",
                     securityAndExchangeCode, quantity, sideDesc)));
            }
         }
      });
   }

   /**
    * Builds one TMC leg per order leg, carrying that leg's own ratio, price and optional position;
    * legs are added in list order.
    */
   public void quoteRequest(List<OrderLeg> legs)
   {
      TCTMCQuoteRequestRequest.Builder builder = TCTMCQuoteRequestRequest.newBuilder();
      for (OrderLeg leg : legs)
      {
         DTSide side = null;
         switch (leg.getSide())
         {
            case BUY:
               side = DTSide.BUY;
               break;
            case SELL:
               side = DTSide.SELL;
               break;
         }
         TCOrderLeg.Builder legBuilder = TCOrderLeg.newBuilder()
               .setInstrumentId(MDPInstrumentId.newBuilder().setId(leg.getInstrumentId().getId()).build())
               .setRatio(leg.getRatio())
               .setSide(side)
               .setPrice(DataTypeUtils.encodeBigDecimal(leg.getPrice()));
         // Position is optional, so a null position leaves the field unset; only OPEN and CLOSE
         // are mapped to the protocol, and other values also leave it unset.
         if (leg.getPosition() != null)
         {
            switch (leg.getPosition())
            {
               case OPEN:
                  legBuilder.setPosition(DTPosition.OPEN);
                  break;
               case CLOSE:
                  legBuilder.setPosition(DTPosition.CLOSE);
                  break;
            }
         }
         builder.addOrderLeg(legBuilder.build());
      }
      sendTMCQuoteRequest(builder.build());
   }

   /**
    * Each leg's side is derived from the overall order side: for BUY the leg's getSideIfBuy is
    * used, for SELL its getSideIfSell. orderSide must be non-null because equals is called on it.
    */
   public void quoteRequest(List<InstrumentLeg> legs, Side orderSide)
   {
      TCTMCQuoteRequestRequest.Builder builder = TCTMCQuoteRequestRequest.newBuilder();
      for (InstrumentLeg leg : legs)
      {
         Side side = null;
         if( orderSide.equals(Side.BUY)){
            side = leg.getSideIfBuy();
         } else if (orderSide.equals(Side.SELL) ){
            side = leg.getSideIfSell();
         }
         // Instrument legs carry no price here, so every leg is sent with an encoded price of
         // zero.
         TCOrderLeg.Builder legBuilder = TCOrderLeg.newBuilder().setInstrumentId(MDPInstrumentId.newBuilder().setId(leg.getInstrumentId().getId()).build())
               .setRatio(leg.getRatio()).setSide(buildDTSide(side)).setPrice(DataTypeUtils.encodeBigDecimal(BigDecimal.ZERO));
         builder.addOrderLeg(legBuilder.build());
      }
      sendTMCQuoteRequest(builder.build());
   }

   /**
    * The response is read through getQuoteRequestResponse, as in the single-instrument case, but a
    * success reports the TMC security code returned by the server rather than any code supplied by
    * the caller.
    */
   private void sendTMCQuoteRequest(TCTMCQuoteRequestRequest request)
   {
      TCMessage message = clientHandler.prepareMessage(TCMessage.MessageType.TMC_QUOTE_REQUEST_REQUEST)
            .setTmcQuoteRequestRequest(request).build();

      clientHandler.sendRequest(message, new RequestResponseHandler()
      {
         @Override
         public void handleResponse(TCMessage message)
         {
            TCQuoteRequestResponse response = message.getQuoteRequestResponse();
            if (response.getSuccess())
            {
               String securityCode = response.getTmcSecurityCode();
               eventBus.post(new ShowNotificationEvent(String.format("Quote request sent.%nId:%s", securityCode)));
            }
            else if (response.hasMessage())
            {
               eventBus.post(new ShowNotificationEvent(String.format("Quote request failed.%n%s", response.getMessage())));
            }
            else
            {
               eventBus.post(new ShowNotificationEvent(String.format("Quote request failed.")));
            }
         }
      });
   }


   /**
    * Maps a client Side to the protocol DTSide. The argument must be non-null, because a switch on
    * null throws NullPointerException, and values other than BUY and SELL return null.
    */
   private DTSide buildDTSide(Side side)
   {
      DTSide dtSide = null;
      switch (side)
      {
         case BUY:
            dtSide = DTSide.BUY;
            break;
         case SELL:
            dtSide = DTSide.SELL;
            break;
      }
      return dtSide;
   }

}
