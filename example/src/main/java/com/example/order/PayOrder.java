/*
 * Command routed to the Order aggregate whose identifier is orderId.
 */
package com.example.order;

import org.axonframework.modelling.command.TargetAggregateIdentifier;

public record PayOrder(@TargetAggregateIdentifier String orderId) {
}
