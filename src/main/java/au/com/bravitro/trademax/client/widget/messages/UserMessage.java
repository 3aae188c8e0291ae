/*
 * Holds one server user message: id, title, text and date as JavaFX properties, plus a fixed link
 * string and message type. The link can be read as an instrument code, either from an "ic" URL of
 * the form id/market/currency or from the older id.market form. It can also be read as a bare
 * instrument id. Each reader returns null when the link is null or cannot be parsed.
 */
package au.com.bravitro.trademax.client.widget.messages;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.logging.Logger;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class UserMessage
{
   /**
    * Local copy of the protocol message types; UserMessages maps each protocol type to one of
    * these.
    */
   enum UserMessageType
   {
      GENERAL,
      PRICE_VOLUME_ALERT,
      COMPANY_NEWS_ALERT,
      INSTRUCTION_REJECT,
      RISK_FILE_WARNING,
      CONDITIONAL_ORDER_ALERT
   }

   private static final Logger logger = Logger.getLogger(UserMessage.class.getName());

   private final IntegerProperty id = new SimpleIntegerProperty();
   private final StringProperty title = new SimpleStringProperty();
   private final StringProperty text = new SimpleStringProperty();
   private final SimpleObjectProperty<Date> date = new SimpleObjectProperty<>();
   /**
    * Unlike the fields above, the link and type have no property and are set only in the
    * constructor.
    */
   private final String link;

   private final UserMessageType userMessageType;

   public UserMessage(final Integer id, final String title, final String text, final Date date, final String link,
                      final UserMessageType userMessageType)
   {
      this.userMessageType = userMessageType;

      this.id.setValue(id);
      this.title.setValue(title);
      this.text.setValue(text);
      this.date.setValue(date);
      this.link = link;
   }

   public int getId()
   {
      return id.get();
   }

   public IntegerProperty idProperty()
   {
      return id;
   }

   public String getTitle()
   {
      return title.get();
   }

   public StringProperty titleProperty()
   {
      return title;
   }

   public String getText()
   {
      return text.get();
   }

   public StringProperty textProperty()
   {
      return text;
   }

   public Date getDate()
   {
      return date.get();
   }

   public SimpleObjectProperty<Date> dateProperty()
   {
      return date;
   }

   public String getLink()
   {
      return link;
   }

   public UserMessageType getUserMessageType()
   {
      return userMessageType;
   }

   public InstrumentCode getLinkAsInstrumentCode()
   {
      if (link != null)
      {
         // first try to use our link type as a url
         try
         {
            URL url = new URL(link);

            // Any exception in this attempt, including a malformed link or an unknown market name,
            // is swallowed, and the legacy format below is tried instead.
            if (url.getProtocol().equals("ic"))
            {
               String path = url.getPath();
               String[] split = path.split("/");
               // A path such as "1500/YAX/AUD" splits into exactly three parts, each URL-decoded
               // as UTF-8: instrument id 1500, market YAX and currency AUD. Any other part count
               // falls through to the legacy format.
               if (split.length == 3)
               {
                  int instrumentId = Integer.parseInt(URLDecoder.decode(split[0], "UTF-8"));
                  ExchangeMarket exchangeMarket = ExchangeMarket.valueOf(URLDecoder.decode(split[1], "UTF-8"));
                  String currencyCode = URLDecoder.decode(split[2], "UTF-8");

                  return new InstrumentCode(InstrumentId.forId(instrumentId), exchangeMarket, currencyCode);
               }
            }
         }
         catch (Exception e)
         {
            // ignore
         }

         // now try legacy format which just instrumentId+exchangeMarket in the format instrumentId.exchangeMarket
         // eg. 1500.YAX
         try
         {
            // With no '.' the index is -1 and substring throws IndexOutOfBoundsException. A
            // non-numeric id or an unknown market name throws IllegalArgumentException, of which
            // NumberFormatException is a subclass. Both are logged and give null.
            int p = link.indexOf('.');
            int instrumentId = Integer.parseInt(link.substring(0, p));
            ExchangeMarket exchangeMarket = ExchangeMarket.valueOf(link.substring(p + 1));

            // The legacy form carries no currency, so AUD is assumed.
            return new InstrumentCode(InstrumentId.forId(instrumentId), exchangeMarket, "AUD");
         }
         catch (IllegalArgumentException | IndexOutOfBoundsException e)
         {
            logger.warning("Invalid instrumentCode link : " + link);
            return null;
         }
      }
      else
      {
         return null;
      }
   }

   public InstrumentId getLinkAsInstrumentId()
   {
      if (link != null)
      {
         try
         {
            // The whole link must parse as an integer, so a legacy "1500.YAX" link fails here, is
            // logged and gives null.
            return InstrumentId.forId(Integer.parseInt(link));
         }
         catch (IllegalArgumentException e)
         {
            logger.warning("Invalid instrumentId link : " + link);
            return null;
         }
      }
      else
      {
         return null;
      }
   }
}
