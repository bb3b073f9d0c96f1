/*
 * Event carrying a placed order's identifier; PaymentSaga associates on orderId.
 */
package com.example.order;

public record OrderPlaced(String orderId) {
}
