/*
 * Shows the user's messages as a fixed-width list of cards with no scroll bars, bound to the list
 * that UserMessages.getMessages() returns. Each card shows a title, wrapped text, a date and a
 * close button. Closing a card acknowledges the message through UserMessages, fades the card out
 * and then removes the message from that list. Clicking a price/volume or company news alert posts
 * a ShowWidgetAsPopupEvent on the event bus, carrying the desktop set through setDesktop. The
 * bottom button acknowledges all messages in one call, and destroy unbinds the list.
 */
package au.com.bravitro.trademax.client.widget.messages;

import au.com.bravitro.trademax.client.desktop.ComponentIcons;
import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.Duration;

public class UserMessagesWidget extends BorderPane {

	/**
	 * Created once in the constructor; destroy clears its items to detach it from the message
	 * list.
	 */
	private ListView<UserMessage> messageListView;

	private final UserMessages userMessages;
	private final EventBus eventBus;
	private final WidgetContextFactory widgetContextFactory;
	
	/**
	 * Base width in pixels: titles are capped at it, message text wraps at 230 (210 + 20) and the
	 * whole widget is pinned at 245 (210 + 35).
	 */
	private static final double MESSAGE_WIDTH = 210;

	/**
	 * Renders one message as a card. The click handler is added once per cell and reads the
	 * current item at click time, because the list view reuses cells for different messages.
	 */
	private class UserMessageCell extends ListCell<UserMessage> {
		
		private UserMessageCell() {
			getStyleClass().add("userMessageCell");
			
			addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(final MouseEvent mouseEvent) {
					final UserMessage userMessage = getItem();
					
					// A click on an empty cell has no item and does nothing; message types other
					// than the two alerts are ignored.
					if (userMessage != null) {
						switch (userMessage.getUserMessageType())
						{
						case PRICE_VOLUME_ALERT:
							// A price/volume alert opens the depth widget for the instrument code
							// in the message's link; with no code there is no popup.
							final InstrumentCode instrumentCode = userMessage.getLinkAsInstrumentCode();
							if (instrumentCode != null)
							{
								WidgetContext widgetContext = widgetContextFactory.getWidgetContext();
								widgetContext.setInstrumentCode(instrumentCode);
								
								eventBus.post(new ShowWidgetAsPopupEvent(getDesktop(), WidgetType.WIDGET_DEPTH, widgetContext, mouseEvent));
							}
							break;
						case COMPANY_NEWS_ALERT:
							// A company news alert opens the filtered live announcements widget
							// for the linked instrument id, again only when one is present.
							final InstrumentId instrumentId = userMessage.getLinkAsInstrumentId();
							if (instrumentId != null)
							{
								final WidgetContext widgetContext = widgetContextFactory.getWidgetContext();
								widgetContext.setInstrumentId(instrumentId);
								
								eventBus.post(new ShowWidgetAsPopupEvent(getDesktop(), WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED, widgetContext, mouseEvent));
							}
							break;
						default:
							break;
						}
					}
				}
			});
		}

		@Override
		protected void updateItem(final UserMessage userMessage, final boolean empty) {
			super.updateItem(userMessage, empty);

			// Cells are recycled, so an empty or null item must clear the graphic, or the previous
			// message's card would stay visible.
			if (empty || userMessage == null) {
				setGraphic(null);
			} else {
				// A fresh card is built on each update. The handlers below capture this
				// userMessage, so they act on the message shown when the card was built.
				final BorderPane messageContainer = new BorderPane();
				messageContainer.getStyleClass().add("messageContainer");

				final Label title = new Label(userMessage.getTitle());
				title.getStyleClass().add("messageTitle");
				title.setMaxWidth(MESSAGE_WIDTH);

				final Text text = new Text(userMessage.getText());
				text.setWrappingWidth(MESSAGE_WIDTH+20);
				text.getStyleClass().add("messageText");

				// The date is shown in the format of its own toString.
				final Label date = new Label(userMessage.getDate().toString());
				date.getStyleClass().add("messageDate");

				final Button close = makeButton();
				
				// Acknowledgement happens at once on click, but removal waits for the fade's
				// finish handler, so the card stays visible while it fades over 300 ms.
				close.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(final ActionEvent actionEvent) {
						// Mark message as read
						userMessages.acknowledgeMessage(userMessage);
						
						// Animate removal of message from list
						final FadeTransition transition = new FadeTransition(Duration.millis(300), messageContainer);
						transition.setFromValue(1.0);
						transition.setToValue(0);
						transition.setOnFinished(new EventHandler<ActionEvent>() {
							@Override
							public void handle(final ActionEvent actionEvent) {
								// Remove message from list
								userMessages.getMessages().remove(userMessage);
							}
						});
						transition.play();
					}
				});

				final BorderPane header = new BorderPane();
				header.setLeft(title);
				header.setRight(close);
				
				BorderPane.setMargin(text, new Insets(3, 0, 3, 0));
				BorderPane.setAlignment(text, Pos.TOP_LEFT);
				
				messageContainer.setTop(header);
				messageContainer.setCenter(text);
				messageContainer.setBottom(date);

				setGraphic(messageContainer);
			}
		}
		
		/**
		 * Builds a fixed 16x16 close button. Pinning min and max to the preferred size stops
		 * layout from resizing it, and turning off focus traversal keeps keyboard focus off it.
		 */
		private Button makeButton()
		{
			final Button button = new Button();
			button.setMinWidth(Button.USE_PREF_SIZE);
			button.setMinHeight(Button.USE_PREF_SIZE);
			button.setMaxWidth(Button.USE_PREF_SIZE);
			button.setMaxHeight(Button.USE_PREF_SIZE);
			button.setPrefWidth(16);
			button.setPrefHeight(16);
			button.setFocusTraversable(false);
			
			button.setGraphic(ComponentIcons.makeCloseIcon());
			
			button.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(final MouseEvent mouseEvent) {
					// Keep the click on the button from reaching the cell's own click handler.
					mouseEvent.consume();
				}
			});
			
			return button;
		}

	}

	/**
	 * The desktop is not injected here; popup events from cell clicks carry null until setDesktop
	 * is called.
	 */
	@Inject
	public UserMessagesWidget(final UserMessages userMessages, 
			final EventBus eventBus, 
			final WidgetContextFactory widgetContextFactory) {
		this.userMessages = userMessages;
		this.eventBus = eventBus;
		this.widgetContextFactory = widgetContextFactory;

		// Giving min, pref and max the same value fixes the widget at 245 pixels, so the parent
		// layout cannot stretch or shrink it.
		setPrefWidth(MESSAGE_WIDTH+35);
		setMaxWidth(MESSAGE_WIDTH+35);
		setMinWidth(MESSAGE_WIDTH+35);

		getStyleClass().add("userMessageWidget");

		// This handler does not touch the list itself; the view changes only if UserMessages
		// alters the list it returns from getMessages.
		final Button clear = new Button("Clear All Messages");

		clear.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				// Acknowledge all messages
				userMessages.acknowledgeAllMessages();
			}
		});

		BorderPane.setAlignment(clear, Pos.CENTER);
		BorderPane.setMargin(clear, new Insets(5, 5, 5, 5));
		setBottom(clear);

		// Setup widget UI
		messageListView = new ListView<UserMessage>() {
			
			// Makes the scroll-bar hiding below run only on the first layout pass of this list
			// view.
			private boolean cleaned = false;
			
			// The list view's skin creates the scroll bars, so they are looked up during layout
			// rather than in the constructor. Each bar found is collapsed to zero size and hidden
			// before the normal layout runs.
			@Override
			protected void layoutChildren() {				
				if (!cleaned) {
					for (Node n : lookupAll(".scroll-bar:vertical")) {
						if (n instanceof ScrollBar) {
							ScrollBar scrollBar = (ScrollBar) n;
							scrollBar.setPrefWidth(0);
							scrollBar.setMaxWidth(0);
							scrollBar.setMinWidth(0);
							scrollBar.setVisible(false);
							scrollBar.setOpacity(1);
						}
					}
					
					for (Node n : lookupAll(".scroll-bar:horizontal")) {
						if (n instanceof ScrollBar) {
							ScrollBar scrollBar = (ScrollBar) n;
							scrollBar.setPrefHeight(0);
							scrollBar.setMaxHeight(0);
							scrollBar.setMinHeight(0);
							scrollBar.setVisible(false);
							scrollBar.setOpacity(1);
						}
					}
					
					cleaned = true;
				}
				
				super.layoutChildren();
			}
		};
		messageListView.setFocusTraversable(false);
		messageListView.getStyleClass().addAll("userMessageListView", "tableViewCleanBoth");
		// Every row uses UserMessageCell, so each cell gets the click popup and close behaviour.
		messageListView.setCellFactory(new Callback<ListView<UserMessage>, ListCell<UserMessage>>() {
			@Override
			public ListCell<UserMessage> call(final ListView<UserMessage> userMessageListView) {
				return new UserMessageCell();
			}
		});

		setCenter(messageListView);
		// The close button's fade handler removes from getMessages() too, so when that method
		// returns the same list each time, the removal takes the card off screen.
		messageListView.setItems(userMessages.getMessages());
	}

	/**
	 * Setting the items to null detaches the list view from the message list, so later changes to
	 * that list no longer reach this widget.
	 */
	public void destroy() {
		messageListView.setItems(null);
	}
	
	/**
	 * Stores the desktop that cell clicks pass into ShowWidgetAsPopupEvent.
	 */
	public void setDesktop(Desktop desktop)
	{
		this.desktop = desktop;		
	}
	
	public Desktop getDesktop() {
		return desktop;
	}
	
	private Desktop desktop;
}
