package au.com.bravitro.trademax.client.support.fxmvp;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXML;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import sun.reflect.ReflectionFactory;

/**
 * Loads every FXML view on the classpath through {@link FXBinder}, with an instance of the class it is named after as
 * owner, and checks that every {@code @FXML} field of the class and its ancestors is set. Views whose class is not
 * built are skipped. Owners are made without running the project's constructors (they need injection); only the
 * nearest library ancestor's no-arg constructor runs, so the owner's own {@code initialize()} may fail once the fields
 * are injected: that is not the view's fault and is let pass.
 */
class ViewsLoadTest {

    private static final String[] PROJECT_PACKAGES = {"au.com.", "com.dionglobal."};

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        Platform.setImplicitExit(false);
        // components that ask for the user's permissions as they are built see a user who has none
        SecurityUtils.setSecurityManager(new DefaultSecurityManager());
    }

    @TestFactory
    Stream<DynamicTest> everyViewInjectsEveryFxmlField() throws IOException, URISyntaxException {
        TreeMap<String, Path> views = new TreeMap<>();
        for (String top : new String[] {"au", "com"}) {
            for (URL url : Collections.list(ViewsLoadTest.class.getClassLoader().getResources(top))) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path root = Paths.get(url.toURI()).getParent();
                try (Stream<Path> files = Files.walk(root.resolve(top))) {
                    files.filter(p -> p.toString().endsWith(".fxml")).forEach(p -> {
                        String name = root.relativize(p).toString().replace('/', '.').replaceAll("\\.fxml$", "");
                        views.put(name, p);
                    });
                }
            }
        }
        assertTrue(views.size() > 250, "views found: " + views.size());
        List<DynamicTest> tests = new ArrayList<>();
        views.forEach((name, path) -> {
            Class<?> type;
            try {
                type = Class.forName(name, false, ViewsLoadTest.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError notBuilt) {
                return;
            }
            tests.add(DynamicTest.dynamicTest(name, () -> loadAndCheck(type, Files.readString(path).contains("<fx:root"))));
        });
        return tests.stream();
    }

    private static void loadAndCheck(Class<?> type, boolean root) throws Exception {
        Object owner = allocate(type);
        CompletableFuture<Throwable> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                if (root) {
                    FXBinder.bindRootUi(owner);
                } else {
                    assertNotNull(FXBinder.createAndBindUi(owner));
                }
                done.complete(null);
            } catch (Throwable t) {
                done.complete(t);
            }
        });
        Throwable failure = done.get(30, TimeUnit.SECONDS);
        if (failure != null && !thrownByOwnInitialize(failure, type)) {
            throw new AssertionError("cannot load the view of " + type.getName(), failure);
        }
        for (Class<?> c = type; isProjectClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(FXML.class)) {
                    field.setAccessible(true);
                    assertNotNull(field.get(owner), c.getSimpleName() + "." + field.getName() + " is not set");
                }
            }
        }
    }

    /** An instance of the class whose only constructor run is the no-arg one of its nearest library ancestor. */
    private static Object allocate(Class<?> type) throws Exception {
        Class<?> base = type;
        while (isProjectClass(base)) {
            base = base.getSuperclass();
        }
        Constructor<?> baseConstructor = base.getDeclaredConstructor();
        Constructor<?> constructor = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(type, baseConstructor);
        return constructor.newInstance();
    }

    private static boolean thrownByOwnInitialize(Throwable failure, Class<?> type) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getMethodName().equals("initialize")) {
                    for (Class<?> c = type; isProjectClass(c); c = c.getSuperclass()) {
                        if (frame.getClassName().startsWith(c.getName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean isProjectClass(Class<?> c) {
        for (String p : PROJECT_PACKAGES) {
            if (c != null && c.getName().startsWith(p)) {
                return true;
            }
        }
        return false;
    }
}
