/*
 * Shows news headlines for the security selected in the widget context inside an embedded browser.
 * On initialisation and on every instrument change, loadNewsForSecurityCode downloads a headline
 * RSS feed for that security code on the injected executor. It turns the feed into HTML with a
 * bundled XSLT and then, on the JavaFX thread, loads it into the browser as a data URL. Browser
 * title and navigation events are passed to the JavaFX thread to update the widget title and
 * progress indicator. Back and forward buttons, exposed through getAdditionalButtons, drive the
 * browser history, and destroy closes the browser.
 */
package au.com.bravitro.trademax.client.widget.google;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.browser.JXBrowserSupport;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class GoogleNewsWidget extends AbstractWidgetWithInstrumentSearch {
    private final Logger logger = Logger.getLogger(GoogleNewsWidget.class.getName());
    /**
     * Runs the feed download and XSLT transform so that network and parsing work stays off the
     * JavaFX thread.
     */
    private final ExecutorService executorService;
    private final Button backButton;
    private final Button forwardButton;
    /**
     * Created from the injected engine and owned by this widget; destroy closes it.
     */
    private final Browser browser;

    @Inject
    public GoogleNewsWidget(Provider<ClientContext> clientContextProvider, ExecutorService executorService, InstrumentSubscriptionManager instrumentSubscriptionManager,
                            Engine engine) {
        super(WidgetType.WIDGET_GOOGLE_NEWS, clientContextProvider, instrumentSubscriptionManager);
        this.executorService = executorService;
        this.browser = engine.newBrowser();

        // Every browser listener wraps its UI work in Platform.runLater, so title and progress
        // changes run on the JavaFX application thread whatever thread the browser raises the
        // event on.
        browser.on(TitleChanged.class, titleChanged -> Platform.runLater(() -> setTitle(titleChanged.title())));

        browser.navigation().on(NavigationStarted.class, loadStarted -> Platform.runLater(this::showProgress));
        browser.navigation().on(NavigationFinished.class, navigationFinished -> Platform.runLater(this::hideProgress));

        Label backLabel = LabelBuilder.create()
                .text("<")
                .styleClass("browser-button")
                .build();

        HBox backLabelWrapper = new HBox();
        // Puts 2 pixels of padding below the glyph inside the 18×18 button; the forward button
        // uses the same padding.
        backLabelWrapper.setPadding(new Insets(0, 0, 2, 0));
        backLabelWrapper.getChildren().add(backLabel);

        backButton = makeButton(backLabelWrapper);
        backButton.setTooltip(new Tooltip("back"));
        backButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // With no page to go back to, for example while the first feed page is showing,
                // back reloads the news for the current security, so it also serves as a refresh.
                if (browser.navigation().canGoBack()) browser.navigation().goBack();
                else loadNewsForSecurityCode();
            }
        });

        Label forwardLabel = LabelBuilder.create()
                .text(">")
                .styleClass("browser-button")
                .build();

        HBox forwardLabelWrapper = new HBox();
        forwardLabelWrapper.setPadding(new Insets(0, 0, 2, 0));
        forwardLabelWrapper.getChildren().add(forwardLabel);

        forwardButton = makeButton(forwardLabelWrapper);
        forwardButton.setTooltip(new Tooltip("forward"));
        forwardButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // With no forward history the button does nothing.
                if (browser.navigation().canGoForward()) browser.navigation().goForward();
            }
        });

        // Control and function key presses are re-fired outside the browser view so application shortcuts keep working
        final Node keyEventRetarget = new Region();
        BrowserView browserView = BrowserView.newInstance(browser);
        browserView.addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Only key events with Ctrl held or with a function key are copied onto
                // keyEventRetarget and consumed, so the page never sees them; every other key
                // reaches the browser unchanged.
                if (keyEvent.isControlDown() || keyEvent.getCode().isFunctionKey()) {
                    javafx.event.Event eventCopy = keyEvent.copyFor(keyEventRetarget, keyEventRetarget);
                    keyEventRetarget.fireEvent(eventCopy);
                    keyEvent.consume();
                }
            }
        });

        StackPane node = new StackPane();
        // keyEventRetarget must sit in the scene graph for the re-fired copies to travel up
        // through the widget's ancestors; the browser view is added after it and so lies on top.
        node.getChildren().addAll(keyEventRetarget, browserView);

        initWidget(node);
    }

    @SuppressWarnings("Duplicates")
    private void loadNewsForSecurityCode() {
        // With no security code nothing is fetched, and the subtitle keeps whatever it showed
        // before.
        String securityCode = getContext().securityCodeProperty().getValue();
        if (securityCode == null) {
            return;
        }

        // Runs on the executor thread. Any failure while opening, parsing or transforming the feed
        // is logged as a warning and nothing is posted back, so the subtitle stays at "CODE
        // (Loading...)" and the browser keeps its previous page.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    URL url = new URL(String.format("https://feeds.finance.yahoo.com/rss/2.0/headline?s=%s.AX&region=AU&lang=en-AU", securityCode));

                    // getClass() here is the anonymous Task subclass, so "transform.xslt" is
                    // resolved in this class's package. A new factory and transformer are built
                    // for every load.
                    StreamSource xslt = new StreamSource(getClass().getResourceAsStream("transform.xslt"));
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                    Transformer transformer = transformerFactory.newTransformer(xslt);
                    StringWriter writer = new StringWriter();

                    transformer.transform(new StreamSource(url.openStream()), new StreamResult(writer));

                    // Both the page load and the subtitle change happen on the JavaFX thread. The
                    // subtitle drops the "(Loading...)" suffix only once the HTML has been
                    // produced.
                    Platform.runLater(() -> {
                        String s = writer.toString();
                        browser.navigation().loadUrl(JXBrowserSupport.htmlToDataUrl(s));
                        setSubTitle(securityCode);
                    });
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error loading news", e);
                }
                return null;
            }
        };

        // Set on the calling thread before the task is submitted; for a code of BHP the subtitle
        // reads "BHP (Loading...)" until the task finishes.
        setSubTitle(String.format("%s (Loading...)", securityCode));

        executorService.submit(task);
    }

    @Override
    protected void onInit(WidgetContext context) {
        // The base initialisation runs first, then the first news load reads the security code
        // from the context.
        super.onInit(context);
        loadNewsForSecurityCode();
    }

    @Override
    public void destroy() {
        super.destroy();
        // The browser is closed only after the base class has finished its own teardown.
        browser.close();
    }

    @Override
    public List<Node> getAdditionalButtons() {
        // Returns a new list on every call, with back before forward.
        List<Node> buttons = new ArrayList<>();
        buttons.add(backButton);
        buttons.add(forwardButton);
        return buttons;
    }

    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        // The instrument argument is not used; the code is read again from the widget context.
        loadNewsForSecurityCode();
    }

    private Button makeButton(Node graphic) {
        // JavaFX treats Double.NEGATIVE_INFINITY for min and max sizes as "use preferred size", so
        // each button is fixed at 18×18 and skipped by focus traversal.
        return ButtonBuilder.create()
                .minWidth(Double.NEGATIVE_INFINITY)
                .minHeight(Double.NEGATIVE_INFINITY)
                .maxWidth(Double.NEGATIVE_INFINITY)
                .maxHeight(Double.NEGATIVE_INFINITY)
                .prefWidth(18)
                .prefHeight(18)
                .focusTraversable(false)
                .styleClass("windowButton")
                .graphic(graphic)
                .build();
    }
}
