/*
 * Persists the client's window and desktop layout as XML through JAXB and reads it back. Saving
 * walks the live client with a visitor that turns desktop nodes into config nodes from the leaves
 * upward, then writes the result to one of two files in the injected directory. Loading tries each
 * given file in turn and keeps the first one that has a non-null first window. If none qualifies,
 * it falls back to a default built from a bundled resource or from code. A loaded config is then
 * adjusted to the current context: accounts desktops follow the enabled back-offices, TRKD widgets
 * become Welcome widgets when TRKD is off, and a Risk desktop is added when missing.
 */
package au.com.bravitro.trademax.client.config;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.TradeMaxClient;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.accounts.BackOffice;
import au.com.bravitro.trademax.client.config.data.AppConfig;
import au.com.bravitro.trademax.client.config.data.DesktopConfig;
import au.com.bravitro.trademax.client.config.data.DesktopType;
import au.com.bravitro.trademax.client.config.data.InstrumentCode;
import au.com.bravitro.trademax.client.config.data.NodeChildren;
import au.com.bravitro.trademax.client.config.data.NodeConfig;
import au.com.bravitro.trademax.client.config.data.NodeSplitDirection;
import au.com.bravitro.trademax.client.config.data.NodeType;
import au.com.bravitro.trademax.client.config.data.WidgetContextConfig;
import au.com.bravitro.trademax.client.config.data.WindowConfig;
import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.desktop.DesktopNode;
import au.com.bravitro.trademax.client.desktop.DesktopSplitterNode;
import au.com.bravitro.trademax.client.desktop.DesktopWidgetNode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import static au.com.bravitro.trademax.client.accounts.BackOffice.*;
import static au.com.bravitro.trademax.client.widget.WidgetType.*;
import static java.lang.Math.max;

/**
 * Manages TradeMax configuration.  Saving, loading and creating of default configs.
 */
public class ConfigManager {
    /**
     * getDefaultWindowConfig reads this as a classpath resource, and the leading slash makes that
     * lookup absolute instead of relative to this class's package.
     */
    private static final String DEFAULT_CONFIG = "/config-default.xml";
    /**
     * Backup file inside tradeMaxDirectory, written by saveDefaultConfig and tried second when
     * loading with fallback.
     */
    private static final String USER_AUTOSAVE_CONFIG = "config-user-autosave.xml";
    /**
     * Primary user file, written by saveUserConfig and tried first on every load.
     */
    private static final String USER_CONFIG = "config-user.xml";
    /**
     * Package holding the JAXB-bound config classes; each save, load and print builds a fresh
     * JAXBContext from it.
     */
    private static final String CONTEXT_PATH = "au.com.bravitro.trademax.client.config.data";
    /**
     * Pairs each back-office with the widget that fills its accounts desktop. It is used forwards
     * to build desktops and in reverse to work out a stored desktop's back-office from its widget.
     */
    private static final Map<BackOffice, WidgetType> BACK_OFFICE_WIDGET_TYPE_MAP = createBackOfficeWidgetTypeMap();

    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Directory for the user config files, supplied by Guice under the name tradeMaxDirectory.
     */
    private final File tradeMaxDirectory;
    /**
     * Supplies the enabled back-offices and the TRKD switch that reshape configs after loading.
     */
    private final AppContext appContext;

    @Inject
    public ConfigManager(@Named("tradeMaxDirectory") File tradeMaxDirectory, AppContext appContext) {

        this.tradeMaxDirectory = tradeMaxDirectory;
        this.appContext = appContext;
    }

    /**
     * The five values are distinct constants, which lets syncEnabledBackOfficeAccountDesktops
     * search by value and recover a single back-office.
     */
    private static Map<BackOffice, WidgetType> createBackOfficeWidgetTypeMap() {
        Map<BackOffice, WidgetType> map = new HashMap<BackOffice, WidgetType>();
        map.put(PIMS, WIDGET_PIMS);
        map.put(SUMMIT, WIDGET_SUMMIT);
        map.put(BROKER, WIDGET_BROKER);
        map.put(GBST, WIDGET_GBST);
        map.put(GENERIC, WIDGET_GENERIC);
        return map;
    }

    /**
     * Saves client to a fallback backup location, should they need to reset to defaults.
     *
     * @param client client
     */
    public void saveDefaultConfig(TradeMaxClient client) {
        // Overwrites the autosave file, which loadUserConfigWithDefaultFallback reads only when
        // the user file is missing or invalid.
        saveToFile(buildConfig(client), new File(tradeMaxDirectory, USER_AUTOSAVE_CONFIG));
    }

    /**
     * Loads the users saved config or the auto-generated backup-copy if an error occurs.
     *
     * @return user config or backup-copy
     */
    public AppConfig loadUserConfigWithDefaultFallback() {
        // The order matters: the user file is tried first and the autosave file second, and if
        // neither gives a valid config, getAppConfig builds a default.
        return getAppConfig(new File(tradeMaxDirectory, USER_CONFIG), new File(tradeMaxDirectory, USER_AUTOSAVE_CONFIG));
    }

    /**
     * Saves user configuration.
     *
     * @param client client
     */
    public void saveUserConfig(TradeMaxClient client) {
        // Failures are logged and the file deleted inside saveToFile, so callers get no exception.
        saveToFile(buildConfig(client), new File(tradeMaxDirectory, USER_CONFIG));
    }

    /**
     * Loads the user saved config, and doesn't fallback to backup config file.
     *
     * @return returns an app config based on the users saved data file.
     */
    public AppConfig loadUserConfig() {
        // With only one candidate, a missing or unreadable user file leads straight to the
        // generated default.
        return getAppConfig(new File(tradeMaxDirectory, USER_CONFIG));
    }

    /**
     * whether a file exists from which to load a default configuration set.
     *
     * @return true/false
     */
    public boolean defaultConfigExists() {
        // Checks the file system under tradeMaxDirectory, not the classpath resource that
        // getDefaultWindowConfig reads.
        return new File(tradeMaxDirectory, DEFAULT_CONFIG).exists();
    }

    /**
     * Creates a transform visitor which traverses the client, windows and desktops setting the visitor with each new node.
     * @param client client
     * @return app config
     */
    private AppConfig buildConfig(TradeMaxClient client) {
        // The result is only correct if accept visits each node's children before the node, every
        // node before its desktop, desktops before their window and the client last.
        AppConfigVisitor visitor = new AppConfigVisitor();
        client.accept(visitor);

        // Null if the traversal never called visit(TradeMaxClient).
        return visitor.getAppConfig();
    }

    /**
     * Marshalls an app config and saves it to a file.
     *
     * @param appConfig  app config
     * @param configFile file
     */
    private void saveToFile(AppConfig appConfig, File configFile) {
        JAXBContext jaxbContext;
        try {
            jaxbContext = JAXBContext.newInstance(CONTEXT_PATH);

            final Marshaller marshaller = jaxbContext.createMarshaller();
            // Indented output keeps the saved file readable by hand.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            // try-with-resources closes the stream before either catch block runs, so the file is
            // already closed when it is deleted below.
            try (FileOutputStream outputStream = new FileOutputStream(configFile)) {
                marshaller.marshal(appConfig, outputStream);
            }
        } catch (JAXBException e) {
            logger.log(Level.WARNING, "Failed to marshal config", e);

            // A failed marshal can leave a partial file, and deleting it keeps the next load from
            // reading it. delete returns false when nothing was removed, so only an actual removal
            // is logged.
            if (configFile.delete()) {
                logger.info("Config file automatically deleted");
            }
        } catch (IOException e) {
            // This also covers FileOutputStream failing to open the file, in which case there may
            // be nothing to delete.
            logger.log(Level.WARNING, "Failed to write config", e);

            if (configFile.delete()) {
                logger.info("Config file automatically deleted");
            }
        }
    }

    /**
     * Unmarshalls an app config from specified file.
     *
     * @param configFiles file to try first with fallback if first invalid
     * @return app config, or the default app config if none of the files is valid
     */
    private AppConfig getAppConfig(File... configFiles) {
        // Stays null if no file exists. Otherwise it holds the last unmarshalled config even when
        // that config is invalid, and the check after the loop rejects it.
        AppConfig resultConfig = null;
        for (File configFile : configFiles) {
            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(CONTEXT_PATH);

                final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

                // A missing file is skipped without logging and the loop moves on to the next
                // candidate.
                if (configFile.exists()) {
                    resultConfig = (AppConfig) unmarshaller.unmarshal(configFile);
                    // Stops at the first usable file; an invalid one lets later files be tried.
                    if (isValidConfig(resultConfig)) {
                        break;
                    }

                }
            } catch (JAXBException e) {
                // An unreadable file is deleted so it is not tried again on the next start, and
                // the loop then continues with the next file.
                logger.log(Level.WARNING, "Failed to unmarshal config", e);

                if (configFile.delete()) {
                    logger.info("Config file automatically deleted");
                }
            }
        }

        // Covers both the case where no file exists and the case where every file is invalid. The
        // default is returned as built, without the TRKD and Risk steps below.
        if (!isValidConfig(resultConfig)) {
            return getDefaultAppConfig();
        }

        // Runs for every window, before the TRKD and Risk steps.
        resultConfig.getWindows().forEach(this::syncEnabledBackOfficeAccountDesktops);
        resultConfig = removeTRKDWidgetsIfDisabled(resultConfig);
        // Runs after the accounts sync, so the Risk desktop is placed relative to any accounts
        // desktops that were just appended.
        resultConfig = addRiskDesktopIfMissing(resultConfig);
        return resultConfig;
    }

    /**
     * is it valid?
     *
     * @param config config
     * @return true/false
     */
    private boolean isValidConfig(AppConfig config) {
        // Valid means a windows list with at least one entry and a non-null first element; later
        // windows are not checked.
        return !(config == null || config.getWindows() == null || config.getWindows().size() <= 0 || config.getWindows().get(0) == null);
    }

    /**
     * Sync up a windows accounts desktops with what was stored and whats allowed - remove accounts desktops whose
     * back-office is not enabled, and add desktops for enabled back-offices that are missing.
     *
     * @param windowConfig window
     */
    private void syncEnabledBackOfficeAccountDesktops(WindowConfig windowConfig) {
        // Works on a copy so the context's collection is not changed. Whatever remains after the
        // loop are enabled back-offices that still lack a desktop.
        Set<BackOffice> backOffices = new HashSet<BackOffice>(appContext.getEnabledBackOffices());

        for (Iterator<DesktopConfig> iterator = windowConfig.getDesktops().iterator(); iterator.hasNext(); ) {
            DesktopConfig desktopConfig = iterator.next();
            // Only ACCOUNTS desktops are examined; desktops of other types pass through unchanged.
            if (desktopConfig.getDesktopType() == DesktopType.ACCOUNTS) {
                // A null result means no back-office widget was found, and such a desktop is kept.
                WidgetType widgetType = findBackOfficeWidget(desktopConfig.getRoot().getNodeChildren());
                if (widgetType != null) {
                    // Reverse lookup from widget to back-office by scanning the map's entries.
                    Map.Entry<BackOffice, WidgetType> entry = BACK_OFFICE_WIDGET_TYPE_MAP.entrySet()
                            .stream().filter(o -> o.getValue() == widgetType).findFirst().orElse(null);
                    if (entry != null) {
                        // remove returns false both when the back-office is disabled and when an
                        // earlier desktop already claimed it, so a second accounts desktop for the
                        // same back-office is dropped too.
                        if (!backOffices.remove(entry.getKey())) {
                            // Iterator.remove lets the desktop be deleted while the list is being
                            // iterated.
                            iterator.remove();
                        }
                    }
                }
            }
        }
        // Example: with PIMS and GBST enabled and one stored PIMS desktop, the set left is {GBST},
        // so one Acc (GBST) desktop is appended at the end.
        for (BackOffice backOffice : backOffices) {
            windowConfig.getDesktops().add(makeDesktop(desktopNameForBackOffice(backOffice), BACK_OFFICE_WIDGET_TYPE_MAP.get(backOffice), DesktopType.ACCOUNTS));
        }
    }

    /**
     * Display names for generated accounts desktops; the default branch covers any back-office not
     * listed.
     */
    private String desktopNameForBackOffice(BackOffice bo) {
        switch (bo) {
            case BROKER:
                return "Acc (iBroker)";
            case PIMS:
                return "Acc (PIMS)";
            case SUMMIT:
                return "Acc (Summit)";
            case GBST:
                return "Acc (GBST)";
            case GENERIC:
                return "Acc (Generic)";
            default:
                return "Accounts";
        }

    }

    /**
     * If TRKD is disabled, replaces the TRKD widgets in the loaded config with the Welcome widget.
     *
     * @param appConfig app config
     * @return modified config
     */
    private AppConfig removeTRKDWidgetsIfDisabled(AppConfig appConfig) {
        // Acts only when TRKD is off. The config is changed in place, and the same object is
        // returned in either case.
        if (!appContext.isTRKDEnabled()) {
            for (WindowConfig windowConfig : appConfig.getWindows()) {
                for (DesktopConfig desktopConfig : windowConfig.getDesktops()) {
                    // A new set of the six TRKD widget types is built for each desktop, and every
                    // matching widget at any depth becomes Welcome.
                    replaceWidgetType(desktopConfig,
                            EnumSet.of(WIDGET_TR_COMMODITIES, WIDGET_TR_CURRENCIES, WIDGET_TR_INTEREST_RATES, WIDGET_TR_INTL_INDICES, WIDGET_TR_WATCH_LIST,
                                    WIDGET_TR_CONSENSUS_ESTIMATE), WIDGET_WELCOME);
                }
            }
            return appConfig;
        } else {
            return appConfig;
        }
    }

    /**
     * Matches by enum name because stored configs hold widget types as strings.
     */
    private void replaceWidgetType(DesktopConfig desktopConfig, Set<WidgetType> toReplace, WidgetType replacement) {
        Set<String> toReplaceNames = new HashSet<String>();
        for (WidgetType widgetType : toReplace) {
            toReplaceNames.add(widgetType.name());
        }
        replaceWidgetType(desktopConfig.getRoot().getNodeChildren(), toReplaceNames, replacement);
    }

    /**
     * Recurses into split nodes only, and a widget node that matches is replaced rather than
     * searched further.
     */
    private void replaceWidgetType(NodeChildren nodeChildren, Set<String> toReplaceNames, WidgetType replacement) {

        for (NodeConfig nodeConfig : nodeChildren.getNodeConfigs()) {
            // Stored strings that match no listed name are left as they are.
            if (toReplaceNames.contains(nodeConfig.getWidgetType())) {
                logger.info(String.format("Converting %s to %s", nodeConfig.getWidgetType(), replacement.name()));
                nodeConfig.setWidgetType(replacement.name());
            } else if (nodeConfig.getNodeType() == NodeType.SPLIT) {
                replaceWidgetType(nodeConfig.getNodeChildren(), toReplaceNames, replacement);
            }
        }
    }

    /**
     * find first widget type that is a backoffice widget.
     *
     * @param nodeChildren node children
     * @return widget type
     */
    private WidgetType findBackOfficeWidget(NodeChildren nodeChildren) {
        // The name set is rebuilt on every call. Stored widget types are strings, so the
        // comparison is by enum name.
        Set<String> backOfficeWidgets = BACK_OFFICE_WIDGET_TYPE_MAP.values().stream().map(Enum::name).collect(Collectors.toSet());

        for (NodeConfig nodeConfig : nodeChildren.getNodeConfigs()) {
            // Returns whatever the first split child yields, including null, so siblings after
            // that split are not examined.
            if (nodeConfig.getNodeType() == NodeType.SPLIT) {
                return findBackOfficeWidget(nodeConfig.getNodeChildren());
            } else if (backOfficeWidgets.contains(nodeConfig.getWidgetType())) {
                // valueOf cannot throw here because the name came from the map's enum values.
                return WidgetType.valueOf(nodeConfig.getWidgetType());
            }

        }
        return null;
    }

    /**
     * does widget type have an enum.
     */
    private boolean isUnknownWidgetType(String widgetTypeString) {
        // valueOf throws IllegalArgumentException for a name with no matching constant, and that
        // case is reported as unknown.
        try {
            WidgetType.valueOf(widgetTypeString);
            return false;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    /**
     * Adds a Risk desktop to the first window if a saved config doesn't have one.
     *
     * @param appConfig app config
     * @return modified config
     */
    private AppConfig addRiskDesktopIfMissing(AppConfig appConfig) {
        // For configs coming from getAppConfig this always holds, because isValidConfig required a
        // first window.
        if (appConfig.getWindows().size() > 0) {
            WindowConfig firstWindow = appConfig.getWindows().get(0);
            boolean containsRiskDesktop = false;

            for (DesktopConfig desktopConfig : firstWindow.getDesktops()) {
                // Only the first window is searched, so a Risk desktop in another window does not
                // count.
                if (desktopConfig.getDesktopType() == DesktopType.RISK) {
                    containsRiskDesktop = true;
                    break;
                }
            }
            if (!containsRiskDesktop) {
                DesktopConfig riskDesktopConfig = makeDesktop("Risk", WIDGET_RISK, DesktopType.RISK);
                // Example: desktops [D1, D2, Acc] give index 2, so Risk lands between D2 and Acc.
                firstWindow.getDesktops().add(firstWindow.getDesktops().size() - 1, riskDesktopConfig); //Insert before the last desktop
            }
            return appConfig;
        } else {
            return appConfig;
        }
    }


    /**
     * Dumps the config as indented XML to standard output, using a fresh context as saveToFile
     * does.
     */
    public void printConfig(AppConfig config) {
        JAXBContext jaxbContext;

        try {
            jaxbContext = JAXBContext.newInstance(CONTEXT_PATH);

            final Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            marshaller.marshal(config, System.out);
        } catch (JAXBException e) {
        }
    }

    /**
     * Default app config just loads what's in the default bundled file and if it cant find that, makes one in code.
     *
     * @return default app config
     */
    private AppConfig getDefaultAppConfig() {
        // A single window with both accounts and Risk desktops; the TRKD replacement is not
        // applied to it.
        AppConfig appConfig = new AppConfig();
        appConfig.getWindows().add(getDefaultWindowConfig(true, true));
        return appConfig;
    }

    /**
     * Get a default window config for the first window -
     * - See if we can unmarshall a config from bundled config xml's
     * - if not, make programatically.
     *
     * @param withAccounts include accounts desktops
     * @param withRisk     include risk desktops
     * @return default window
     */
    public WindowConfig getDefaultWindowConfig(boolean withAccounts, boolean withRisk) {
        // Stays null unless the bundled resource yields a first window, and a null value triggers
        // the fallback built in code.
        WindowConfig config = null;
        InputStream inputStream = null;

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(CONTEXT_PATH);
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            // Classpath lookup that returns null when the resource is absent, and in that case
            // unmarshalling is skipped.
            inputStream = getClass().getResourceAsStream(DEFAULT_CONFIG);
            AppConfig appConfig = inputStream != null ? (AppConfig) unmarshaller.unmarshal(inputStream) : null;

            if (appConfig != null) {
                List<WindowConfig> windows = appConfig.getWindows();
                // Only the first bundled window is used.
                if (windows != null && windows.size() > 0) {
                    config = windows.get(0);
                }
            }
        } catch (JAXBException e) {
            logger.log(Level.SEVERE, "Failed to unmarshal config", e);
        } finally {
            // closeQuietly accepts the null stream left when the resource was absent.
            Closeables.closeQuietly(inputStream);
        }

        // If that fails for some reason, create something programatically.
        if (config == null) {
            // Fallback: a 1280 by 800 window at (30, 30) with six Welcome desktops named Desktop 1
            // to Desktop 6.
            config = new WindowConfig();
            config.setOriginX(30d);
            config.setOriginY(30d);
            config.setWidth(1280d);
            config.setHeight(800d);

            for (int i = 0; i < 6; i++) {
                config.getDesktops().add(makeDesktop(String.format("Desktop %d", i + 1), WIDGET_WELCOME, DesktopType.STANDARD));
            }
        }
        // Appended at the end without checking for an existing one, unlike
        // addRiskDesktopIfMissing, which checks first and inserts before the last desktop.
        if (withRisk) {
            config.getDesktops().add(makeDesktop("Risk", WidgetType.WIDGET_RISK, DesktopType.RISK));
        }
        // Runs after the Risk step, so new accounts desktops follow Risk. The sync also drops
        // bundled accounts desktops whose back-office is disabled.
        if (withAccounts) {
            syncEnabledBackOfficeAccountDesktops(config);
        }
        return config;
    }

    /**
     * make a single desktop.
     *
     * @param desktopName desktop name.
     * @param widgetType  widget type in desktop
     * @param desktopType desktop type
     * @return desktop config
     */
    private DesktopConfig makeDesktop(String desktopName, WidgetType widgetType, DesktopType desktopType) {
        DesktopConfig desktopConfig;

        desktopConfig = new DesktopConfig();
        desktopConfig.setDesktopName(desktopName);
        desktopConfig.setDesktopType(desktopType);

        // The root is a vertical split at 0.5 even though it holds a single widget, so
        // findBackOfficeWidget and replaceWidgetType reach that widget through getNodeChildren.
        NodeConfig root = new NodeConfig();
        root.setSplitDirection(NodeSplitDirection.VERTICAL);
        root.setNodeType(NodeType.SPLIT);
        root.setDividerPosition(0.5);

        NodeChildren children = new NodeChildren();

        NodeConfig nodeConfig = new NodeConfig();
        nodeConfig.setNodeType(NodeType.WIDGET);
        nodeConfig.setWidgetType(widgetType.name());
        nodeConfig.setActive(true);

        children.getNodeConfigs().add(nodeConfig);

        root.setNodeChildren(children);

        desktopConfig.setRoot(root);
        return desktopConfig;
    }

    /**
     * A config gets built by using a map to keep track of nodes based on the desktop node is from.
     */
    private static class AppConfigVisitor implements ConfigVisitor {
        /**
         * Holds finished child configs under their parent node until the parent is visited.
         * visit(Desktop) expects the desktop's top node under the null key.
         */
        private final Multimap<DesktopNode, NodeConfig> map = ArrayListMultimap.create();
        /**
         * Window configs accumulate here until visit(TradeMaxClient) moves them into the
         * AppConfig.
         */
        private final List<WindowConfig> windowConfigs = new ArrayList<WindowConfig>();
        /**
         * Desktops of the window being walked; the list is emptied when that window is visited.
         */
        private final List<DesktopConfig> desktopConfigs = new ArrayList<DesktopConfig>();
        private AppConfig appConfig;

        @Override
        public void visit(DesktopNode desktopNode) {
            // Called before any of the node's properties are read.
            desktopNode.prepareForSave();

            if (desktopNode instanceof DesktopWidgetNode) {
                DesktopWidgetNode desktopWidgetNode = (DesktopWidgetNode) desktopNode;
                NodeConfig widgetNode = new NodeConfig();
                widgetNode.setNodeType(NodeType.WIDGET);
                widgetNode.setActive(desktopWidgetNode.isActive());
                // Stored by enum name, which is how the load side compares widget types.
                widgetNode.setWidgetType(desktopWidgetNode.getWidget().getWidgetType().name());

                WidgetContextConfig widgetContextConfig = new WidgetContextConfig();
                WidgetContext widgetContext = desktopWidgetNode.getContext();

                InstrumentId instrumentId = widgetContext.instrumentIdProperty().getValue();
                // Written as a decimal string, or null when no instrument is set.
                widgetContextConfig.setInstrumentId(instrumentId != null ? Integer.toString(instrumentId.getId()) : null);
                if (widgetContext.instrumentCodeProperty().getValue() != null) {
                    InstrumentCode instrumentCode = new InstrumentCode();
                    instrumentCode.setExchangeMarket(widgetContext.instrumentCodeProperty().getValue().getExchangeMarket().name());
                    instrumentCode.setInstrumentId(Integer.toString(widgetContext.instrumentCodeProperty().getValue().getInstrumentId().getId()));
                    widgetContextConfig.setInstrumentCode(instrumentCode);
                } else {
                    widgetContextConfig.setInstrumentCode(null);
                }
                widgetContextConfig.setURL(widgetContext.urlProperty().get());
                widgetContextConfig.setName(widgetContext.nameProperty().get());
                // Flags are joined with a pipe, so flags A and B give A|B.
                widgetContextConfig.setFlags(Joiner.on("|").join(widgetContext.getFlags()));

                // Pairs with a null key or value are skipped because Joiner's map join throws on
                // nulls.
                Map<String, String> cleanedUserData = new HashMap<>();
                for (String userDataKey : widgetContext.getUserDataKeys()) {
                    if (userDataKey != null && widgetContext.getUserData(userDataKey) != null) {
                        cleanedUserData.put(userDataKey, widgetContext.getUserData(userDataKey));
                    }
                }

                // Example: {a=1, b=2} becomes a=>1;b=>2, in HashMap iteration order.
                widgetContextConfig.setUserData(Joiner.on(";").withKeyValueSeparator("=>").join(cleanedUserData));

                widgetNode.setWidgetContext(widgetContextConfig);

                DesktopNode parentNode = desktopNode.getParentNode();
                // Filed under the parent so that the parent's visit can collect it.
                map.put(parentNode, widgetNode);
            } else if (desktopNode instanceof DesktopSplitterNode) {
                DesktopSplitterNode splitterNode = (DesktopSplitterNode) desktopNode;
                NodeConfig nodeConfig = new NodeConfig();
                nodeConfig.setNodeType(NodeType.SPLIT);
                nodeConfig.setSplitDirection(splitterNode.getSplitDirection() == DesktopNode.SplitDirection.VERTICAL ? NodeSplitDirection.VERTICAL : NodeSplitDirection.HORIZONTAL);
                nodeConfig.setDividerPosition(splitterNode.getDividerPosition());

                NodeChildren children = new NodeChildren();
                // The children must already have been visited, and their configs keep the order in
                // which they were put.
                Collection<NodeConfig> childNodes = map.get(desktopNode);
                children.getNodeConfigs().addAll(childNodes);

                nodeConfig.setNodeChildren(children);

                // Removes this splitter's children so only entries not yet taken by a parent
                // remain.
                map.removeAll(desktopNode);

                DesktopNode parentNode = desktopNode.getParentNode();
                map.put(parentNode, nodeConfig);
            }
        }

        /**
         * Returns a new map holding only entries whose key and value are both non-null; the source
         * map is not changed.
         */
        private Map<String, String> removeNullEntries(Map<String, String> sourceMap) {
            Map<String, String> cleaned = new HashMap<>();
            for (Map.Entry<String, String> entry: sourceMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    cleaned.put(entry.getKey(), entry.getValue());
                }
            }
            return cleaned;
        }

        @Override
        public void visit(Desktop desktop) {
            // Takes the desktop's top node from the null key. If nothing was filed there, next
            // throws NoSuchElementException.
            NodeConfig root = map.get(null).iterator().next();

            // Clears the map so the next desktop starts empty.
            map.clear();

            DesktopConfig desktopConfig = new DesktopConfig();
            desktopConfig.setDesktopName(desktop.getDesktopName());
            // Converts the runtime desktop type to the stored one through its constant name.
            desktopConfig.setDesktopType(DesktopType.fromValue(desktop.getDesktopType().name()));
            desktopConfig.setRoot(root);
            desktopConfig.setActive(desktop.isActive());

            desktopConfigs.add(desktopConfig);
        }

        @Override
        public void visit(TradeMaxWindow tradeMaxWindow) {
            WindowConfig windowConfig = new WindowConfig();
            Stage stage = tradeMaxWindow.getStage();
            // Negative origins are clamped to 0, so a stage at x = -8 is saved at 0.
            windowConfig.setOriginX(max(0, stage.getX()));
            windowConfig.setOriginY(max(0, stage.getY()));
            windowConfig.setWidth(stage.getWidth());
            windowConfig.setHeight(stage.getHeight());
            windowConfig.setIndexCode(tradeMaxWindow.getIndexCode());
            // Takes every desktop visited since the previous window, then clears the list for the
            // next window.
            windowConfig.getDesktops().addAll(desktopConfigs);
            desktopConfigs.clear();

            windowConfigs.add(windowConfig);
        }

        @Override
        public void visit(TradeMaxClient tradeMaxClient) {
            // Each call creates a new AppConfig from the windows gathered so far.
            appConfig = new AppConfig();
            appConfig.getWindows().addAll(windowConfigs);
            windowConfigs.clear();
        }

        /**
         * Null until visit(TradeMaxClient) has run.
         */
        public AppConfig getAppConfig() {
            return appConfig;
        }
    }
}
