/*
 * Command handled by Order's constructor; orderId becomes the new aggregate's identifier.
 */
package com.example.order;

import org.axonframework.modelling.command.TargetAggregateIdentifier;

public record PlaceOrder(@TargetAggregateIdentifier String orderId) {
}
