/*
 * Carries an instrument and an exchange market to the conditional order pad. Instances are
 * immutable and created only through the nested Builder. Any field not set on the builder is
 * passed through as null, because build performs no checks.
 */
package au.com.bravitro.trademax.client.widget.conditional;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;

public class ConditionalOrderPadParameters
{
   private final Instrument instrument;
   private final ExchangeMarket exchangeMarket;

   /**
    * Private, so Builder is the only way to create an instance.
    */
   private ConditionalOrderPadParameters(Instrument instrument, ExchangeMarket exchangeMarket)
   {
      this.instrument = instrument;
      this.exchangeMarket = exchangeMarket;
   }

   public Instrument getInstrument()
   {
      return instrument;
   }

   public ExchangeMarket getExchangeMarket()
   {
      return exchangeMarket;
   }

   public static Builder newBuilder()
   {
      return new Builder();
   }

   /**
    * Mutable and chainable: each setter returns this. Every build call creates a new instance from
    * the current values, so one builder can produce several instances.
    */
   public static class Builder
   {
      private Instrument instrument;
      private ExchangeMarket exchangeMarket;

      public Builder setInstrument(Instrument instrument)
      {
         this.instrument = instrument;
         return this;
      }

      public Builder setExchangeMarket(ExchangeMarket exchangeMarket)
      {
         this.exchangeMarket = exchangeMarket;
         return this;
      }

      public ConditionalOrderPadParameters build()
      {
         return new ConditionalOrderPadParameters(instrument, exchangeMarket);
      }
   }
}
