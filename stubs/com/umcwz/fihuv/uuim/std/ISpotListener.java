// Stand-in for the UU ad SDK's spot ad listener (an ad service, not rebuilt here).
package com.umcwz.fihuv.uuim.std;

public interface ISpotListener {

	void onLoadSucc();

	void onLoadFail(int code);

	void onShow();

	void onShowFail(int code);

	void onClose();

	void onClick();
}
