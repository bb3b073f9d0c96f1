// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.messaging;

import java.util.List;
import java.util.function.BiFunction;

@FunctionalInterface
public interface MessageDispatchInterceptor<T extends Message<?>> {

    /** Returns the function that the dispatcher applies to each message of the batch, by its index. */
    BiFunction<Integer, T, T> handle(List<? extends T> messages);
}
