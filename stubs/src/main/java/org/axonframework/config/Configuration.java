// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.config;

import org.axonframework.deadline.DeadlineManager;

public interface Configuration {

    DeadlineManager deadlineManager();

    <T> T getComponent(Class<T> componentType);
}
