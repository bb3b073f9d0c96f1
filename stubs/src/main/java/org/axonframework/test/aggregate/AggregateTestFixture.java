// Stand-in for the Axon Framework 4 type, for compiling and attributing code that the recipes migrate.
package org.axonframework.test.aggregate;

import org.axonframework.deadline.DeadlineMessage;
import org.axonframework.messaging.MessageDispatchInterceptor;

/**
 * Declares the aggregate test fixture's API only: the stand-in runs no aggregate, so its calls throw.
 */
public class AggregateTestFixture<T> {

    private static final String STAND_IN = "a stand-in for compiling code; it runs no aggregate";

    public AggregateTestFixture(Class<T> aggregateType) {
    }

    public AggregateTestFixture<T> registerDeadlineDispatchInterceptor(
            MessageDispatchInterceptor<? super DeadlineMessage<?>> interceptor) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public TestExecutor<T> given(Object... events) {
        throw new UnsupportedOperationException(STAND_IN);
    }
}
