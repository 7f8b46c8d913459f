package com.chinaums.commondhjt.bean;

/**
 * 本地交易记录（perfer_table 的一行）
 */
public class TradeInfo {
	/** 运单号 */
	public String itemId;
	/** 流水号 */
	public String seqno;
	/** 交易状态 */
	public int status;
	/** 查询数据（JSON） */
	public String querydata;
	/** 支付数据（JSON） */
	public String payData;
	/** 上送数据（JSON） */
	public String senddata;
	/** 撤销数据（JSON） */
	public String canceldata;
	/** 撤销上送数据 */
	public String cancelsenddata;
	/** 凭证号 */
	public String voucherId;
	/** 时间 */
	public String time;
}
