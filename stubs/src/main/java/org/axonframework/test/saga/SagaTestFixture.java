// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.test.saga;

import java.util.Map;

import org.axonframework.deadline.DeadlineMessage;
import org.axonframework.messaging.Message;
import org.axonframework.messaging.MessageDispatchInterceptor;
import org.axonframework.messaging.MessageHandlerInterceptor;

/**
 * Declares the saga test fixture's API only: the stand-in runs no saga, so its calls throw.
 */
public class SagaTestFixture<T> implements FixtureConfiguration {

    private static final String STAND_IN = "a stand-in for compiling code; it runs no saga";

    /**
     * Ignores the saga type, which Axon's fixture uses to build and inspect the saga under test.
     */
    public SagaTestFixture(Class<T> sagaType) {
    }

    @Override
    public FixtureConfiguration withTransienceCheckDisabled() {
        throw new UnsupportedOperationException(STAND_IN);
    }

    @Override
    public <I> I registerCommandGateway(Class<I> gatewayInterface) {
        // Axon's fixture returns a proxy of the gateway interface that records the commands sent
        // through it.
        throw new UnsupportedOperationException(STAND_IN);
    }

    @Override
    public FixtureConfiguration registerListenerInvocationErrorHandler(Object errorHandler) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    @Override
    public FixtureConfiguration registerDeadlineDispatchInterceptor(
            MessageDispatchInterceptor<? super DeadlineMessage<?>> interceptor) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    @Override
    public FixtureConfiguration registerDeadlineHandlerInterceptor(
            MessageHandlerInterceptor<? super DeadlineMessage<?>> interceptor) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    @Override
    public FixtureConfiguration registerEventHandlerInterceptor(
            MessageHandlerInterceptor<? super Message<?>> interceptor) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    @Override
    public FixtureConfiguration givenAPublished(Object event, Map<String, ?> metaData) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    @Override
    public FixtureExecutionResult whenPublishingA(Object event) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    @Override
    public FixtureExecutionResult whenPublishingA(Object event, Map<String, ?> metaData) {
        throw new UnsupportedOperationException(STAND_IN);
    }
}
