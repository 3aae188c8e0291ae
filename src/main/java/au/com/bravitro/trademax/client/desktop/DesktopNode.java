/*
 * Base for nodes in a desktop's layout tree, each of which can have a splitter node as its parent.
 * getDesktop walks up the parents to the nearest node that has its own desktop, so the root must
 * have one set. The widget type mapper is looked up through that desktop.
 */
package au.com.bravitro.trademax.client.desktop;

import au.com.bravitro.trademax.client.config.ConfigElement;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetTypeMapper;

public abstract class DesktopNode implements HasNode, ConfigElement, AppearanceLifecycle {
  private DesktopSplitterNode parentNode;
  private Desktop desktop;

  public enum SplitDirection {
    VERTICAL, HORIZONTAL
  }

  public void setDesktop(final Desktop desktop) {
    this.desktop = desktop;
  }

  protected Desktop getDesktop() {
    return desktop != null ? desktop : getParentNode().getDesktop();
  }

  protected WidgetTypeMapper getWidgetTypeMapper() {
    return getDesktop().getWidgetTypeMapper();
  }

  public void setParentNode(final DesktopSplitterNode parentNode) {
    this.parentNode = parentNode;
  }

  public DesktopSplitterNode getParentNode() {
    return parentNode;
  }

  /**
   * Does nothing by default, so subclasses can override it.
   */
  public void prepareForSave() {

  }

  public abstract boolean containsWidget(Widget widget);
}
