/*
 * Event holding one integer state, set at construction and read through getState.
 */
package com.lenovo.connect2.event;

public class CoreContextStateEvent {
    private int state;

    public CoreContextStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

}
