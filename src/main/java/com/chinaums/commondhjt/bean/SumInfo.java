package com.chinaums.commondhjt.bean;

/**
 * 结算汇总信息
 */
public class SumInfo {
	/** 现金消费金额 */
	public String amt0101;
	/** 刷卡消费金额 */
	public String amt0201;
	/** 刷卡撤销金额 */
	public String amt0202;
	/** 合计金额 */
	public String totalAmt;
	/** 合计笔数 */
	public String totalNum;
	/** 现金消费笔数 */
	public String num0101;
	/** 刷卡消费笔数 */
	public String num0201;
	/** 刷卡撤销笔数 */
	public String num0202;
}
