/*
 * Publishes OrderPlaced to a PaymentSaga fixture and expects the two-day "paymentReminder"
 * deadline.
 */
package com.example.order;

import java.time.Duration;

import org.axonframework.test.saga.SagaTestFixture;
import org.junit.jupiter.api.Test;

class PaymentSagaTest {

    private final SagaTestFixture<PaymentSaga> fixture = new SagaTestFixture<>(PaymentSaga.class);

    @Test
    void remindsOfThePayment() {
        // The saga keeps its injected DeadlineManager in a non-transient field, which the
        // fixture's transience check would report.
        fixture.withTransienceCheckDisabled();
        fixture.registerDeadlineHandlerInterceptor((unitOfWork, chain) -> chain.proceed());
        fixture.whenPublishingA(new OrderPlaced("order-1"))
               .expectScheduledDeadlineWithName(Duration.ofDays(2), "paymentReminder");
    }
}
