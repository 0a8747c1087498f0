/*
 * Holds the single application-wide EventBus, built with Otto's ANY thread enforcer.
 */
package com.calrilin.core.bus;

import com.squareup.otto.ThreadEnforcer;

public class BusProvider {

    private static final EventBus BUS = new EventBus( ThreadEnforcer.ANY );

    private BusProvider() {}

    public static EventBus getInstance() {
        return BUS;
    }

}
