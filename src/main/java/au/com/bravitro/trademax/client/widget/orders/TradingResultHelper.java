/*
 * Turns the server's reply to a trading instruction into dialogs and follow-up requests.
 * handleInstructionExecuteResult reads the action result if there is one, and otherwise branches
 * on the instruction result's status. Errors show a message table with an Ok button. Warnings, and
 * authorise or operator statuses that match the caller's mode, show a Submit / Don't Submit dialog
 * whose buttons call the adviser, authoriser or operator trading context. A Submit reply is passed
 * back into the same method, so prompts repeat until the server stops asking. A single table and
 * its container are built in the constructor and reused by every dialog, with their rows replaced
 * each time.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.trading.ActionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.InstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.VettingMessageProxy;
import au.com.bravitro.trademax.client.domain.types.LevelTypeProxy;
import au.com.bravitro.trademax.client.domain.types.VettingResultTypeProxy;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.AuthoriserTradingContext;
import au.com.bravitro.trademax.client.service.OperatorTradingContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.WrappingTextCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.VersionedEntityId;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TradingResultHelper {
	/**
	 * Chooses which trading context the Submit and Don't Submit buttons call. It also decides
	 * whether an AUTHORISE or OPERATOR status needs a prompt or simply counts as success.
	 */
	public static enum Mode {
		ADVISER, AUTHORISER, OPERATOR
	}

	private final MessageBox messageBox;
	/**
	 * The providers are only asked for a context when a button is pressed, not when the helper is
	 * built.
	 */
	private final Provider<AdviserTradingContext> adviserTradingContextProvider;
	private final Provider<OperatorTradingContext> operatorTradingContextProvider;
	private final Provider<AuthoriserTradingContext> authoriserTradingContextProvider;

	/**
	 * Shared by the error dialog and the warning dialog. Each call to displayMessages or
	 * handleAcceptMessages replaces its items with the current result's messages.
	 */
	private final TableView<VettingMessageProxy> table;
	private final VBox tableContainer;

	@Inject
	public TradingResultHelper(final MessageBox messageBox, final Provider<AdviserTradingContext> adviserTradingContextProvider,
			final Provider<OperatorTradingContext> operatorTradingContextProvider,
			final Provider<AuthoriserTradingContext> authoriserTradingContextProvider) {
		this.messageBox = messageBox;
		this.adviserTradingContextProvider = adviserTradingContextProvider;
		this.operatorTradingContextProvider = operatorTradingContextProvider;
		this.authoriserTradingContextProvider = authoriserTradingContextProvider;

		// The table is built first because the container wraps it, and both are kept so later
		// dialogs can reuse them.
		final TableView<VettingMessageProxy> table = buildVettingMessageTable();
		this.table = table;
		this.tableContainer = buildVettingMessageTableContainer(table);
	}

	private VBox buildVettingMessageTableContainer(final TableView<VettingMessageProxy> table) {
		final VBox container = new VBox();
		table.setPrefWidth(480.0);
		table.setPrefHeight(160.0);

		container.setPadding(new Insets(5.0, 5.0, 0.0, 5.0));

		// Vgrow ALWAYS lets the table take any extra height when the dialog is taller than the 160
		// preferred height.
		VBox.setVgrow(table, Priority.ALWAYS);
		container.getChildren().add(table);

		return container;
	}

	/**
	 * Accepts null so callers can omit either callback; the three-argument overload passes null
	 * for both.
	 */
	private void doFinally(final Runnable finallyHandler) {
		if (finallyHandler != null)
			finallyHandler.run();
	}

	private void doSuccess(final Runnable successHandler) {
		if (successHandler != null)
			successHandler.run();
	}

	public void handleInstructionExecuteResult(final Node parent, final TradingResultProxy response, final Mode mode) {
		handleInstructionExecuteResult(parent, response, null, null, mode);
	}

	public void handleInstructionExecuteResult(final Node parent, final TradingResultProxy response, final Runnable successHandler,
			final Runnable finallyHandler, final Mode mode) {
		// An action result takes precedence. The instruction result is only read when there is no
		// action result, so in that case it must be present or the status lookup fails.
		if (response.actionResultProperty().getValue() == null) {
			final InstructionResultProxy instructionResult = response.instructionResultProperty().getValue();
			// A status not named in these cases leaves the switch without running either callback.
			switch (instructionResult.statusProperty().getValue()) {
			case ERROR:
				// The success handler is skipped on error, and the finally handler waits until the
				// user presses Ok instead of running at once.
				displayMessages(parent, "Error", instructionResult, new Runnable() {
					public void run() {
						doFinally(finallyHandler);
					}
				});
				break;
			case WARNING:
				handleAcceptMessages(parent, instructionResult, successHandler, finallyHandler, mode);
				break;
			// Only an authoriser is prompted here. For example, an adviser whose order needs
			// authorisation gets success and then finally, with no dialog.
			case AUTHORISE:
				if (mode != Mode.AUTHORISER) {
					doSuccess(successHandler);
					doFinally(finallyHandler);
				} else
					handleAcceptMessages(parent, instructionResult, successHandler, finallyHandler, mode);
				break;
			case OPERATOR:
				// Works the same way as the AUTHORISE case, but only operator mode is prompted.
				if (mode != Mode.OPERATOR) {
					doSuccess(successHandler);
					doFinally(finallyHandler);
				} else
					handleAcceptMessages(parent, instructionResult, successHandler, finallyHandler, mode);
				break;
			case OK:
				doSuccess(successHandler);
				doFinally(finallyHandler);
			}
		} else {
			handleActionExecuteResult(parent, response.actionResultProperty().getValue(), successHandler, finallyHandler);
		}
	}

	private void handleActionExecuteResult(final Node parent, final ActionResultProxy actionResultProxy,
			final Runnable successHandler, final Runnable finallyHandler) {
		// A missing action result is treated as success.
		if (actionResultProxy != null) {
			final ReadOnlyListProperty<String> errorMessages = actionResultProxy.errorMessagesProperty();
			// Any error message blocks success. The finally handler runs only after the user
			// dismisses the error dialog.
			if (!errorMessages.isEmpty())
				displayActionErrors(parent, errorMessages, new Runnable() {
					public void run() {
						doFinally(finallyHandler);
					}
				});
			else {
				doSuccess(successHandler);
				doFinally(finallyHandler);
			}
		} else {
			doSuccess(successHandler);
			doFinally(finallyHandler);
		}
	}

	private void handleAcceptMessages(final Node parent, final InstructionResultProxy instructionResult, final Runnable successHandler,
			final Runnable finallyHandler, final Mode mode) {
		// The Submit button sends the mode's accept request. A successful reply goes back through
		// handleInstructionExecuteResult with the same callbacks, so a further warning or error
		// opens another dialog, and finally runs at the end of that nested handling rather than
		// here.
		final MessageBox.ButtonDescriptor acceptButton = MessageBox.ButtonDescriptor.newBuilder("Submit").defaultButton()
				.eventHandler(new EventHandler<ActionEvent>() {
					@Override
					public void handle(final ActionEvent actionEvent) {
						// The ids are read when the button is clicked and narrowed from a wildcard
						// through the unchecked cast.
						final VersionedEntityId<OrderInstructionProxy> instructionId = cast(instructionResult.instructionIdProperty()
								.getValue());
						final VersionedEntityId<OrderProxy> orderId = cast(instructionResult.orderIdProperty().getValue());

						switch (mode) {
						case ADVISER:
							adviserTradingContextProvider.get().acceptWarnings(instructionId, orderId)
									.fire(new AbstractReceiver<TradingResultProxy>(parent) {
										@Override
										public void onSuccess(final TradingResultProxy response) {
											handleInstructionExecuteResult(parent, response, successHandler, finallyHandler, mode);
										}

										@Override
										public void onFailure(final InvocationFailure failure) {
											// On failure, finally runs before the base receiver's
											// own failure handling, and the success handler is
											// never called.
											doFinally(finallyHandler);
											super.onFailure(failure);
										}
									});
							break;
						case AUTHORISER:
							authoriserTradingContextProvider.get().authoriseOrder(instructionId, orderId, null)
									.fire(new AbstractReceiver<TradingResultProxy>(parent) {
										@Override
										public void onSuccess(final TradingResultProxy response) {
											handleInstructionExecuteResult(parent, response, successHandler, finallyHandler, mode);
										}

										@Override
										public void onFailure(final InvocationFailure failure) {
											doFinally(finallyHandler);
											super.onFailure(failure);
										}
									});
							break;
						case OPERATOR:
							// The operator call takes the order id before the instruction id, the
							// reverse of the adviser and authoriser calls.
							operatorTradingContextProvider.get().accept(orderId, instructionId, null)
									.fire(new AbstractReceiver<TradingResultProxy>(parent) {
										@Override
										public void onSuccess(final TradingResultProxy response) {
											handleInstructionExecuteResult(parent, response, successHandler, finallyHandler, mode);
										}

										@Override
										public void onFailure(final InvocationFailure failure) {
											doFinally(finallyHandler);
											super.onFailure(failure);
										}
									});
							break;
						}
					}
				}).build();

		// Don't Submit tells the server to drop the instruction. Every mode then runs only the
		// finally handler, on success or failure, and never the success handler.
		final MessageBox.ButtonDescriptor rejectButton = MessageBox.ButtonDescriptor.newBuilder("Don't Submit").cancelButton()
				.eventHandler(new EventHandler<ActionEvent>() {
					@Override
					public void handle(final ActionEvent actionEvent) {
						final VersionedEntityId<OrderInstructionProxy> instructionId = cast(instructionResult.instructionIdProperty()
								.getValue());
						final VersionedEntityId<OrderProxy> orderId = cast(instructionResult.orderIdProperty().getValue());
						switch (mode) {
						case ADVISER:
							adviserTradingContextProvider.get().rejectWarnings(instructionId, orderId)
									.fire(new AbstractReceiver<Void>(parent) {
										@Override
										public void onSuccess(final Void response) {
											doFinally(finallyHandler);
										}

										@Override
										public void onFailure(final InvocationFailure failure) {
											doFinally(finallyHandler);
											super.onFailure(failure);
										}
									});
							break;
						case AUTHORISER:
							authoriserTradingContextProvider.get().dontSubmit(instructionId, orderId).fire(new AbstractReceiver<Void>(parent) {
								@Override
								public void onSuccess(final Void response) {
									doFinally(finallyHandler);
								}

								@Override
								public void onFailure(final InvocationFailure failure) {
									doFinally(finallyHandler);
									super.onFailure(failure);
								}
							});
							break;
						case OPERATOR:
							operatorTradingContextProvider.get().dontSubmit(instructionId, orderId).fire(new AbstractReceiver<Void>(parent) {
								@Override
								public void onSuccess(final Void response) {
									doFinally(finallyHandler);
								}

								@Override
								public void onFailure(final InvocationFailure failure) {
									doFinally(finallyHandler);
									super.onFailure(failure);
								}
							});
							break;
						}

					}
				}).build();

		// The items are set before the dialog opens so the shared table shows this result's
		// vetting messages.
		table.setItems(instructionResult.messagesProperty());

		// The message text is empty because the table container is the dialog's content.
		messageBox.showMessage(parent, "Warning", "", tableContainer, false, acceptButton, rejectButton);
	}

	/**
	 * Joins the errors under one heading. For example, errors A and B give the heading, then a
	 * newline and A, then a newline and B. The runnable runs when Ok is pressed.
	 */
	private void displayActionErrors(final Node parent, final List<String> errorMessages, final Runnable runnable) {
		final MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton()
				.eventHandler(new EventHandler<ActionEvent>() {
					@Override
					public void handle(final ActionEvent actionEvent) {
						runnable.run();
					}
				}).build();
		final StringBuilder message = new StringBuilder();
		message.append("Action failed due to the following errors:");
		for (final String errorMessage : errorMessages)
			message.append('\n').append(errorMessage);

		messageBox.showMessage(parent, "Error", message.toString(), false, okButton);
	}

	/**
	 * Because generics are erased, this cast checks nothing at runtime, so an id of the wrong
	 * entity type is not caught here.
	 */
	@SuppressWarnings("unchecked")
	private static <T> VersionedEntityId<T> cast(final VersionedEntityId<?> id) {
		return (VersionedEntityId<T>) id;
	}

	/**
	 * Shows the result's vetting messages in the shared table with a single Ok button. The caller
	 * supplies the title; the only call here passes Error.
	 */
	private void displayMessages(final Node parent, final String title, final InstructionResultProxy instructionResult,
			final Runnable runnable) {
		final MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton()
				.eventHandler(new EventHandler<ActionEvent>() {
					@Override
					public void handle(final ActionEvent actionEvent) {
						runnable.run();
					}
				}).build();

		table.setItems(instructionResult.messagesProperty());

		messageBox.showMessage(parent, title, "", tableContainer, false, okButton);
	}

	/**
	 * Builds a three-column table of type, code and message. Type and code are fixed at 80 and 56
	 * wide, and the message column takes the remaining width and wraps its text.
	 */
	private TableView<VettingMessageProxy> buildVettingMessageTable() {

		final TableView<VettingMessageProxy> table = new MyTableView<>();
		table.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		table.setFocusTraversable(false);
		table.getStyleClass().addAll("vetting-result-table", "table-view-with-border");

		final TableColumn<VettingMessageProxy, VettingResultTypeProxy> typeColumn = new TableColumn<>("Type");
		// Each row's type goes through NiceVettingResultTypeBinding, so the cell never receives
		// FATAL from this factory.
		typeColumn.setCellValueFactory(new ObservableValueFactory<VettingMessageProxy, VettingResultTypeProxy>() {
			@Override
			protected ObservableValue<VettingResultTypeProxy> getObservableValue(final VettingMessageProxy value) {
				return new NiceVettingResultTypeBinding(value);
			}
		});
		typeColumn.setCellFactory(new StringCellFactory<VettingMessageProxy, VettingResultTypeProxy>() {
			@Override
			public TableCell<VettingMessageProxy, VettingResultTypeProxy> call(
					final TableColumn<VettingMessageProxy, VettingResultTypeProxy> tableColumn) {
				final TableCell<VettingMessageProxy, VettingResultTypeProxy> tableCell = super.call(tableColumn);

				// Table cells are reused across rows, so every change first removes all four
				// vetting classes before adding the one for the new value. An empty row, where the
				// value is null, ends up with none of them.
				tableCell.itemProperty().addListener(new ChangeListener<VettingResultTypeProxy>() {
					@Override
					public void changed(final ObservableValue<? extends VettingResultTypeProxy> observableValue,
							final VettingResultTypeProxy oldValue, final VettingResultTypeProxy newValue) {

						StyleClassUtils.removeAllStyleClasses(tableCell, new String[] {
								"vetting-type-error", "vetting-type-warning", "vetting-type-operator", "vetting-type-authorise"});

						if (newValue != null) {
							switch (newValue) {
							// FATAL is styled like ERROR in case a FATAL value still reaches a
							// cell.
							case FATAL:
							case ERROR:
								StyleClassUtils.addStyleClass(tableCell, "vetting-type-error");
								break;
							case WARNING:
								StyleClassUtils.addStyleClass(tableCell, "vetting-type-warning");
								break;
							case AUTHORISE:
								StyleClassUtils.addStyleClass(tableCell, "vetting-type-authorise");
								break;
							case OPERATOR:
								StyleClassUtils.addStyleClass(tableCell, "vetting-type-operator");
								break;
							}
						}
					}
				});

				return tableCell;
			}
		});

		// Setting min, max and preferred widths all to 80 and disabling resize fixes the column
		// width under the resize policy.
		typeColumn.setMinWidth(80d);
		typeColumn.setMaxWidth(80d);
		typeColumn.setPrefWidth(80d);
		typeColumn.setResizable(false);
		Styles.alignHeaderLeft(typeColumn);

		final TableColumn<VettingMessageProxy, String> codeColumn = new TableColumn<>("Code");
		codeColumn.setCellValueFactory(new ObservableValueFactory<VettingMessageProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final VettingMessageProxy value) {
				return value.codeProperty();
			}
		});
		codeColumn.setMinWidth(56d);
		codeColumn.setMaxWidth(56d);
		codeColumn.setPrefWidth(56d);
		codeColumn.setResizable(false);
		Styles.alignHeaderLeft(codeColumn);

		final TableColumn<VettingMessageProxy, String> messageColumn = new TableColumn<>("Message");
		messageColumn.setCellValueFactory(new ObservableValueFactory<VettingMessageProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final VettingMessageProxy value) {
				return new MessageBinding(value);
			}
		});
		messageColumn.setCellFactory(new WrappingTextCellFactory());
		Styles.alignHeaderLeft(messageColumn);

		// The array order sets the left-to-right order of the columns.
		table.getColumns().setAll(new TableColumn[] { typeColumn, codeColumn, messageColumn });
		return table;
	}

	// Shows FATAL messages as ERROR in the type column.
	private static class NiceVettingResultTypeBinding extends ObjectBinding<VettingResultTypeProxy> {
		/**
		 * Holds the message's type property. The binding recomputes whenever this property
		 * changes.
		 */
		private final ObservableValue<VettingResultTypeProxy> value;

		private NiceVettingResultTypeBinding(final VettingMessageProxy vettingMessage) {
			this.value = vettingMessage.typeProperty();
			// Binding to the source invalidates this value whenever the message's type changes.
			bind(this.value);
		}

		@Override
		protected VettingResultTypeProxy computeValue() {
			final VettingResultTypeProxy value = this.value.getValue();
			// FATAL is replaced by ERROR, and every other value, including null, passes through
			// unchanged.
			return value == VettingResultTypeProxy.FATAL ? VettingResultTypeProxy.ERROR : value;
		}
	}

	/**
	 * Builds the text for the message column, prefixing it with the authorisation level when the
	 * message has one.
	 */
	private static class MessageBinding extends StringBinding {
		private final ObservableValue<String> message;
		private final ObservableValue<LevelTypeProxy> level;

		private MessageBinding(final VettingMessageProxy vettingMessage) {
			this.message = vettingMessage.messageProperty();
			this.level = vettingMessage.authorisationLevelProperty();
			// Both sources are bound, so a change to either the message or the level recomputes
			// the text.
			bind(message, level);
		}

		@Override
		protected String computeValue() {
			final LevelTypeProxy level = this.level.getValue();
			// With no level, the text is just the message itself.
			if (level == null)
				return message.getValue();
			// With a level, the result is the level's camel-case name, then " - ", then the
			// message. String.valueOf turns a null name into the text null.
			return new StringBuilder(String.valueOf(EnumUtil.getNameAsCamelCase(level))).append(" - ").append(message.getValue()).toString();
		}
	}
}
