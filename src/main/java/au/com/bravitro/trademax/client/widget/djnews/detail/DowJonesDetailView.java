/*
 * Renders a string as HTML in an embedded JxBrowser view with a preferred size of 800 by 600. It
 * keeps Ctrl and function-key shortcuts working while the browser has focus: such key events are
 * copied to a hidden Region behind the browser and consumed before the browser sees them. The copy
 * then travels through the Region's parent chain, where the application's own accelerators can
 * handle it. The presenter passes content in through setText.
 */
package au.com.bravitro.trademax.client.widget.djnews.detail;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.widget.browser.JXBrowserSupport;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class DowJonesDetailView extends AbstractFXView<DowJonesDetailPresenter>
{
    private final Browser browser;

    private final BrowserView browserView;

    @Inject
    public DowJonesDetailView(Engine engine)
    {
        // Each view instance gets its own Browser from the injected engine.
        this.browser = engine.newBrowser();

        this.browserView = BrowserView.newInstance(browser);
        browserView.setPrefHeight(600);
        browserView.setPrefWidth(800);

        // Never shown to the user. It exists only as a target in the scene graph for re-fired key
        // events.
        final Region keyEventRetarget = new Region();

        browserView.addEventFilter(KeyEvent.ANY,
            new EventHandler<KeyEvent>()
            {
                @Override
                public void handle(KeyEvent keyEvent)
                {
                    // Consume CTRL key events, since it's used for accelerators.
                    if (keyEvent.isControlDown() || keyEvent.getCode().isFunctionKey())
                    {
                    	// Making the Region both source and target sends the copy through the
                    	// Region's dispatch chain, the StackPane and its ancestors, instead of the
                    	// browser's own chain.
                    	KeyEvent eventCopy = keyEvent.copyFor(keyEventRetarget, keyEventRetarget);
                        keyEventRetarget.fireEvent(eventCopy);
                        // Consuming the event in this filter stops it from reaching the browser
                        // view itself, so the shortcut is not handled twice.
                        keyEvent.consume();
                    }
                }
            }
        );

        StackPane node = new StackPane();
        // The Region is added first, so it sits beneath browserView and stays hidden.
        node.getChildren().addAll(keyEventRetarget, browserView);
        initWidget(node);
    }

    public void onClose(ActionEvent event)
    {
        getPresenter().onClose();
    }

    public void setText(String text)
    {
        // Null or empty text loads an empty document, so the previously loaded page is replaced
        // rather than left on screen.
        if (Strings.isNullOrEmpty(text))
        {
            browser.navigation().loadUrl(JXBrowserSupport.htmlToDataUrl("<html></html>"));
        }
        else
        {
            // The text is treated as HTML markup, so characters such as < are interpreted as tags,
            // not shown literally.
            browser.navigation().loadUrl(JXBrowserSupport.htmlToDataUrl(text));
        }
    }
}
