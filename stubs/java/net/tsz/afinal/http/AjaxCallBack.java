// Stand-in for the afinal library's AjaxCallBack: progress and result callbacks of an HTTP call.
package net.tsz.afinal.http;

public class AjaxCallBack<T> {

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
