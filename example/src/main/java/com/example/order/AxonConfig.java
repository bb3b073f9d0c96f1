/*
 * Supplies two Axon components from an existing Configuration: a ConfigurationScopeAwareProvider
 * built around it, and the DeadlineManager that configuration already holds.
 */
package com.example.order;

import org.axonframework.config.Configuration;
import org.axonframework.config.ConfigurationScopeAwareProvider;
import org.axonframework.deadline.DeadlineManager;
import org.axonframework.messaging.ScopeAwareProvider;

public class AxonConfig {

    public ScopeAwareProvider scopeAwareProvider(Configuration configuration) {
        return new ConfigurationScopeAwareProvider(configuration);
    }

    public DeadlineManager deadlineManager(Configuration configuration) {
        return configuration.deadlineManager();
    }
}
