package au.com.bravitro.trademax.client.support.guice;

/**
 * Class names as written in the code: Guice's method interception makes subclasses named
 * {@code Foo$$EnhancerByGuice$$...}, which stand for {@code Foo}.
 */
public final class GuiceClassUtils {

    private static final String ENHANCER_MARKER = "$$EnhancerByGuice$$";

    private GuiceClassUtils() {
    }

    /**
     * The name of the class, or of the class that Guice enhanced.
     */
    public static String getName(Class<?> type) {
        Class<?> actual = type;
        while (actual.getName().contains(ENHANCER_MARKER) && actual.getSuperclass() != null) {
            actual = actual.getSuperclass();
        }
        return actual.getName();
    }
}
