package stubs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Samsung's in-app purchase service, which this source cannot reach. Items are named
 * by their group and their name. It keeps the items the buyer has paid for, and nothing is paid
 * unless a test calls pay: buying an unpaid item does not go through.
 */
public class SamsungStore {

    private final Set<List<String>> paid = new HashSet<List<String>>();

    /** The buyer pays for the item in the store. */
    public synchronized void pay(String group, String name) {
        paid.add(Arrays.asList(group, name));
    }

    /** Whether buying the item goes through. */
    public synchronized boolean purchase(String group, String name) {
        return paid.contains(Arrays.asList(group, name));
    }
}
