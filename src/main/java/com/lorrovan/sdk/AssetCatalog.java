/*
 * Keeps the server's named assets in a map. update adds or replaces one entry per name and keeps
 * any name the answer leaves out. getAsset returns null for a name never sent.
 */
package com.lorrovan.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The images the server sends by name, each as Base64 text.
 */
class AssetCatalog {

    static class AssetEntry {

        private final String data;

        AssetEntry(String data) {
            this.data = data;
        }

        String getData() {
            return data;
        }
    }

    private final Map<String, AssetEntry> assets = new HashMap<String, AssetEntry>();

    AssetEntry getAsset(String name) {
        return assets.get(name);
    }

    void update(Map<String, Object> serverAssets) {
        for (Map.Entry<String, Object> entry : serverAssets.entrySet()) {
            assets.put(entry.getKey(), new AssetEntry((String) entry.getValue()));
        }
    }
}
