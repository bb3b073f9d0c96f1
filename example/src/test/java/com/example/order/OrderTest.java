/*
 * Checks with Axon's aggregate fixture that placing order "order-1", with no prior events,
 * schedules the one-day "paymentDue" deadline.
 */
package com.example.order;

import java.time.Duration;

import org.axonframework.test.aggregate.AggregateTestFixture;
import org.junit.jupiter.api.Test;

class OrderTest {

    private final AggregateTestFixture<Order> fixture = new AggregateTestFixture<>(Order.class);

    @Test
    void schedulesThePaymentDeadline() {
        fixture.given()
               .when(new PlaceOrder("order-1"))
               .expectScheduledDeadlineWithName(Duration.ofDays(1), "paymentDue");
    }
}
