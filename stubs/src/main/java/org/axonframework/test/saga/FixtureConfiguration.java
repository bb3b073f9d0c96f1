// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.test.saga;

import java.util.Map;

import org.axonframework.deadline.DeadlineMessage;
import org.axonframework.messaging.Message;
import org.axonframework.messaging.MessageDispatchInterceptor;
import org.axonframework.messaging.MessageHandlerInterceptor;

public interface FixtureConfiguration {

    FixtureConfiguration withTransienceCheckDisabled();

    <I> I registerCommandGateway(Class<I> gatewayInterface);

    /**
     * Accepts any object, whereas Axon's method takes a ListenerInvocationErrorHandler.
     */
    FixtureConfiguration registerListenerInvocationErrorHandler(Object errorHandler);

    FixtureConfiguration registerDeadlineDispatchInterceptor(
            MessageDispatchInterceptor<? super DeadlineMessage<?>> interceptor);

    FixtureConfiguration registerDeadlineHandlerInterceptor(
            MessageHandlerInterceptor<? super DeadlineMessage<?>> interceptor);

    FixtureConfiguration registerEventHandlerInterceptor(MessageHandlerInterceptor<? super Message<?>> interceptor);

    FixtureConfiguration givenAPublished(Object event, Map<String, ?> metaData);

    FixtureExecutionResult whenPublishingA(Object event);

    FixtureExecutionResult whenPublishingA(Object event, Map<String, ?> metaData);
}
