// Stand-in for the browser host's Common class: the host hands the plug-in's ChannelDemand in.
package com.qihoo.browser;

import com.qihoo.browser.host.inferfaces.ChannelDemand;

import pushx.ChannelConfig;

public final class Common {
    public static final class Host {
        public final ChannelDemand channelDemand = new ChannelConfig();
        public final ChannelDemand c = channelDemand;
    }

    private static final Host host = new Host();

    public static Host getHost() {
        return host;
    }

    public static boolean debug() {
        return Boolean.getBoolean("push.debug");
    }
}
