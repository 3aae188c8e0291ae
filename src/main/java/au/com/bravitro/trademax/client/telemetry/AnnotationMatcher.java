/*
 * A Guice method matcher. A method matches when it, or a public method with the same name and
 * parameter types on any ancestor class or interface, directly declares one of the given
 * annotation types. An annotation on an interface or base-class method therefore also matches the
 * overriding method.
 */
package au.com.bravitro.trademax.client.telemetry;

import com.google.common.collect.ImmutableSet;
import com.google.inject.matcher.AbstractMatcher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public class AnnotationMatcher extends AbstractMatcher<Method> {

    private final Set<Class<? extends Annotation>> annotationTypes;

    @SafeVarargs
    public AnnotationMatcher(Class<? extends Annotation>... annotationTypes) {
        // Duplicates collapse in the set. An empty argument list matches no method.
        this.annotationTypes = ImmutableSet.copyOf(annotationTypes);
    }

    @Override
    public boolean matches(Method method) {
        // Checks the method itself first, then its ancestors. anyMatch stops at the first hit.
        return Stream.concat(Stream.of(method), getSuperMethods(method)).anyMatch(this::hasAnnotation);
    }

    private Stream<Method> getSuperMethods(Method method) {
        return streamOfParentTypes(method.getDeclaringClass())
                .map(clazz -> getSuperMethod(method, clazz))
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * getMethod finds only public methods, including inherited ones. Non-public counterparts are
     * never considered.
     */
    private static Optional<Method> getSuperMethod(Method method, Class<?> clazz) {
        try {
            return Optional.of(clazz.getMethod(method.getName(), method.getParameterTypes()));
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
    }

    /**
     * Looks only at annotations placed directly on this method, comparing exact annotation types.
     */
    private boolean hasAnnotation(Method method) {
        return Arrays.stream(method.getDeclaredAnnotations())
                .map(Annotation::annotationType)
                .anyMatch(annotationType -> annotationTypes.contains(annotationType));
    }

    /**
     * Yields the direct interfaces, then their ancestors, then the superclass and its ancestors. A
     * type reachable by two paths appears twice, which only repeats checks.
     */
    private static Stream<Class> streamOfParentTypes(Class parentClass) {
        return Stream.of(
                Arrays.stream(parentClass.getInterfaces()),
                Arrays.stream(parentClass.getInterfaces()).flatMap(AnnotationMatcher::streamOfParentTypes),
                Optional.ofNullable(parentClass.getSuperclass()).map(Stream::of).orElse(Stream.empty()),
                Optional.ofNullable(parentClass.getSuperclass()).map(AnnotationMatcher::streamOfParentTypes).orElse(Stream.empty())
        ).flatMap(Function.identity());
    }
}
