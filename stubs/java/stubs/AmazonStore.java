package stubs;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Amazon Appstore's in-app purchasing, which this source cannot reach. It keeps
 * the items the buyer has paid for, and nothing is paid unless a test calls pay: buying an unpaid
 * item does not go through.
 */
public class AmazonStore {

    private final Set<String> paid = new HashSet<String>();

    /** The buyer pays for the item in the store. */
    public synchronized void pay(String sku) {
        paid.add(sku);
    }

    /** Whether buying the item goes through. */
    public synchronized boolean purchase(String sku) {
        return paid.contains(sku);
    }
}
