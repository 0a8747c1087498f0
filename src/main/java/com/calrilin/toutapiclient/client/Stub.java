/*
 * Declares an empty public class with no fields or methods.
 */
package com.calrilin.toutapiclient.client;

public class Stub {
}
