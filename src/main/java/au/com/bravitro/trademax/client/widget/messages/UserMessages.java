/*
 * Singleton store of the user's unacknowledged server messages, newest first, that also raises an
 * on-screen alert for each one. Live messages arrive through onMessage once the constructor has
 * subscribed. init requests the backlog and replays it oldest first, so front insertion leaves the
 * newest on top. Both paths go through addMessage, which converts the protocol message, picks the
 * alert's style and duration, and posts it on the event bus. Acknowledging one message, from its
 * alert, or all at once asks the server first and removes messages only when the request succeeds.
 */
package au.com.bravitro.trademax.client.widget.messages;

import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.events.CancelAlertEvent;
import au.com.bravitro.trademax.client.events.ShowAlertEvent;
import au.com.bravitro.trademax.client.service.UserMessageContext;
import au.com.bravitro.trademax.client.support.date.DateUtil;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCUserMessage;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nullable;

@Singleton
public class UserMessages implements MessageHandler
{
   private final ClientHandler clientHandler;
   private final Provider<UserMessageContext> userMessageContextProvider;
   /**
    * Observable list shown to the user; index 0 holds the most recently added message.
    */
   private final ObservableList<UserMessage> messages = FXCollections.observableArrayList();
   private final EventBus eventBus;

   @Inject
   public UserMessages(final ClientHandler clientHandler,
                       final Provider<UserMessageContext> userMessageContextProvider, final EventBus eventBus)
   {
      this.clientHandler = clientHandler;
      this.userMessageContextProvider = userMessageContextProvider;
      this.eventBus = eventBus;

      // register for live user messages
      this.clientHandler.subscribe(TCMessage.MessageType.USER_MESSAGE, this);
   }

   public void init()
   {
      // request un-acknowledged user messages
      final TCMessage.Builder request = clientHandler.prepareMessage(TCMessage.MessageType.USER_MESSAGE_SUBSCRIBE_REQUEST);
      clientHandler.sendRequest(request.build(), new RequestResponseHandler()
      {
         @Override
         public void handleResponse(TCMessage message)
         {
            final List<TCUserMessage> messages = message.getUserMessageSubscribeResponse().getMessagesList();
            final List<TCUserMessage> sortedMessages = new ArrayList<TCUserMessage>(messages);
            // Sorted by decoded date ascending because addMessage inserts each at index 0:
            // messages dated the 1st, 2nd and 3rd end up with the 3rd first.
            Collections.sort(sortedMessages, new Comparator<TCUserMessage>()
            {
               @Override
               public int compare(TCUserMessage o1, TCUserMessage o2)
               {
                  return DataTypeUtils.decodeDate(o1.getDate()).compareTo(DataTypeUtils.decodeDate(o2.getDate()));
               }
            });

            for (TCUserMessage m : sortedMessages)
            {
               addMessage(m);
            }
         }
      });
   }

   public void acknowledgeMessage(final UserMessage message)
   {
      UserMessageContext userMessageContext = userMessageContextProvider.get();
      // If the request fails, the message stays in the list, because only onSuccess removes it.
      userMessageContext.acknowledgeMessage(message.getId()).fire(new AbstractReceiver<Void>()
      {
         @Override
         public void onSuccess(Void response)
         {
            messages.remove(message);
         }
      });
   }

   public void acknowledgeAllMessages()
   {
      // Lists.transform gives a live view over messages, so the ids are copied into a set at once.
      // Messages added while the request is in flight are not in the set and survive the removal
      // below.
      final List<Integer> messageIds = Lists.transform(messages, new Function<UserMessage, Integer>()
      {
         @Override
         public @Nullable
         Integer apply(UserMessage input)
         {
            return input.getId();
         }
      });
      final Set<Integer> setToRemove = new HashSet<Integer>(messageIds);

      UserMessageContext userMessageContext = userMessageContextProvider.get();
      userMessageContext.acknowledgeMessages(setToRemove).fire(new AbstractReceiver<Void>()
      {
         @Override
         public void onSuccess(Void response)
         {
            final List<UserMessage> toKeep = new ArrayList<UserMessage>();
            for (UserMessage userMessage : messages)
            {
               if (!setToRemove.contains(userMessage.getId()))
               {
                  toKeep.add(userMessage);
               }
            }

            // Replaces the contents in one call with the kept messages, instead of removing from
            // the list while iterating it.
            messages.setAll(toKeep);
         }
      });
   }

   private void addMessage(TCUserMessage m)
   {
      // convert TC user message to more simpler object
      UserMessage.UserMessageType userMessageType = null;

      String style = null;
      // Defaults apply unless a case below overrides them: no style and a 20-second alert. A
      // protocol type matched by no case leaves the message type null.
      int secondsToShow = 20;
      boolean cancelAlert = false;
      final Date messageDate = DataTypeUtils.decodeDate(m.getDate());

      switch (m.getUserMessageType())
      {
         case GENERAL:
         {
            userMessageType = UserMessage.UserMessageType.GENERAL;
            break;
         }
         case PRICE_VOLUME_ALERT:
         {
            userMessageType = UserMessage.UserMessageType.PRICE_VOLUME_ALERT;
            style = "alert-box-announcement";
            break;
         }
         case COMPANY_NEWS_ALERT:
         {
            userMessageType = UserMessage.UserMessageType.COMPANY_NEWS_ALERT;
            style = "alert-box-announcement";
            break;
         }
         case INSTRUCTION_REJECT:
         {
            userMessageType = UserMessage.UserMessageType.INSTRUCTION_REJECT;
            style = "alert-box-rejection";
            // Uses the largest int as the duration, so rejections stay up far longer than the
            // 20-second default.
            secondsToShow = Integer.MAX_VALUE;
            break;
         }
         case RISK_FILE_WARNING:
         {
            userMessageType = UserMessage.UserMessageType.RISK_FILE_WARNING;

            // Risk File Warnings are only shown on the day of the message.
            if (!DateUtil.isSameDay(new Date(), messageDate))
            {
               cancelAlert = true;
            }
            break;
         }
         case CONDITIONAL_ORDER_ALERT:
         {
            userMessageType = UserMessage.UserMessageType.CONDITIONAL_ORDER_ALERT;
            style = "alert-box-announcement";
            secondsToShow = Integer.MAX_VALUE;
         }
      }

      final UserMessage userMessage = new UserMessage(m.getId(), m.getTitle(), m.getText(), messageDate, m.getLink(), userMessageType);
      if (!cancelAlert)
      {
         // Inserted at the front so the list stays newest first.
         messages.add(0, userMessage);

         ShowAlertEvent event = new ShowAlertEvent(userMessage.getTitle(), userMessage.getText()) {
            @Override
            public void run()
            {
               // Choosing the alert acknowledges the message with the server and cancels this same
               // alert by its own event id.
               acknowledgeMessage(userMessage);
               eventBus.post(new CancelAlertEvent(getEventID()));
            }
         };
         event.setStyle(style);
         event.setSecondsToShow(secondsToShow);
         eventBus.post(event);
      }
      else
      {
         acknowledgeMessage(userMessage);
      }
   }

   @Override
   public void onMessage(TCMessage message)
   {
      addMessage(message.getUserMessage());
   }

   public ObservableList<UserMessage> getMessages()
   {
      return messages;
   }
}
