/*
 * Holds one order and is passed unchanged to every provider's payment events; toString prints all
 * three fields, for example FNOrderResult{orderId=o1, productId=gem, price=600}.
 */
package com.fensatec.pay;

/** 游戏支付代码交给支付事件的订单 */
public class FNOrderResult {
    public String orderId;
    public String productId;
    public int price;

    public FNOrderResult(String orderId, String productId, int price) {
        this.orderId = orderId;
        this.productId = productId;
        this.price = price;
    }

    @Override
    public String toString() {
        return "FNOrderResult{orderId=" + orderId + ", productId=" + productId + ", price=" + price + "}";
    }
}
