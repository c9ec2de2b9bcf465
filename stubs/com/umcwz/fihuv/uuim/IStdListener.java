// Stand-in for the UU ad SDK's init listener (an ad service, not rebuilt here).
package com.umcwz.fihuv.uuim;

public interface IStdListener {

	void notifyFirstInit();

	void notifyPreInitDone();

	void notifyInitDone();

	void notifyInitFail();
}
