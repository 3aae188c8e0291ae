/*
 * Hosts a JxBrowser page inside a widget, with back and forward buttons and a loading indicator.
 * The constructor creates a browser from the given engine and wires its title and navigation
 * events to the widget title and progress display. It then builds the view and loads the saved
 * default URL. After onInit, the context's URL property drives navigation through a listener.
 * destroy removes that listener and closes the browser. Browser events arrive off the JavaFX
 * thread, so each UI update they cause is posted with Platform.runLater.
 */
package au.com.bravitro.trademax.client.widget.browser;

import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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

/**
 * This widget displays a browser component.
 */
public class JXBrowserWidget extends AbstractWidget {
    private static final Logger logger = Logger.getLogger(JXBrowserWidget.class.getName());

    private static final String DEFAULT_BROWSER_URL = "www.trading-home.example";

    private final Browser browser;

    private final Button backButton;
    private final Button forwardButton;

    /**
     * Held as a field so that destroy can remove the same instance that onInit added.
     */
    private final ChangeListener<String> listener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observableValue, String s, String s1) {
            loadURL(s1);
        }
    };

    protected JXBrowserWidget(WidgetType widgetType, Engine engine, ClientSettings clientSettings) {
        super(widgetType);

        // Each widget instance creates its own browser from the engine it is given; destroy closes
        // it.
        this.browser = engine.newBrowser();

        browser.on(TitleChanged.class,
                titleChanged -> Platform.runLater(() -> setTitle(titleChanged.title())));

        // The progress indicator appears when a navigation starts and is hidden when it finishes.
        browser.navigation().on(NavigationStarted.class, navigationStarted ->
        {
            Platform.runLater(this::showProgress);
        });

        browser.navigation().on(NavigationFinished.class, navigationFinished ->
        {
            Platform.runLater(this::hideProgress);
        });

        Label backLabel = LabelBuilder.create().text("<").styleClass("browser-button").build();
        HBox backLabelWrapper = new HBox();
        // The one-pixel top padding shifts the arrow label down slightly within its 18-pixel
        // button.
        backLabelWrapper.setPadding(new Insets(1, 0, 0, 0));
        backLabelWrapper.getChildren().add(backLabel);

        backButton = makeButton(backLabelWrapper);
        backButton.setTooltip(new Tooltip("back"));
        backButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // The canGoBack check makes a click with no history do nothing; the forward button
                // works the same way.
                if (browser.navigation().canGoBack()) {
                    browser.navigation().goBack();
                }
            }
        });

        Label forwardLabel = LabelBuilder.create().text(">").styleClass("browser-button").build();
        HBox forwardLabelWrapper = new HBox();
        forwardLabelWrapper.setPadding(new Insets(1, 0, 0, 0));
        forwardLabelWrapper.getChildren().add(forwardLabel);
        forwardButton = makeButton(forwardLabelWrapper);
        forwardButton.setTooltip(new Tooltip("forward"));
        forwardButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                if (browser.navigation().canGoForward()) {
                    browser.navigation().goForward();
                }
            }
        });

        // Selected key events from the browser view are redirected to keyEventRetarget.
        Node keyEventRetarget = new Region();

        // Create a Browser View component to display a web page
        BrowserView browserView = BrowserView.newInstance(browser);

        // Listen to keystroke presses on the browser view and forward control and function key events to our keyEventRetarget.
        browserView.addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Control chords and function keys are copied to the hidden region and consumed,
                // so they travel up the widget's node tree instead of being taken by the page. All
                // other keys reach the page as usual.
                if (keyEvent.isControlDown() || keyEvent.getCode().isFunctionKey()) {
                    javafx.event.Event eventCopy = keyEvent.copyFor(keyEventRetarget, keyEventRetarget);
                    keyEventRetarget.fireEvent(eventCopy);
                    keyEvent.consume();
                }
            }
        });

        // The region is added first, so it sits beneath the browser view and is never seen, but it
        // stays in the scene graph and can dispatch events.
        StackPane node = new StackPane();
        node.getChildren().addAll(keyEventRetarget, browserView);

        initWidget(node);

        // Use the saved default URL if set, else the default home page.
        String savedUrl = clientSettings.get(ClientSetting.DEFAULT_URL, DEFAULT_BROWSER_URL);
        loadURL(savedUrl.isEmpty() ? DEFAULT_BROWSER_URL : savedUrl);
    }

    protected void loadURL(String url) {
        if (url != null) {
            // if the URL is not absolute, make it one by prepending http://
            String urlToLoad = (url.startsWith("http://")
                    || url.startsWith("https://")
                    || url.equals("about:config") ? url : "http://" + url);

            browser.navigation().loadUrl(urlToLoad);
        }
    }

    @Override
    protected void onInit(WidgetContext context) {
        // The listener follows later changes, while the explicit load covers a URL already
        // present, which a change listener would not report.
        context.urlProperty().addListener(listener);

        // make sure the current url is loaded
        loadURL(context.urlProperty().get());
    }

    @Override
    public void destroy() {
        super.destroy();
        // Removing the same listener instance stops later context URL changes from reaching a
        // closed browser.
        getContext().urlProperty().removeListener(listener);
        browser.close();
    }

    private Button makeButton(Node graphic) {
        // Negative infinity is JavaFX's USE_PREF_SIZE, so the min and max sizes pin the button to
        // 18 by 18 pixels; focusTraversable false makes Tab skip it.
        return ButtonBuilder.create().minWidth(Double.NEGATIVE_INFINITY).minHeight(Double.NEGATIVE_INFINITY).maxWidth(Double.NEGATIVE_INFINITY).maxHeight(Double.NEGATIVE_INFINITY).prefWidth(18).prefHeight(18).focusTraversable(false).styleClass("windowButton").graphic(graphic).build();
    }

    @Override
    public List<Node> getAdditionalButtons() {
        // A new list is built on each call, with back before forward.
        List<Node> buttons = new ArrayList<>();
        buttons.add(backButton);
        buttons.add(forwardButton);
        return buttons;
    }

    @Override
    public String getSearchLabel() {
        return "Enter URL";
    }
}
