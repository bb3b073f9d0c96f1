// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.config;

import org.axonframework.messaging.ScopeAwareProvider;

/** Provides the scope-aware components that the given configuration holds. */
public class ConfigurationScopeAwareProvider implements ScopeAwareProvider {

    private final Configuration configuration;

    public ConfigurationScopeAwareProvider(Configuration configuration) {
        this.configuration = configuration;
    }
}
