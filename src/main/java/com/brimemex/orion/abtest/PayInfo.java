package com.brimemex.orion.abtest;

/**
 * One purchase as the Unity side fills it in before sending UIHandler.SDK_PAY.
 */
public class PayInfo {
	public String serial;
	/**
	 * Also sent as the product id text, and on OPPO divided by 10 into a unit count.
	 */
	public int price;
	public String server_id;
	public String product;
	public String product_desc;
	public boolean monthly_card;
}
