// Stand-in for the UU ad SDK's config (an ad service, not rebuilt here).
package com.umcwz.fihuv.uuim;

public class Cfg {

	public String mChannelID;
}
