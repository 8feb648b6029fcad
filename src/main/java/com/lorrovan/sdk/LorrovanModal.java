/*
 * Declares a subclass of ToastActivity that adds no members and inherits all its behavior.
 */
package com.lorrovan.sdk;

public class LorrovanModal extends ToastActivity {

}
