/*
 * Shows a live quote table for one watch list of RICs and lets the user add, delete, save, clone,
 * rename, clear and switch lists through context menus and a search box. The currentWatchList
 * property drives everything: its change listener moves the RIC listener, the name binding and the
 * quote subscriptions from the old list to the new one, then rebuilds the widget context menu. A
 * RIC added to the selected list is subscribed through the subscription manager, and its quote
 * lands in the table's backing list; a removed RIC is unsubscribed and its quote dropped. The
 * table itself is rebuilt on every show and destroyed on every hide, so sort, column order and
 * column visibility are captured as strings before hiding and reapplied after showing. Edits to
 * the built-in unsaved list are applied locally, while edits to a saved list go through the watch
 * list manager.
 */
package au.com.bravitro.trademax.client.widget.tr.watchlist;

import au.com.bravitro.trademax.client.domain.TRWatchListProxy;
import au.com.bravitro.trademax.client.marketdata.data.TRQuote;
import au.com.bravitro.trademax.client.marketdata.subscriptions.TRQuotesSubscriptionManager;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class TRWatchListWidget extends AbstractWidget {

	private static final Logger logger = Logger.getLogger(TRWatchListWidget.class.getName());

	/**
	 * Keys under which the table's sort, column order and visible-column specs are stored in the
	 * widget context's user data; onInit reads them and widgetContextWillSave writes them.
	 */
	public static final String SORTING_KEY = "TRColumnSort";
	public static final String ORDERING_KEY = "TROrderSort";
	public static final String VISIBLE_KEY = "TRVisibleColumns";

	private final TRWatchListManager watchlistManager;
	private final TRQuotesSubscriptionManager subscriptionManager;

	private ContextMenu contextMenu;

	private TRWatchListTableView tableView;

	/**
	 * Cached table layout specs that outlive the table, which is destroyed on every hide; null
	 * means nothing to restore.
	 */
	private String sortSpec;
	private String orderSpec;
	private String visibleColumnSpec;
	private final SimpleStringProperty watchlistNameProperty = new SimpleStringProperty("");

	/**
	 * Set only when a RIC is added through search to the internal list, and cleared only by
	 * clearInternalWatchList; it decides whether switching away warns about unsaved work.
	 */
	private boolean internalWatchListModified = false;

	/**
	 * Backing list of the table view; quotesByRIC and handles are kept in step with it, keyed by
	 * RIC, so one quote and one subscription exist per RIC.
	 */
	private final ObservableList<TRQuote> quotes = FXCollections.observableArrayList();
	private final Map<String, TRQuote> quotesByRIC = new HashMap<String, TRQuote>();

	private final Map<String, SubscriptionHandle> handles = new HashMap<String, SubscriptionHandle>();

	private final SimpleObjectProperty<TRWatchListProxy> currentWatchList = new SimpleObjectProperty<TRWatchListProxy>();

	/**
	 * Local list used whenever no saved list is selected; its id is never set and its name is "Not
	 * Saved". Code throughout compares against it by identity to choose between local edits and
	 * manager calls.
	 */
	private final TRWatchListProxy internalWatchList = new TRWatchListProxy() {

		private final SimpleObjectProperty<Integer> idProperty = new SimpleObjectProperty<Integer>();
		private final StringProperty nameProperty = new SimpleStringProperty("Not Saved");
		private final ListProperty<String> ricsProperty = new SimpleListProperty<String>(FXCollections.<String> observableArrayList());

		@Override
		public ReadOnlyProperty<Integer> idProperty() {
			return idProperty;
		}

		@Override
		public StringProperty nameProperty() {
			return nameProperty;
		}

		@Override
		public ListProperty<String> ricsProperty() {
			return ricsProperty;
		}

	};

	private final ListChangeListener<TRWatchListProxy> watchListsListener = new ListChangeListener<TRWatchListProxy>() {

		@Override
		public void onChanged(Change<? extends TRWatchListProxy> change) {

			// reset rewinds the change so the loop below walks every sub-change from the start.
			change.reset();

			while (change.next()) {

				if (change.wasRemoved()) {

					List<? extends TRWatchListProxy> removed = change.getRemoved();

					for (TRWatchListProxy watchList : removed) {

						// Once the selected list is gone, switching to the internal list makes
						// currentWatchListListener unsubscribe the removed list's RICs; break
						// stops the scan because only one entry can match the selected list.
						if (watchList.equals(currentWatchList.get())) {
							// The current watchlist was removed, fall back to the internal watchlist
							currentWatchList.set(internalWatchList);
							break;
						}

					}

				}

			}

			// Rebuilt on every change to the saved lists so the switch items at the end of the
			// menu match the manager's lists.
			updateContextMenu();
		}
	};

	/**
	 * Mirrors edits to the selected list's RICs into quote subscriptions. The sublists are copied
	 * because addItems keeps its argument and reads its size inside subscriber callbacks, after
	 * the change object is no longer valid.
	 */
	private final ListChangeListener<String> currentWatchListItemsListener = new ListChangeListener<String>() {

		@Override
		public void onChanged(Change<? extends String> change) {

			change.reset();

			while (change.next()) {

				if (change.wasAdded()) {
					List<? extends String> addedSubList = change.getAddedSubList();
					addItems(new ArrayList<String>(addedSubList));

				} else if (change.wasRemoved()) {
					List<? extends String> removedRICs = change.getRemoved();
					removeItems(new ArrayList<String>(removedRICs));
				}

			}

		}
	};

	private final ChangeListener<TRWatchListProxy> currentWatchListListener = new ChangeListener<TRWatchListProxy>() {

		@Override
		public void changed(ObservableValue<? extends TRWatchListProxy> observableValue, TRWatchListProxy oldValue, TRWatchListProxy newValue) {

			// Order matters: detach the RIC listener before unsubscribing the old RICs and
			// unbinding the name, then attach to the new list before subscribing its current RICs,
			// so no RIC edit is missed or counted twice.
			if (oldValue != null) {
				oldValue.ricsProperty().removeListener(currentWatchListItemsListener);

				removeItems(oldValue.ricsProperty().get());

				watchlistNameProperty.unbind();
			}

			if (newValue != null) {
				newValue.ricsProperty().addListener(currentWatchListItemsListener);

				addItems(new ArrayList<String>(newValue.ricsProperty().get()));

				watchlistNameProperty.bind(newValue.nameProperty());

				// Stores the list name in the context, which is what chooseFirstWatchList matches
				// against when the widget is initialised.
				getContext().setName(newValue.nameProperty().get());
			}

			// The menu offers Clear and Save for the internal list but Clone, Delete and Rename
			// for a saved one, so it must be rebuilt after each switch.
			updateContextMenu();
		}

	};

	private final ChangeListener<TRQuote> selectedItemsListener = new ChangeListener<TRQuote>() {

		@Override
		public void changed(ObservableValue<? extends TRQuote> observableValue, TRQuote oldValue, TRQuote newValue) {
			updateTableContextMenu(newValue);
		}
	};

	@Inject
	protected TRWatchListWidget(final TRWatchListManager watchlistManager, final TRQuotesSubscriptionManager subscriptionManager) {
		super(WidgetType.WIDGET_TR_WATCH_LIST);

		this.watchlistManager = watchlistManager;
		this.subscriptionManager = subscriptionManager;

		initWidget(null);

	}

	@Override
	public boolean isF4Supported() {
		return false;
	}

	@Override
	public Node getNode() {
		return tableView;
	}

	@Override
	public void updateContextWithSearch(WidgetContext context, String searchText) {

		if (!Strings.isNullOrEmpty(searchText)) {

			// Only the internal-list branch checks membership, so the local list never holds the
			// same RIC twice; that keeps the one-entry-per-RIC maps consistent.
			final List<String> rics = Collections.singletonList(searchText);

			// If we are associated to the internal watchlist, then just add items to that
			if (currentWatchList.get() == internalWatchList) {
				if (!internalWatchList.ricsProperty().contains(searchText)) {
					internalWatchList.ricsProperty().addAll(rics);
				}

				// Set even when the RIC was already present, so any search into the internal list
				// counts as an unsaved edit.
				internalWatchListModified = true;

			} else {
				// Else we need to update the remote watchlist
				watchlistManager.addRICsToWatchList(currentWatchList.get(), rics);
			}
		}

	}

	@Override
	public void viewWillShow() {
		// create the table view
		tableView = new TRWatchListTableView(quotes);

		updateContextMenu();
	}

	@Override
	public void viewDidShow() {

		// Selection drives the table menu: a Delete RIC menu exists only while a row is selected,
		// starting from the current selection.
		tableView.getSelectionModel().selectedItemProperty().addListener(selectedItemsListener);

		updateTableContextMenu(tableView.getSelectionModel().selectedItemProperty().getValue());

		setupDeleteByKeyHandler();

		// Column order is applied before sorting, then visibility, using specs captured in
		// viewWillHide or read in onInit.
		if (orderSpec != null) {
			TableViewSortUtil.setOrderSpec(tableView, orderSpec);
		}

		if (sortSpec != null) {
			TableViewSortUtil.setSortSpec(tableView, sortSpec);
		}

		if (visibleColumnSpec != null) {
			TableViewSortUtil.setVisibleSpec(tableView, visibleColumnSpec);
		}
	}

	/**
	 * Picks the saved list whose name equals the context name, taking the first exact match; with
	 * a null context name or no match it falls back to the internal list. Setting the property
	 * fires currentWatchListListener, which subscribes the chosen list's RICs.
	 */
	private void chooseFirstWatchList() {
		final String watchListName = getContext().nameProperty().get();

		if (watchListName != null) {
			ObservableList<TRWatchListProxy> watchLists = watchlistManager.getWatchLists();

			for (TRWatchListProxy watchList : watchLists) {

				if (watchList.nameProperty().get().equals(watchListName)) {
					currentWatchList.set(watchList);
					return;
				}
			}
		}

		// Fall back to the internal watchlist if nothing else has been found
		currentWatchList.set(internalWatchList);
	}

	@Override
	public void viewWillHide() {

		// Captured here because viewDidHide destroys the table and viewDidShow needs these strings
		// to restore the layout on the next table.
		sortSpec = TableViewSortUtil.getSortSpec(tableView);
		orderSpec = TableViewSortUtil.getOrderSpec(tableView);
		visibleColumnSpec = TableViewSortUtil.getVisibleSpec(tableView);

		stopListeningToSelectionChanges();

		cleanUpContextMenu();
		cleanupTableContextMenu();
	}

	@Override
	public void viewDidHide() {
		// Destroy the table
		TableViewUtil.destroy(tableView);

		tableView = null;
	}

	@Override
	protected void onInit(WidgetContext context) {
		sortSpec = context.getUserData(SORTING_KEY);
		orderSpec = context.getUserData(ORDERING_KEY);
		visibleColumnSpec = context.getUserData(VISIBLE_KEY);

		// Binding the subtitle to watchlistNameProperty, itself rebound on every switch, keeps the
		// subtitle on the selected list's name.
		getSubTitleProperty().bind(watchlistNameProperty);

		// Listeners are attached before the first list is chosen, so selecting it in
		// chooseFirstWatchList runs currentWatchListListener and subscribes its RICs.
		listenToWatchLists();

		listenToCurrentWatchList();

		chooseFirstWatchList();

	}

	@Override
	public void widgetContextWillSave() {

		// Read the current settings from the table
		if (tableView != null) {
			sortSpec = TableViewSortUtil.getSortSpec(tableView);
			orderSpec = TableViewSortUtil.getOrderSpec(tableView);
			visibleColumnSpec = TableViewSortUtil.getVisibleSpec(tableView);
		}

		// Put them into the context
		getContext().setUserData(SORTING_KEY, sortSpec);
		getContext().setUserData(ORDERING_KEY, orderSpec);
		getContext().setUserData(VISIBLE_KEY, visibleColumnSpec);
	}

	private void stopListeningToSelectionChanges() {
		tableView.getSelectionModel().selectedItemProperty().removeListener(selectedItemsListener);
	}

	private void listenToCurrentWatchList() {
		currentWatchList.addListener(currentWatchListListener);
	}

	private void stopListeningToCurrentWatchList() {
		currentWatchList.removeListener(currentWatchListListener);
	}

	private void listenToWatchLists() {
		watchlistManager.getWatchLists().addListener(watchListsListener);
	}

	private void stopListeningToWatchLists() {
		watchlistManager.getWatchLists().removeListener(watchListsListener);
	}

	@Override
	public void destroy() {
		super.destroy();

		stopListeningToWatchLists();

		// Setting null while the listener is still attached makes it unsubscribe every RIC and
		// unbind the name; removing the listener first would leave those subscriptions open.
		currentWatchList.set(null);

		stopListeningToCurrentWatchList();

		cleanUpContextMenu();

		getSubTitleProperty().unbind();

		TableViewUtil.destroy(tableView);
	}

	/**
	 * Unbinds each item's text, including the switch items bound to list names, and disposes
	 * Disposable items, walking into submenus, before the menu is rebuilt.
	 */
	private void cleanUpContextMenu() {
		if (contextMenu != null) {
			ObservableList<MenuItem> items = contextMenu.getItems();
			for (MenuItem item : items) {
				cleanupMenuItem(item);
			}
		}
	}

	private void cleanupMenuItem(MenuItem item) {
		if (item instanceof Menu) {
			Menu menu = (Menu) item;

			for (MenuItem menuItem : menu.getItems()) {
				cleanupMenuItem(menuItem);
			}
		}

		item.textProperty().unbind();

		if (item instanceof Disposable) {
			Disposable disposable = (Disposable) item;
			disposable.dispose();
		}
	}

	/**
	 * A fresh menu is built for each non-null selection; its action reads the selection when it
	 * runs rather than when the menu is built.
	 */
	private ContextMenu createTableContextMenu() {
		ContextMenu tableContextMenu = new ContextMenu();

		tableContextMenu.getItems().add(MenuItemBuilder.create().text("Delete RIC").onAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				removeByQuote(tableView.getSelectionModel().getSelectedItem());
			}

		}).build());

		return tableContextMenu;
	}

	private void updateTableContextMenu(TRQuote newValue) {
		// If we have an item selected, delete will be added and removed if nothing is selected

		if (newValue != null) {
			tableView.setContextMenu(createTableContextMenu());
		} else {
			tableView.setContextMenu(null);
		}
	}

	/**
	 * For the internal list, removing the RIC fires currentWatchListItemsListener, which
	 * unsubscribes it and drops its quote; for a saved list the removal is handed to the manager.
	 */
	private void removeByQuote(final TRQuote selectedItem) {
		if (selectedItem == null) {
			return;
		}

		String ric = selectedItem.getRic();

		TRWatchListProxy currentWatchList = this.currentWatchList.get();

		if (currentWatchList == internalWatchList) {
			currentWatchList.ricsProperty().remove(ric);
		} else {
			watchlistManager.removeRICFromWatchList(currentWatchList, ric);
		}
	}

	private void setupDeleteByKeyHandler() {
		// Registered on each show, which always targets a newly created table, so the handler is
		// not stacked on one table.
		tableView.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				if (KeyCode.DELETE == keyEvent.getCode()) {
					removeByQuote(tableView.getSelectionModel().getSelectedItem());
				}
			}
		});
	}

	private void cleanupTableContextMenu() {
		tableView.getSelectionModel().selectedItemProperty().removeListener(selectedItemsListener);
	}

	/**
	 * Subscribes each RIC and gathers the quotes in the shared newQuotes list, publishing them to
	 * the table in one batch only once every subscription has reported. Example: for [A, B, C],
	 * the third subscribed callback sees size 3 equal to rics.size() 3 and adds all three quotes
	 * at once.
	 */
	private void addItems(final List<String> rics) {

		final List<TRQuote> newQuotes = new ArrayList<TRQuote>();

		for (final String ric : rics) {

			SubscriptionHandle handle = subscriptionManager.subscribe(ric, new Subscriber<String, TRQuote>() {

				// Each anonymous subscriber has its own copy of this field, but only the one whose
				// callback completes the batch uses it.
				private TableColumn<TRQuote, ?> sortOrder = null;

				@Override
				public void subscribed(String subscribedRic, final TRQuote subscribedQuote) {

					newQuotes.add(subscribedQuote);

					// With an empty rics list no subscriber exists, so nothing is added.
					if (newQuotes.size() == rics.size()) {

						// Clear the sort order while the quotes are added and restore it afterwards,
						// so the table does not re-sort for every single row
						if (tableView != null) {

							if (tableView.getSortOrder().size() > 0) {
								sortOrder = tableView.getSortOrder().get(0);
							}

							tableView.getSortOrder().clear();
						}

						quotes.addAll(newQuotes);

						for (TRQuote quote : newQuotes) {
							// A previous entry for the same RIC is replaced in the map and only
							// logged, while both quotes stay in the quotes list.
							TRQuote existing = quotesByRIC.put(quote.getRic(), quote);

							if (existing != null) {
								logger.warning("Quote data exists for ric=" + quote.getRic());
							}
						}
						if (tableView != null && sortOrder != null) {
							tableView.getSortOrder().add(sortOrder);
							sortOrder.setSortable(true);
						}

					}

				}
			});

			// Stored per RIC so removeItems can end exactly this subscription.
			handles.put(ric, handle);
		}
	}

	/**
	 * Ends each RIC's subscription and removes its cached quote, then removes all gathered quotes
	 * from the table in one call. The sort order is suspended only for batches of more than one
	 * RIC: a single Delete key removal keeps sorting, while clearing a five-RIC list clears and
	 * later restores the first sort column.
	 */
	private void removeItems(final List<String> rics) {

		TableColumn<TRQuote, ?> sortOrder = null;

		if (rics.size() > 1) {
			if (tableView != null) {

				if (tableView.getSortOrder().size() > 0) {
					sortOrder = tableView.getSortOrder().get(0);
				}

				tableView.getSortOrder().clear();
			}
		}

		List<TRQuote> toRemove = new ArrayList<TRQuote>();

		for (String ric : rics) {

			handles.remove(ric).unsubscribe();

			// Remove the cached version
			TRQuote trQuote = quotesByRIC.remove(ric);

			if (trQuote != null) {
				toRemove.add(trQuote);
			} else {
				// The quotes already gathered in this batch are logged beside the missing RIC.
				logger.warning("TRQuote not found for ric=" + ric);

				for (TRQuote removedQuote : toRemove) {
					logger.warning(removedQuote.getRic() + " --> " + removedQuote);
				}
			}

		}

		quotes.removeAll(toRemove);

		if (tableView != null && sortOrder != null) {
			tableView.getSortOrder().add(sortOrder);
			sortOrder.setSortable(true);
		}

	}

	/**
	 * Rebuilds the whole menu on each call: the New item, then list-specific actions, a separator,
	 * the column visibility menu when a table exists, and, if any saved lists exist, one switch
	 * item per saved list.
	 */
	private void updateContextMenu() {

		// Cleanup the old context menu first
		cleanUpContextMenu();

		MenuItem newWatchList = MenuItemBuilder.create().text("New Watchlist").onAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				switchToWatchList(internalWatchList);
			}
		}).build();

		MenuItem clearWatchList = MenuItemBuilder.create().text("Clear Watchlist").onAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				onClearWatchList();
			}
		}).build();

		MenuItem saveWatchList = MenuItemBuilder.create().text("Save Watchlist").onAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				onSaveWatchList("Save Watch List", null);
			}
		}).build();

		MenuItem cloneWatchList = MenuItemBuilder.create().text("Clone Watchlist").onAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				// Suggests the current name with " Copy" appended, e.g. "Tech" becomes "Tech
				// Copy"; the copy is created through onSaveWatchList from the current RICs.
				onSaveWatchList("Clone Watch List", currentWatchList.get().nameProperty().get() + " Copy");

			}
		}).build();

		MenuItem deleteWatchList = MenuItemBuilder.create().text("Delete Watchlist").onAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				onDeleteWatchList();
			}
		}).build();

		MenuItem renameWatchList = MenuItemBuilder.create().text("Rename Watchlist").onAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				onRenameWatchList();
			}
		}).build();

		// Items from the previous build were released by cleanUpContextMenu above, so clearing
		// here does not leave bindings behind.
		contextMenu.getItems().clear();

		contextMenu.getItems().add(newWatchList);

		if (currentWatchList.get() == internalWatchList) {
			contextMenu.getItems().add(clearWatchList);
			contextMenu.getItems().add(saveWatchList);
		} else {
			contextMenu.getItems().add(cloneWatchList);
			contextMenu.getItems().add(deleteWatchList);
			contextMenu.getItems().add(renameWatchList);
		}

		contextMenu.getItems().add(new SeparatorMenuItem());

		// Add the column visibility menu
		if (tableView != null) {
			contextMenu.getItems().add(tableView.getVisibleColumnsMenu(contextMenu, true));
		}

		if (watchlistManager.getWatchLists().size() > 0) {

			contextMenu.getItems().add(new SeparatorMenuItem());

			for (final TRWatchListProxy watchList : watchlistManager.getWatchLists()) {

				MenuItem watchListSwitch = new MenuItem();

				// Bound to the list's name so a rename shows up without rebuilding the menu; the
				// binding is released in cleanupMenuItem.
				watchListSwitch.textProperty().bind(watchList.nameProperty());

				watchListSwitch.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {
						switchToWatchList(watchList);
					}
				});

				contextMenu.getItems().add(watchListSwitch);
			}
		}

	}

	/**
	 * Clearing the internal list fires a single removal of all its RICs, which unsubscribes them.
	 * internalWatchListModified stays set, but an empty list no longer counts as modified.
	 */
	private void onClearWatchList() {
		TRWatchListProxy currentWatchList = this.currentWatchList.get();

		if (currentWatchList == internalWatchList) {
			internalWatchList.ricsProperty().get().clear();
		} else {
			watchlistManager.clearWatchList(currentWatchList);
		}
	}

	private void onDeleteWatchList() {
		watchlistManager.deleteWatchList(currentWatchList.get());
	}

	private void onRenameWatchList() {
		VBox vbox = new VBox(2);
		vbox.setPadding(new Insets(2));
		vbox.setAlignment(Pos.CENTER);

		final TextField textField = new TextField();

		textField.setText(currentWatchList.get().nameProperty().get());

		final Label errorMessage = new Label();
		errorMessage.setTextFill(Color.RED);

		vbox.getChildren().add(textField);
		vbox.getChildren().add(errorMessage);

		// Show the dialog
		new MessageBox().showMessage(getNode(), "Rename Watch List", "Watch List Name", vbox, MessageBox.ButtonDescriptor.newBuilder("Ok")
				.defaultButton().eventHandler(new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent actionEvent) {

						try {
							// On a duplicate name the error label is set and the exception is
							// rethrown, so it still reaches the MessageBox caller.
							watchlistManager.renameWatchList(currentWatchList.get(), textField.getText());
						} catch (IllegalArgumentException e) {
							errorMessage.setText("Watchlist names must be unique");
							throw e;
						}
					}
				}).build(), MessageBox.ButtonDescriptor.newBuilder("Cancel").build());

	}

	private void onSaveWatchList(String title, String watchListName) {

		VBox vbox = new VBox(2);
		vbox.setPadding(new Insets(2));
		vbox.setAlignment(Pos.CENTER);

		final TextField textField = new TextField();

		textField.setText(watchListName);

		final Label errorMessage = new Label();

		vbox.getChildren().add(textField);
		vbox.getChildren().add(errorMessage);

		errorMessage.setTextFill(Color.RED);

		// Show the dialog
		new MessageBox().showMessage(getNode(), title, "Watch List Name", vbox, MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton()
				.eventHandler(new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent actionEvent) {

						try {
							// The new list is created from the current RICs; the callback makes it
							// the selected list, which fires currentWatchListListener, so the old
							// list's RICs are unsubscribed and the saved copy's RICs subscribed.
							watchlistManager.createWatchList(textField.getText(), currentWatchList.get().ricsProperty(), new TRWatchListManager.SaveWatchListCallback() {

								@Override
								public void watchListSaved(TRWatchListProxy watchList) {
									currentWatchList.set(watchList);
								}
							});
						} catch (IllegalArgumentException e) {
							errorMessage.setText("Watchlist names must be unique");
							throw e;
						}
					}
				}).build(), MessageBox.ButtonDescriptor.newBuilder("Cancel").build());

	}

	@Override
	public boolean configureContextMenu(ContextMenu contextMenu) {
		// Kept so later list and selection changes can rebuild the same menu in place.
		this.contextMenu = contextMenu;

		updateContextMenu();

		return true;
	}

	private void clearInternalWatchList() {
		internalWatchListModified = false;
		internalWatchList.ricsProperty().get().clear();
	}

	private boolean isInternalWatchListModified() {
		// True only when a search edit happened and RICs remain; for example, adding two RICs and
		// deleting both gives size 0, so switching shows no warning.
		if (internalWatchListModified && internalWatchList.ricsProperty().size() > 0) {
			return true;
		}

		return false;
	}

	private void switchToWatchList(final TRWatchListProxy newWatchList) {

		// Unsaved edits on the internal list trigger a warning dialog and an early return; the
		// dialog's Ok handler then performs the switch.
		if (currentWatchList.get() == internalWatchList) {

			if (isInternalWatchListModified()) {

				warnWatchListNotSaved(new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent actionEvent) {
						// If this is the internal watch list, then we have to reset its contents
						if (newWatchList == internalWatchList) {
							// The internal list is already selected here, so only its contents and
							// the modified flag are reset, and the property is not set again.
							clearInternalWatchList();
						} else {
							currentWatchList.set(newWatchList);
						}
					}
				});

				return;
			}
		}

		// If this is the internal watch list, then we have to reset its contents
		if (newWatchList == internalWatchList) {
			// Cleared before the switch so that selecting New Watchlist from a saved list starts
			// with an empty internal list, not its earlier RICs.
			clearInternalWatchList();
		}

		currentWatchList.set(newWatchList);
	}

	/**
	 * The given handler runs only on Ok; Cancel leaves the current list and its unsaved RICs as
	 * they are.
	 */
	private void warnWatchListNotSaved(EventHandler<ActionEvent> eventHandler) {

		// Show the dialog
		new MessageBox().showMessage(getNode(), "Watch List Not Saved",
				"You have not saved the current Watchlist. Press \"Cancel\" to go back and Save or \"Ok\" to proceed without saving your Watchlist\"",
				MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton().eventHandler(eventHandler).build(),
				MessageBox.ButtonDescriptor.newBuilder("Cancel").cancelButton().build());

	}
}
