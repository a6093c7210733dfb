/*
 * Event with no fields; only its type carries meaning to subscribers.
 */
package com.lenovo.connect2.event;

public class WiFiConnectedEvent {
    public WiFiConnectedEvent() {
    }
}
