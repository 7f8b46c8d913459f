package com.chinaums.commondhjt.model.upload;

/**
 * 上传至服务器的回调
 * @ClassName:UploadCallBack
 */
public interface UploadCallBack {

	/**
	 * 回调成功
	 * 参数
	 * 返回类型  void  
	 */
	void onSuccess();

	/**
	 * 网络失败
	 * 参数
	 * 返回类型  void  
	 */
	void onNetError();

	/**
	 * 上传失败
	 * 参数
	 * 返回类型  void  
	 */
	void onFail(String rsp);
}
