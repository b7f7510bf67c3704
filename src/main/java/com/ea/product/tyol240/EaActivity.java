/*
 * Empty subclass that takes every behaviour of the core activity unchanged.
 */
package com.ea.product.tyol240;

public class EaActivity extends com.ea.android.eadroid.core.EaActivity {

}
