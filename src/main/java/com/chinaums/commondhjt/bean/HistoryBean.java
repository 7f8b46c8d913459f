package com.chinaums.commondhjt.bean;

/**
 * 交易历史记录（P099 返回的 recordarray 元素）
 */
public class HistoryBean {
	/** 支付方式 01现金 02刷卡 */
	public String pay_type;
	/** 交易类型 01消费 02撤销 */
	public String trans_type;
	/** 金额 */
	public String amount;
	/** 凭证号 */
	public String vouch_no;
	/** 卡号 */
	public String card_no;
}
