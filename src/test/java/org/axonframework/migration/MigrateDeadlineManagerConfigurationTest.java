/*
 * Checks a recipe that turns deadline manager configuration into component lookups and marks the
 * registrations it cannot carry over. The first test covers rewrites that change code. The second
 * covers registrations that stay as written but gain a marker. Expected outputs pass through
 * RecipeTestSupport.marked, so each marker is compared only up to its first sentence.
 */
package org.axonframework.migration;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

class MigrateDeadlineManagerConfigurationTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Both tests run this one recipe with the shared parsers; neither overrides the spec.
        RecipeTestSupport.configure(spec).recipe(new MigrateDeadlineManagerConfiguration());
    }

    @Test
    void looksTheProviderAndTheDeadlineManagerUpAsComponents() {
        rewriteRun(java(
                """
                import org.axonframework.config.Configuration;
                import org.axonframework.config.ConfigurationScopeAwareProvider;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.messaging.ScopeAwareProvider;
                import org.springframework.context.annotation.Bean;

                class AxonConfig {
                    @Bean
                    ScopeAwareProvider scopeAwareProvider(Configuration configuration) {
                        return new ConfigurationScopeAwareProvider(configuration);
                    }

                    DeadlineManager deadlineManager(Configuration configuration) {
                        return configuration.deadlineManager();
                    }
                }
                """,
                RecipeTestSupport.marked("""
                import org.axonframework.config.Configuration;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.messaging.ScopeAwareProvider;
                import org.springframework.context.annotation.Bean;

                class AxonConfig {
                    // TODO(axon4to5): remove this ScopeAwareProvider registration.
                    @Bean
                    ScopeAwareProvider scopeAwareProvider(Configuration configuration) {
                        return configuration.getComponent(ScopeAwareProvider.class);
                    }

                    DeadlineManager deadlineManager(Configuration configuration) {
                        // TODO(axon4to5): register a DeadlineManager component or Spring bean, unless the application already does.
                        return configuration.getComponent(DeadlineManager.class);
                    }
                }
                """)));
    }

    /**
     * No code changes here. The configureDeadlineManager call, the interceptor registered on the
     * DeadlineManager parameter and the registerComponent call for ScopeAwareProvider each keep
     * their text and only gain a marker above them. All three imports stay, because each type is
     * still used.
     */
    @Test
    void marksRegistrationsThatAxonFramework5DoesNotKeep() {
        rewriteRun(java(
                """
                import org.axonframework.config.Configurer;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.messaging.ScopeAwareProvider;

                class AxonConfig {
                    void configure(Configurer configurer, DeadlineManager deadlineManager) {
                        configurer.configureDeadlineManager(configuration -> deadlineManager);
                        deadlineManager.registerHandlerInterceptor((unitOfWork, chain) -> chain.proceed());
                        configurer.registerComponent(ScopeAwareProvider.class, configuration -> null);
                    }
                }
                """,
                RecipeTestSupport.marked("""
                import org.axonframework.config.Configurer;
                import org.axonframework.deadline.DeadlineManager;
                import org.axonframework.messaging.ScopeAwareProvider;

                class AxonConfig {
                    void configure(Configurer configurer, DeadlineManager deadlineManager) {
                        // TODO(axon4to5): register the DeadlineManager as a component instead, with componentRegistry(registry -> registry.registerComponent(DeadlineManager.class, configuration -> ...)) on the Axon Framework 5 configurer, or as a Spring bean.
                        configurer.configureDeadlineManager(configuration -> deadlineManager);
                        // TODO(axon4to5): register this interceptor on the concrete deadline manager instance, such as the SimpleDeadlineManager you build, before registering it as a component.
                        deadlineManager.registerHandlerInterceptor((unitOfWork, chain) -> chain.proceed());
                        // TODO(axon4to5): remove this ScopeAwareProvider registration.
                        configurer.registerComponent(ScopeAwareProvider.class, configuration -> null);
                    }
                }
                """)));
    }
}
