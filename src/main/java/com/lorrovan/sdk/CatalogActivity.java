/*
 * Declares an activity that inherits all its behavior from SdkBaseActivity and adds nothing.
 */
package com.lorrovan.sdk;

public class CatalogActivity extends SdkBaseActivity {

}
