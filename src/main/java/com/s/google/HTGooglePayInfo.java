package com.s.google;

/**
 * 商品信息
 */
public class HTGooglePayInfo {
	/** 商品 ID */
	public String sku;
	/** 0 消耗型商品，1 订阅型商品 */
	public int type;

	@Override
	public String toString() {
		return "HTGooglePayInfo{sku=" + sku + ", type=" + type + "}";
	}
}
