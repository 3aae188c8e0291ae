/*
 * Shows a Dow Jones news article, or any given text, in a window-modal dialog whose body is
 * rendered by DowJonesDetailView. start keeps the article so configureDialogStage can use its
 * headline as the window title. showModal only replaces the body and leaves the stored article
 * untouched.
 */
package au.com.bravitro.trademax.client.widget.djnews.detail;

import au.com.bravitro.trademax.client.marketdata.data.djnews.Article;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;

import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DowJonesDetailPresenter extends AbstractDialogFXPresenter<DowJonesDetailView>
{
    private Article article;

    @Inject
    public DowJonesDetailPresenter(DowJonesDetailView view, SceneFactory sceneFactory)
    {
        super(view, sceneFactory);
    }

    public void start(Article article, Node parent)
    {
        // The article is stored before super.start(parent) runs, so any stage setup done there can
        // already read its headline.
        this.article = article;
        super.start(parent);

        StringBuilder text = new StringBuilder();
        text.append(article.textProperty().getValue());
        text.append('\n');
        text.append(article.compiledCopyrightProperty().getValue());

        getView().setText(text.toString());
    }

    public void showModal(String text, Node parent)
    {
        super.start(parent);

        // A null text is appended as the four letters "null", so the view receives non-empty text
        // rather than loading its blank page.
        StringBuilder sb = new StringBuilder();

        sb.append(text);

        getView().setText(sb.toString());
    }

    protected Modality getDialogStageModality()
    {
        return Modality.WINDOW_MODAL;
    }

    @Override
    protected void configureDialogStage(Stage stage)
    {
        // With no stored article, for example when only showModal has been used, the title falls
        // back to "Dow Jones".
        stage.setTitle(article != null ? article.compiledHeadlineProperty().getValue() : "Dow Jones");
    }

    public void onClose()
    {
        dismiss();
    }
}
