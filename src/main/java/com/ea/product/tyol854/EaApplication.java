/*
 * Empty subclass that takes every behaviour of the core application unchanged.
 */
package com.ea.product.tyol854;

public class EaApplication extends com.ea.android.eadroid.core.EaApplication {

}
