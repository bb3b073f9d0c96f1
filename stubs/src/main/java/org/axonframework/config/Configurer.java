// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.config;

import java.util.function.Function;

import org.axonframework.deadline.DeadlineManager;

public interface Configurer {

    Configurer configureDeadlineManager(Function<Configuration, DeadlineManager> deadlineManagerBuilder);

    <C> Configurer registerComponent(Class<C> componentType, Function<Configuration, ? extends C> componentBuilder);

    <A> Configurer configureAggregate(Class<A> aggregateType);
}
