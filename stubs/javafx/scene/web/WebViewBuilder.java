// Stand-in for JavaFX 8's javafx.scene.web.WebViewBuilder, which openjfx 21 no longer has;
// only the members this project calls.
package javafx.scene.web;

public final class WebViewBuilder {

    private WebViewBuilder() {
    }

    public static WebViewBuilder create() {
        return new WebViewBuilder();
    }

    public WebView build() {
        return new WebView();
    }
}
