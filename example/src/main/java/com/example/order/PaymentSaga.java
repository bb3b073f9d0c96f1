/*
 * Tracks payment for an order as a saga associated by orderId. OrderPlaced schedules a two-day
 * "paymentReminder" deadline through the setter-injected DeadlineManager, with the order
 * identifier as payload. OrderPaid cancels "paymentReminder" deadlines through the handler's own
 * DeadlineManager parameter, inside a CompletableFuture callback. That cancel therefore runs once
 * the async supplier completes, typically on a common-pool thread, possibly after the handler has
 * returned.
 */
package com.example.order;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.axonframework.deadline.DeadlineManager;
import org.axonframework.modelling.saga.SagaEventHandler;
import org.axonframework.spring.stereotype.Saga;
import org.springframework.beans.factory.annotation.Autowired;

@Saga
public class PaymentSaga {

    private DeadlineManager deadlineManager;

    @Autowired
    public void setDeadlineManager(DeadlineManager deadlineManager) {
        this.deadlineManager = deadlineManager;
    }

    @SagaEventHandler(associationProperty = "orderId")
    public void on(OrderPlaced event) {
        deadlineManager.schedule(Duration.ofDays(2), "paymentReminder", event.orderId());
    }

    @SagaEventHandler(associationProperty = "orderId")
    public void on(OrderPaid event, DeadlineManager deadlines) {
        CompletableFuture.supplyAsync(event::orderId)
                .thenAccept(orderId -> deadlines.cancelAllWithinScope("paymentReminder"));
    }
}
