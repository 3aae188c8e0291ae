/*
 * Opens a company menu page in an embedded browser widget. The title comes from the app context's
 * company menu name. If a menu item was supplied before initialisation, its URL is written into
 * the widget context before the browser's own initialisation runs.
 */
package au.com.bravitro.trademax.client.widget.compmenu;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.CompanyMenuItemProxy;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.browser.JXBrowserWidget;

import com.google.inject.Inject;
import com.teamdev.jxbrowser.engine.Engine;

public class CompanyMenuWidget extends JXBrowserWidget
{
   private CompanyMenuItemProxy companyMenuItem;

   @Inject
   public CompanyMenuWidget(final AppContext appContext, Engine engine, ClientSettings clientSettings)
   {
      super(WidgetType.WIDGET_COMPANY_MENU, engine, clientSettings);
      getTitleProperty().set(appContext.getCompanyMenuName());
   }

   /**
    * Only takes effect if called before onInit, which is the one place the item is read.
    */
   public void setCompanyMenuItem(CompanyMenuItemProxy menuItem)
   {
      companyMenuItem = menuItem;
   }

   @Override
   protected void onInit(WidgetContext context)
   {
      // With no item set, the context's URL is left unchanged.
      if (companyMenuItem != null)
         context.setUrl(companyMenuItem.menuUrlProperty().get());
      // Runs after setUrl so the base browser initialisation sees the menu URL.
      super.onInit(context);
   }

   @Override
   public boolean hasSearch()
   {
      return false;
   }
}
