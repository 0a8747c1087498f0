/*
 * Holds JUnit test methods; only the one marked @Test is run by the JUnit runner, and the others
 * are plain methods that it does not call.
 */
package com.calrilin.toutapiclient.core.test;

import org.junit.Test;

public class CoreTest {

    @Test
    public void testGoodFactoryInitialization() {
    }

    public void testBadFactoryInitialization() {

    }

    public void testGoodRequestCreation() {

    }

    public void testBadRequestCreation() {

    }

    public void testGoodRequestCallback() {

    }

    public void testBadRequestCallback() {

    }

    public void testGoodResponseParsing() {

    }

    public void testBadResponseParsing() {

    }
}
