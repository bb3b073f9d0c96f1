/*
 * Models an order as an Axon aggregate driven by an injected DeadlineManager. Placing the order
 * stores its identifier and schedules a one-day "paymentDue" deadline, paying cancels all
 * "paymentDue" deadlines, and a firing deadline flags the order cancelled. Neither call passes a
 * scope descriptor, so both use the scope active while the handler runs.
 */
package com.example.order;

import java.time.Duration;

import org.axonframework.commandhandling.CommandHandler;
import org.axonframework.deadline.DeadlineManager;
import org.axonframework.deadline.annotation.DeadlineHandler;
import org.axonframework.modelling.command.AggregateIdentifier;
import org.axonframework.spring.stereotype.Aggregate;

@Aggregate
public class Order {

    @AggregateIdentifier
    private String orderId;
    private boolean cancelled;

    protected Order() {
    }

    @CommandHandler
    public Order(PlaceOrder command, DeadlineManager deadlineManager) {
        this.orderId = command.orderId();
        deadlineManager.schedule(Duration.ofDays(1), "paymentDue");
    }

    @CommandHandler
    public void handle(PayOrder command, DeadlineManager deadlineManager) {
        deadlineManager.cancelAllWithinScope("paymentDue");
    }

    @DeadlineHandler(deadlineName = "paymentDue")
    public void onPaymentDue() {
        this.cancelled = true;
    }
}
