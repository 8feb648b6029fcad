package com.lorrovan.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.Map;

/**
 * Wraps a digital item from the Lorrovan server.
 */
public class LorrovanDigitalItem {

	/**
	 * The constructor stores the caller's map by reference, so later changes to that map show
	 * through every getter.
	 */
	Map<String, Object> attributes;		// The actual data from the server
	
	/**
	 * Set to null in the constructor and never read here. image() decodes again on every call.
	 */
	Bitmap imageBitmap;
	
	/**
	 * Wraps server content for digital items
	 * 
	 * @param attributes
	 *            The server data for a digital item
	 */
	LorrovanDigitalItem(Map<String, Object> attributes) {
		this.attributes = attributes;
		imageBitmap = null;
	}

	public boolean consumable() {
		// Unboxing throws NullPointerException if the key is missing, and a cast throws
		// ClassCastException if the value is not a Boolean.
		return (Boolean) attributes.get("consumable");
	}

	public Bitmap image() {
		// The image is stored as Base64 text
		byte[] imageData = Base64.decode((String) attributes.get("image"), Base64.DEFAULT);
		// BitmapFactory returns null when the bytes are not a decodable image, so callers must
		// handle a null result.
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	}

	public String name() {
		return (String) attributes.get("name");
	}

	public String productDescription() {
		return (String) attributes.get("description");
	}

	public String productId() {
		return (String) attributes.get("product_id");
	}

	public int quantity() {
		// Throws NullPointerException if the key is missing and ClassCastException if the value is
		// not an Integer.
		return (Integer) attributes.get("quantity");
	}

	public String toJson() {
		return JsonEncoder.encode(attributes);
	}
}
