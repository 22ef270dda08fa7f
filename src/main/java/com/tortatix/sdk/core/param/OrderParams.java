/*
 * Carries one order from the game to the channel SDK: price, exchange rate, product id, name,
 * description and count, server, an extra string and the app name. The order number, server,
 * description, count and ext fields have setters but no getters in this class. SDKBase.doPay sets
 * appName to the app's label before it hands the order to doPayImpl.
 */
package com.tortatix.sdk.core.param;

/**
 * One order as the game hands it to the channel SDK.
 */
public class OrderParams {
    private String orderNum;
    /**
     * Price and exchange rate are plain ints, and this class does no conversion or check on them.
     */
    private int price;
    private String serverId;
    private int exchangeRate;
    private String productId;
    private String productName;
    private String productDesc;
    private int productCount;
    private String ext;
    private String appName;

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(int exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /** The app's label, as SDKBase sets it when the order is placed. */
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        // Any value the game sets here is replaced when SDKBase.doPay runs.
        this.appName = appName;
    }
}
