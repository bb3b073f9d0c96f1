// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.messaging.unitofwork;

import java.util.function.Function;

import org.axonframework.messaging.Message;

public interface UnitOfWork<T extends Message<?>> {

    T getMessage();

    UnitOfWork<T> transformMessage(Function<T, ? extends Message<?>> transformation);
}
