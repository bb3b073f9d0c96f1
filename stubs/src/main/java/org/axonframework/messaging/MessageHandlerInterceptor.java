// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.messaging;

import org.axonframework.messaging.unitofwork.UnitOfWork;

@FunctionalInterface
public interface MessageHandlerInterceptor<T extends Message<?>> {

    Object handle(UnitOfWork<? extends T> unitOfWork, InterceptorChain interceptorChain) throws Exception;
}
