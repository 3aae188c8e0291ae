/*
 * Runs a dialog that creates, clones, replaces or cancels a relationship of conditional orders,
 * with one tab per order. Each tab is paired with its own child ConditionalOrderPresenter in the
 * presenters list, and index 0 is the Primary. An entry method sets the mode and fills the tabs,
 * either fresh or copied from an existing relationship. Only once the needed views are displayed
 * does it call the superclass start to show the dialog. In NEW and CLONE modes, the relationship
 * type selector adds or trims Secondary tabs. On submit, the mode picks a create, replace or
 * cancel request, and the response goes to a result helper along with handlers that dismiss the
 * dialog or restore the buttons.
 */
package au.com.bravitro.trademax.client.widget.conditional.orderpad;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderRelationship;
import au.com.bravitro.trademax.client.conditional.ConditionalOrdersData;
import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.FXView;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.conditional.ConditionalOrderResultHelper;
import au.com.bravitro.trademax.client.widget.conditional.orderpad.order.ConditionalOrderPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;

import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCancelRequest;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCreateRequest;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipParamsData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipReplaceRequest;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipType;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableSet;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ConditionalOrderRelationshipOrderPadPresenter extends AbstractDialogFXPresenter<ConditionalOrderRelationshipOrderPadView> {
    private final ClientSession clientSession;
    private final ConditionalOrderResultHelper conditionalOrderResultHelper;
    private final Provider<ConditionalOrderPresenter> presenterProvider;
    private final ConditionalOrdersData conditionalOrdersData;

    /**
     * Set only through setMode, which keeps the view's mode in step with it. The type listener,
     * setValues and onSubmit all read it, so every entry method sets it before any of them runs.
     */
    private ConditionalOrderPadMode mode;
    /**
     * Assigned only by replaceConditionalOrder and cancelConditionalOrder, together with the
     * version below. While it is null, buildConditionalOrderRelationship leaves the id out of the
     * request.
     */
    private String conditionalOrderRelationshipId;
    private Integer conditionalOrderRelationshipVersion;

    /**
     * Tabs in display order, each paired with its child presenter. Index 0 is the Primary tab, and
     * submission builds one conditional order per entry in this same order.
     */
    private final List<TabAndPresenter> presenters = new ArrayList<>();

    @Inject
    public ConditionalOrderRelationshipOrderPadPresenter(ConditionalOrderRelationshipOrderPadView _view,
                                                         SceneFactory _sceneFactory,
                                                         ClientSession _clientSession,
                                                         ConditionalOrderResultHelper _conditionalOrderResultHelper,
                                                         Provider<ConditionalOrderPresenter> _presenterProvider,
                                                         ConditionalOrdersData _conditionalOrdersData)
    {
        super(_view, _sceneFactory);
        clientSession = _clientSession;
        conditionalOrderResultHelper = _conditionalOrderResultHelper;
        presenterProvider = _presenterProvider;
        conditionalOrdersData = _conditionalOrdersData;

        // Keeps the number of order tabs in line with the chosen relationship type, but only in
        // NEW and CLONE modes. In REPLACE and CANCEL the loaded set of orders is left as it is.
        _view.getRelationshipType().valueProperty().addListener(new ChangeListener<ClientConditionalOrderRelationship.RelationshipType>() {
            @Override
            public void changed(ObservableValue<? extends ClientConditionalOrderRelationship.RelationshipType> _observableValue,
                                ClientConditionalOrderRelationship.RelationshipType _oldValue,
                                ClientConditionalOrderRelationship.RelationshipType _newValue)
            {
                if (mode == ConditionalOrderPadMode.NEW || mode == ConditionalOrderPadMode.CLONE) {
                    switch (_newValue) {
                        case STANDALONE: {
                            // Trims from the end so the Primary at index 0 survives. With three
                            // entries, two passes remove indexes 2 and 1, stopping each presenter
                            // and taking its tab out of the pane.
                            while (presenters.size() > 1) {
                                TabAndPresenter tabAndPresenter = presenters.remove(presenters.size() - 1);
                                tabAndPresenter.presenter.onStop();
                                getView().getTabPane().getTabs().remove(tabAndPresenter.tab);
                            }
                            break;
                        }
                        case ONE_CANCELS_OTHER:
                        case ONE_TRIGGERS_OTHER: {
                            // Adds a single Secondary only when fewer than two entries exist, so
                            // switching between the two paired types does not stack up tabs. Any
                            // further tabs come from onAdd.
                            if (presenters.size() < 2) {

                                final Tab tab = new Tab("Secondary");
                                tab.setClosable(true);
                                final ConditionalOrderPresenter conditionalOrderPresenter = presenterProvider.get();
                                final TabAndPresenter tabAndPresenter = new TabAndPresenter(tab, conditionalOrderPresenter);
                                presenters.add(tabAndPresenter);
                                // When the user closes the tab, the pair leaves the list, so it is
                                // not built on submit, and its presenter is stopped.
                                tab.setOnClosed(new EventHandler<Event>() {
                                    @Override
                                    public void handle(Event _event) {
                                        presenters.remove(tabAndPresenter);
                                        tabAndPresenter.presenter.onStop();
                                    }
                                });

                                // Once the child presenter hands over its view, the tab takes the
                                // view's node as content and keeps the view itself as user data.
                                conditionalOrderPresenter.start(new ViewDisplay() {
                                    @Override
                                    public void display(FXView<?> view) {
                                        tab.setContent(view.asNode());
                                        tab.setUserData(view);
                                    }
                                });
                                getView().getTabPane().getTabs().add(tab);
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void configureDialogStage(Stage _pStage) {
        _pStage.setTitle("Create Conditional Order");
        _pStage.setResizable(false);
    }

    @Override
    protected void viewDidShow() {
        // Focus goes to the Primary presenter once the dialog is visible. The guard covers an
        // empty list.
        if (! presenters.isEmpty()) {
            presenters.get(0).presenter.initFocus();
        }
    }

    private void setMode(ConditionalOrderPadMode _pMode) {
        mode = _pMode;
        getView().setMode(_pMode);
    }

    /**
     * Adds a Secondary tab with no limit on how many exist. Unlike the type listener, it puts the
     * tab in the pane before the child presenter starts.
     */
    public void onAdd() {
        final Tab tab = new Tab("Secondary");
        tab.setClosable(true);
        final ConditionalOrderPresenter conditionalOrderPresenter = presenterProvider.get();
        final TabAndPresenter tabAndPresenter = new TabAndPresenter(tab, conditionalOrderPresenter);
        presenters.add(tabAndPresenter);
        tab.setOnClosed(new EventHandler<Event>() {
            @Override
            public void handle(Event _event) {
                presenters.remove(tabAndPresenter);
                tabAndPresenter.presenter.onStop();
            }
        });
        getView().getTabPane().getTabs().add(tab);
        conditionalOrderPresenter.start(new ViewDisplay() {
            @Override
            public void display(FXView<?> view) {
                tab.setContent(view.asNode());
                tab.setUserData(view);
            }
        });
    }

    /**
     * Entry for a fresh order pad. Unlike the other entry methods, it builds the non-closable
     * Primary tab itself. It defers startOrderPad to the display callback, so the dialog opens
     * only after the primary order view is in its tab.
     */
    @Override
    public void start(final Node _parent) {
        setMode(ConditionalOrderPadMode.NEW);

        final Tab tab = new Tab("Primary");
        tab.setClosable(false);
        final ConditionalOrderPresenter conditionalOrderPresenter = presenterProvider.get();
        final TabAndPresenter tabAndPresenter = new TabAndPresenter(tab, conditionalOrderPresenter);
        presenters.add(tabAndPresenter);

        getView().getTabPane().getTabs().add(tab);
        conditionalOrderPresenter.start(new ViewDisplay() {
            @Override
            public void display(FXView<?> view) {
                tab.setContent(view.asNode());
                tab.setUserData(view);

                startOrderPad(_parent);
            }
        });
    }

    /**
     * The mode is set before setValues because setValues reads it to decide which tabs may close
     * and which child presenter method loads each order.
     */
    public void cloneConditionalOrder(ClientConditionalOrderRelationship toClone, final Node _parent) {
        setMode(ConditionalOrderPadMode.CLONE);

        setValues(toClone, new Runnable() {
            @Override
            public void run() {
                startOrderPad(_parent);
            }
        });
    }

    public void replaceConditionalOrder(ClientConditionalOrderRelationship _toReplace, final Node _parent) {
        setMode(ConditionalOrderPadMode.REPLACE);

        // Stored so the replace request can name the relationship and version being replaced.
        conditionalOrderRelationshipId = _toReplace.getId();
        conditionalOrderRelationshipVersion = _toReplace.getVersion();

        setValues(_toReplace, new Runnable() {
            @Override
            public void run() {
                startOrderPad(_parent);
            }
        });
    }

    public void cancelConditionalOrder(ClientConditionalOrderRelationship _toCancel, final Node _parent) {
        setMode(ConditionalOrderPadMode.CANCEL);

        // On submit, cancel sends only this id and version. The tabs are still loaded so the
        // orders being cancelled are shown.
        conditionalOrderRelationshipId = _toCancel.getId();
        conditionalOrderRelationshipVersion = _toCancel.getVersion();

        setValues(_toCancel, new Runnable() {
            @Override
            public void run() {
                startOrderPad(_parent);
            }
        });
    }

    private void startOrderPad(final Node _parent) {
        // Gives the deferred callbacks a route to the superclass start, because start itself is
        // overridden here to build the Primary tab.
        super.start(_parent);
    }

    @Override
    public void onStop() {
        // The superclass stop runs first, then the view's own cleanup.
        super.onStop();
        getView().cleanup();
    }

    protected Modality getDialogStageModality() {
        // NONE leaves the other application windows usable while the pad is open.
        return Modality.NONE;
    }

    protected boolean isPseudoSingleton() {
        return true;
    }

    public void onSubmit() {
        final ConditionalOrderRelationshipOrderPadView view = getView();
        final ButtonState buttonState = view.getButtonState();

        // The buttons stay disabled for the whole round trip. finallyHandler restores them and
        // successHandler closes the dialog. Both are handed to the result helper, which decides
        // which of them runs for a given response.
        buttonState.disable();

        Runnable finallyHandler = new Runnable() {
            @Override
            public void run() {
                buttonState.restore();
            }
        };

        Runnable successHandler = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };

        switch (mode) {
            case NEW:
            // NEW and CLONE share the create request, because a clone is submitted as a new
            // relationship built from the current tab contents.
            case CLONE: {
                TCConditionalOrderRelationshipCreateRequest.Builder createRequest = TCConditionalOrderRelationshipCreateRequest.newBuilder();
                createRequest.setConditionalOrderRelationship(buildConditionalOrderRelationship());

                clientSession.sendRequest(
                    clientSession.prepareMessage(TCMessage.MessageType.CONDITIONAL_ORDER_RELATIONSHIP_CREATE_REQUEST)
                       .setConditionalOrderRelationshipCreateRequest(createRequest.build())
                       .build(),
                    new RequestResponseHandler() {
                        @Override
                        public void handleResponse(TCMessage message) {
                            conditionalOrderResultHelper.handleResult(
                                    getView().asNode(),
                                    message.getConditionalOrderRelationshipCreateResponse(),
                                    successHandler,
                                    finallyHandler
                            );
                        }
                    }
                );
                break;
            }
            case REPLACE: {
                TCConditionalOrderRelationshipReplaceRequest.Builder replaceRequest = TCConditionalOrderRelationshipReplaceRequest.newBuilder();
                // Replace sends the whole rebuilt relationship, and it carries the stored id and
                // version through buildConditionalOrderRelationship.
                replaceRequest.setConditionalOrderRelationship(buildConditionalOrderRelationship());

                clientSession.sendRequest(
                        clientSession.prepareMessage(TCMessage.MessageType.CONDITIONAL_ORDER_RELATIONSHIP_REPLACE_REQUEST)
                           .setConditionalOrderRelationshipReplaceRequest(replaceRequest.build())
                           .build(),
                        new RequestResponseHandler() {
                          @Override
                          public void handleResponse(TCMessage message) {
                                conditionalOrderResultHelper.handleResult(
                                   getView().asNode(),
                                   message.getConditionalOrderRelationshipReplaceResponse(),
                                   successHandler,
                                   finallyHandler
                                );
                          }
                        }
                );

                break;
            }
            case CANCEL: {
                TCConditionalOrderRelationshipCancelRequest.Builder cancelRequest = TCConditionalOrderRelationshipCancelRequest.newBuilder();
                // Cancel carries only the stored id and version, with none of the tab content.
                cancelRequest.setConditionalOrderRelationshipId(conditionalOrderRelationshipId);
                cancelRequest.setConditionalOrderRelationshipVersion(conditionalOrderRelationshipVersion);

                clientSession.sendRequest(
                        clientSession.prepareMessage(TCMessage.MessageType.CONDITIONAL_ORDER_RELATIONSHIP_CANCEL_REQUEST)
                            .setConditionalOrderRelationshipCancelRequest(cancelRequest.build())
                            .build(),
                        new RequestResponseHandler() {
                          @Override
                          public void handleResponse(TCMessage message) {
                            conditionalOrderResultHelper.handleResult(
                               getView().asNode(),
                               message.getConditionalOrderRelationshipCancelResponse(),
                               successHandler,
                               finallyHandler
                            );
                          }
                        }
                );
                break;
            }
        }
    }

    /**
     * Assembles the relationship from the stored id and version when they are present, the type
     * chosen in the view, and one order built by each tab's presenter in list order. As a result,
     * the Primary order always comes first.
     */
    private TCConditionalOrderRelationshipParamsData buildConditionalOrderRelationship() {
        TCConditionalOrderRelationshipParamsData.Builder builder = TCConditionalOrderRelationshipParamsData.newBuilder();

        if (conditionalOrderRelationshipId != null) {
            builder.setId(conditionalOrderRelationshipId);
        }

        if (conditionalOrderRelationshipVersion != null) {
            builder.setVersion(conditionalOrderRelationshipVersion);
        }

        ClientConditionalOrderRelationship.RelationshipType relationshipType = getView().getRelationshipType().getValue();
        // A null selection leaves the type out of the message instead of mapping it.
        if (relationshipType != null) {
            builder.setType(mapRelationshipType(relationshipType));
        }

        for (TabAndPresenter tabAndPresenter : presenters) {
            builder.addConditionalOrder(tabAndPresenter.presenter.build());
        }

        return builder.build();
    }

    /**
     * Maps each client relationship type onto the protocol type of the same meaning.
     */
    private TCConditionalOrderRelationshipType mapRelationshipType(ClientConditionalOrderRelationship.RelationshipType _value) {
        switch (_value) {
            case UNKNOWN: {
                return TCConditionalOrderRelationshipType.COR_TYPE_UNKNOWN;
            }
            case STANDALONE: {
                return TCConditionalOrderRelationshipType.COR_TYPE_STANDALONE;
            }
            case ONE_CANCELS_OTHER: {
                return TCConditionalOrderRelationshipType.COR_TYPE_ONE_CANCELS_OTHER;
            }
            case ONE_TRIGGERS_OTHER: {
                return TCConditionalOrderRelationshipType.COR_TYPE_ONE_TRIGGERS_OTHER;
            }
        }
        // Reached for any constant not named in the switch. It is also required because the switch
        // alone leaves a path without a return.
        return TCConditionalOrderRelationshipType.COR_TYPE_UNKNOWN;
    }

    public void onCancel() {
        dismiss();
    }


    /**
     * Replaces every tab with one per order of the given relationship and uses the mode to pick
     * how each child presenter loads its order. completedCallback runs after the last of those
     * views is displayed.
     */
    private void setValues(ClientConditionalOrderRelationship _toCopyFrom, final Runnable completedCallback) {
        // Setting the type first can fire the type listener in CLONE mode, adding or trimming
        // tabs. The loop below then discards every entry, including any tab the listener just
        // added.
        getView().getRelationshipType().setValue(_toCopyFrom.getType());

        for (TabAndPresenter tabAndPresenter : presenters) {
            tabAndPresenter.presenter.onStop();
            getView().getTabPane().getTabs().remove(tabAndPresenter.tab);
        }

        // The list is cleared after the loop rather than inside it, because removing from an
        // ArrayList while iterating it with a for-each loop throws.
        presenters.clear();

        ObservableSet<String> conditionalOrderIds = _toCopyFrom.getConditionalOrderIds();
        // the callback runs once every order's view has been displayed
        final int[] count = new int[1];
        final int totalCount = conditionalOrderIds.size();
        // Whichever id the set yields first becomes the Primary tab, and every later one is a
        // Secondary.
        boolean primary = true;
        for (String coId : conditionalOrderIds) {
            ClientConditionalOrder conditionalOrder = conditionalOrdersData.getConditionalOrder(coId);
            final Tab tab = new Tab(primary ? "Primary" : "Secondary");
            // Only Secondary tabs in NEW or CLONE mode may close. In REPLACE and CANCEL the set of
            // orders is fixed, so no close handler gets registered.
            tab.setClosable(! primary && (mode == ConditionalOrderPadMode.NEW || mode == ConditionalOrderPadMode.CLONE));
            final ConditionalOrderPresenter presenter = presenterProvider.get();
            final TabAndPresenter tabAndPresenter = new TabAndPresenter(tab, presenter);
            presenters.add(tabAndPresenter);

            if (tab.isClosable()) {
                tab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event _event) {
                        presenters.remove(tabAndPresenter);
                        tabAndPresenter.presenter.onStop();
                    }
                });
            }

            // Each branch loads the order through the child presenter method that matches the
            // pad's mode. All three branches share the same display steps and the shared counter.
            switch (mode) {
                case CLONE: {
                    presenter.cloneConditionalOrder(conditionalOrder, new ViewDisplay() {
                        @Override
                        public void display(FXView<?> view) {
                            tab.setContent(view.asNode());
                            tab.setUserData(view);

                            count[0]++;
                            if (count[0] == totalCount && completedCallback != null) {
                                completedCallback.run();
                            }
                        }
                    });
                    break;
                }
                case REPLACE: {
                    presenter.replaceConditionalOrder(conditionalOrder, new ViewDisplay() {
                        @Override
                        public void display(FXView<?> view) {
                            tab.setContent(view.asNode());
                            tab.setUserData(view);

                            count[0]++;
                            if (count[0] == totalCount && completedCallback != null) {
                                completedCallback.run();
                            }
                        }
                    });
                    break;
                }
                case CANCEL: {
                    presenter.cancelConditionalOrder(conditionalOrder, new ViewDisplay() {
                        @Override
                        public void display(FXView<?> view) {
                            tab.setContent(view.asNode());
                            tab.setUserData(view);

                            count[0]++;
                            if (count[0] == totalCount && completedCallback != null) {
                                completedCallback.run();
                            }
                        }
                    });
                    break;
                }
            }

            // The tab joins the pane after its presenter has been asked to load. The flag then
            // flips so that later tabs are Secondary.
            getView().getTabPane().getTabs().add(tab);
            primary = false;
        }
    }

    /**
     * Resets the pad to one empty Primary under STANDALONE and keeps the current mode. In NEW or
     * CLONE, the type change first fires the listener, and the full teardown below then supersedes
     * its trimming.
     */
    public void onClear() {
        getView().getRelationshipType().setValue(ClientConditionalOrderRelationship.RelationshipType.STANDALONE);

        for (TabAndPresenter tabAndPresenter : presenters) {
            tabAndPresenter.presenter.onStop();
            getView().getTabPane().getTabs().remove(tabAndPresenter.tab);
        }

        presenters.clear();

        final Tab tab = new Tab("Primary");
        tab.setClosable(false);
        final ConditionalOrderPresenter conditionalOrderPresenter = presenterProvider.get();
        final TabAndPresenter tabAndPresenter = new TabAndPresenter(tab, conditionalOrderPresenter);
        presenters.add(tabAndPresenter);

        getView().getTabPane().getTabs().add(tab);
        conditionalOrderPresenter.start(new ViewDisplay() {
            @Override
            public void display(FXView<?> view) {
                tab.setContent(view.asNode());
                tab.setUserData(view);
            }
        });
    }

    /**
     * Pairs a tab with its presenter so both are removed together. Because equals is not
     * overridden, list removal matches the exact instance.
     */
    private static class TabAndPresenter {
        private final Tab tab;
        private final ConditionalOrderPresenter presenter;

        private TabAndPresenter(Tab _tab, ConditionalOrderPresenter _presenter) {
            tab = _tab;
            presenter = _presenter;
        }
    }
}
