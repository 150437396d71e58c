// Stand-in for the Tencent IM SDK's TIMImageElem: an image element (path and quality level).
package com.tencent.imsdk;

public class TIMImageElem extends TIMElem {
	private String path;
	private int level;

	public TIMElemType getType() {
		return TIMElemType.Image;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
