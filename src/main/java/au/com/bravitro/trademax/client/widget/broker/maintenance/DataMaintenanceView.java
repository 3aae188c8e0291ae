/*
 * Builds the data maintenance screen from FXML: a vertical navigation bar with one clickable label
 * per maintenance area, and a BorderPane whose centre the presenter fills. A click on a label
 * moves the selectedItem highlight to it and asks the presenter to show that area.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DataMaintenanceView extends AbstractFXView<DataMaintenancePresenter> {
	/**
	 * Declaration order sets the menu order and the first area shown; toString() gives the label
	 * text.
	 */
	public enum Items {
		UPDATE_ACCOUNT("Account - Update"),
		ADDRESS ("Address"), 
		BANK_DETAILS("Bank Details"), 
		CHARGES("Charges"),
		CLIENTS("Clients"),
		CNOTE_SETTINGS("Cnote Settings"),
		COMMUNICATION("Communication"),
		CONTACTS("Contacts"),
		DISTRIBUTION("Distribution"),
		DOCUMENTS("Documents"),
		HIN_DETAILS("Hin Details"),
		MISC("Misc"),
		NOTES("Notes"),
		SCRIP_SETTLEMENT("Scrip Settlement");
		private String displayValue;

		Items(final String value){
			this.displayValue=value;
		}
		
		@Override
		public  String toString(){
			return displayValue;
		}
	}
	
	/**
	 * Package-private so the presenter can replace the centre node.
	 */
	@FXML
	BorderPane mainPanel;

	@FXML
	private VBox menuViewVBox;
	
	
	/**
	 * Passes any click with a positive click count to the presenter, so a double click switches
	 * areas just as a single click does.
	 */
	private class LabelClickEventHandler implements EventHandler<MouseEvent>{
		private final Items item;
		LabelClickEventHandler(final Items labelItem) {
			this.item=labelItem;
		}
		@Override
		public void handle(final MouseEvent mouseEvent){
			if(mouseEvent.getClickCount()>0){
				getPresenter().showItem(item);
			}
		}

	}
	
	private Items firstItem=null;
	
	public DataMaintenanceView(){
		initWidget(FXBinder.createAndBindUi(this));
		menuViewVBox.getStyleClass().add("navBar");
	}
	
	/**
	 * Example with the fourteen constants: fourteen labels are appended and firstItem becomes
	 * UPDATE_ACCOUNT. Its label gets the selectedItem and firstItem classes, and the
	 * SCRIP_SETTLEMENT label gets lastItem. A single item would get onlyItem instead.
	 */
	public void initMenuItems(){
		final List<Node> menuItems=new ArrayList<Node>();
		for (final Items item:Items.values()) {
			menuItems.add(createMenuItem(item));
			if(firstItem==null)
				firstItem=item;			
		}
		if (menuItems.size()>0) {
			markAsActive(menuItems.get(0));
		}
			if(menuItems.size()==1) {
				menuItems.get(0).getStyleClass().add("onlyItem");
		}
		if(menuItems.size()>1) {
			menuItems.get(0).getStyleClass().add("firstItem");
			menuItems.get(menuItems.size()-1).getStyleClass().add("lastItem");
		}
	}

	private Node createMenuItem(final Items item){
		final Node node=createNavLabel(item.displayValue);
		menuViewVBox.getChildren().add(node);
		addMouseClickHandler(node, item);
		return node;
	}
	public Items getFirstItem(){
		return firstItem;
	}
	
	
    /**
     * The label wrapper that carries the selectedItem class; null until a label is first marked.
     */
    private Node currentActiveNode;
	/**
	 * The click handler added here only moves the highlight; switching the area is done by the
	 * separate handler that addMouseClickHandler() adds.
	 */
	private Node createNavLabel(final String title) {
        final HBox wrapper = new HBox();
        wrapper.getStyleClass().add("navBarItem");
        final Label label = new Label(title);
        label.getStyleClass().add("navBarLabel");
        wrapper.setAlignment(Pos.CENTER_LEFT);
        wrapper.getChildren().addAll(label);
        wrapper.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(final MouseEvent mouseEvent) {
                        markAsActive(wrapper);
                    }
                }
        );
        return wrapper;
    }

    /**
     * Does nothing when the node is already active, so selectedItem is never added twice to the
     * same node.
     */
    private void markAsActive(final Node node) {
        if (node != currentActiveNode) {
            if (currentActiveNode != null) {
                currentActiveNode.getStyleClass().remove("selectedItem");
            }
            node.getStyleClass().add("selectedItem");
            currentActiveNode = node;
        }
    }

	private void addMouseClickHandler(final Node node, final Items item) {
		node.addEventHandler(MouseEvent.MOUSE_CLICKED, new LabelClickEventHandler(item));		
	}
	
}
