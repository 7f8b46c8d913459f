/*
 * Carries what one waybill payment needs, set field by field or built by createPayParam from a
 * server query reply. The factory fills every field except payType, which stays 0, so the caller
 * still has to set the payment method.
 */
package com.chinaums.commondhjt.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付参数
 */
public class PayParam {
    /** 运单号 */
    public String itemId;
    /** 支付方式 1现金 2刷卡 88扫码 */
    public int payType = 0;
    /** 备注 */
    public String memo;
    /** 金额（元） */
    public String money;
    /** 是否本人签收 */
    public int selfsignfor;
    /** 签收人 */
    public String signfor;
    /** 流水号 */
    public String seqno;

    public PayParam() {
    }

    /**
     * 根据服务器查询返回的 JSON 生成支付参数
     * @param serverReply 查询返回结果
     * @return 支付参数，不为 null
     */
    public static PayParam createPayParam(String serverReply) {
        PayParam pp = new PayParam();
        // A reply that is not JSON is only logged: the caller still gets a PayParam whose Strings
        // are null and whose selfsignfor is 0.
        try {
            JSONObject obj = new JSONObject(serverReply);
            pp.itemId = obj.optString("itemid", null);
            pp.seqno = obj.optString("seqno", null);
            pp.money = obj.optString("money", null);
            pp.memo = obj.optString("memo", null);
            pp.selfsignfor = obj.optInt("selfsignfor");
            pp.signfor = obj.optString("addressee", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pp;
    }
}
