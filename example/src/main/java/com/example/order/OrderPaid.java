/*
 * Event carrying a paid order's identifier; PaymentSaga associates on orderId.
 */
package com.example.order;

public record OrderPaid(String orderId) {
}
