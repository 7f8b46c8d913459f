/*
 * Mutable holder of string fields for one return confirmation: employee, waybill, amount, payment,
 * card, terminal, merchant and time data.
 */
package com.chinaums.commondhjt.bean;

/**
 * 退货确认信息
 */
public class ReturnConfimBean {
	public String employeeid;
	public String itemid;
	public String money;
	public String paytype;
	public String cardno;
	public String refno;
	public String posno;
	public String paydatetime;
	public String date;
	public String orig_itemid;
	public String seqno;
	public String billsMID;
	public String billsTID;
	public String merOrderId;
}
