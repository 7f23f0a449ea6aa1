package com.ea.InAppBilling;

/**
 * Base class of the platform stores, GoogleStore and NaverStore.
 */
public class Store {

}
