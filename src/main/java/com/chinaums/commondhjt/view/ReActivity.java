/*
 * Shows a dialog the user must answer, asking whether to reprint and re-sign a paid transaction.
 * Yes hands the intent's params Bundle to MyService.showTransactionInfoAndSign, and No closes at
 * once.
 */
package com.chinaums.commondhjt.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.chinaums.commondhjt.aidl.MyService;

/**
 * 补签询问页面：询问是否重新打印签购单并签名
 */
public class ReActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle params = getIntent().getBundleExtra("params");
		new AlertDialog.Builder(this)
				.setTitle("补签")
				.setMessage("该笔交易已支付成功，是否重新打印签购单并签名？")
				.setCancelable(false)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new MyService().showTransactionInfoAndSign(params, new MyService.MyListener() {
							@Override
							public void umsServiceResult(Bundle result) {
								// The activity finishes whatever the result Bundle holds, so
								// nothing of the outcome is passed back.
								finish();
							}
						});
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}
}
