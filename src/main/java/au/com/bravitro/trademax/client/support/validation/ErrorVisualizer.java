package au.com.bravitro.trademax.client.support.validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.scene.Node;

/**
 * Shows the errors a {@link FormValidator} finds on the nodes that edit the failing properties.
 * A violation's property path names the property (its name, or the form's
 * {@code nameProperty()}); a path mapping sends a path elsewhere, so a rule over several values
 * can be shown at one field.
 */
public abstract class ErrorVisualizer {

    private final Map<Property<?>, Node> mappings = new LinkedHashMap<>();
    private final Map<String, String> pathMappings = new LinkedHashMap<>();

    public ErrorVisualizer addMapping(Property<?> property, Node node) {
        mappings.put(property, node);
        return this;
    }

    public ErrorVisualizer addPathMapping(String path, String targetPath) {
        pathMappings.put(path, targetPath);
        return this;
    }

    public ErrorVisualizer attachTo(FormValidator<?> formValidator) {
        formValidator.addErrorVisualizer(this);
        return this;
    }

    /**
     * Shows each mapped node's messages, and clears the nodes that have none. Messages come by
     * violation path, or by form property for conversion errors.
     */
    void show(Object form, Map<Object, List<String>> messages) {
        Map<Node, List<String>> messagesByNode = new LinkedHashMap<>();
        for (Node node : mappings.values()) {
            messagesByNode.put(node, new ArrayList<>());
        }
        for (Map.Entry<Object, List<String>> entry : messages.entrySet()) {
            Node node = entry.getKey() instanceof Property ? mappings.get(entry.getKey())
                    : nodeFor(form, pathMappings.getOrDefault((String) entry.getKey(), (String) entry.getKey()));
            if (node != null) {
                messagesByNode.get(node).addAll(entry.getValue());
            }
        }
        for (Map.Entry<Node, List<String>> entry : messagesByNode.entrySet()) {
            if (entry.getValue().isEmpty()) {
                clearErrors(entry.getKey());
            } else {
                showErrors(entry.getKey(), entry.getValue());
            }
        }
    }

    private Node nodeFor(Object form, String path) {
        Object formProperty = null;
        try {
            formProperty = form.getClass().getMethod(path + "Property").invoke(form);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the form has no property method of that name; the names decide
        }
        for (Map.Entry<Property<?>, Node> mapping : mappings.entrySet()) {
            if (mapping.getKey() == formProperty || path.equals(mapping.getKey().getName())) {
                return mapping.getValue();
            }
        }
        return null;
    }

    protected abstract void showErrors(Node node, List<String> messages);

    protected abstract void clearErrors(Node node);
}
