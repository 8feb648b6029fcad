package stubs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Google Play store's in-app billing, which this source cannot reach. It keeps
 * the items the buyer has paid for, and nothing is paid unless a test calls pay: buying an unpaid
 * item does not go through, and the inventory lists the paid items only.
 */
public class GoogleStore {

    private final Set<String> paid = new LinkedHashSet<String>();

    /** The buyer pays for the item in the store: from then on it is bought and owned. */
    public synchronized void pay(String sku) {
        paid.add(sku);
    }

    /** Whether buying the item goes through. */
    public synchronized boolean purchase(String sku) {
        return paid.contains(sku);
    }

    /** The items the buyer owns. */
    public synchronized List<String> inventory() {
        return new ArrayList<String>(paid);
    }
}
