/*
 * Drives a dialog that shows a title and a block of comments, both supplied through assisted
 * injection when the presenter is created; the title is put on the stage while it is configured,
 * and closing is passed to dismiss.
 */
package au.com.bravitro.trademax.client.widget.roahistory.comments;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.scene.Node;
import javafx.stage.Stage;

public class RoaCommentsPresenter extends AbstractDialogFXPresenter<RoaCommentsView> {

    private final String title;
    private final String comments;

    @Inject
    public RoaCommentsPresenter(RoaCommentsView view, SceneFactory sceneFactory, @Assisted("title") String title, @Assisted("comments") String comments) {
        super(view, sceneFactory);
        this.title = title;
        this.comments = comments;
    }

    @Override
    public void start(Node parent) {
        super.start(parent);

        // The text is filled only after the inherited start, so the base dialog setup has already
        // run.
        getView().commentsTextArea.setText(comments);
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle(title);
    }

    public void onClose() {
        dismiss();
    }
}
