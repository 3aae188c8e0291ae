/*
 * Declares the accept side of the config visitor pattern.
 */
package au.com.bravitro.trademax.client.config;

public interface ConfigElement {
    void accept(ConfigVisitor configVisitor);
}
