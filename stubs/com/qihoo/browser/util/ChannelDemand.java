// Stand-in for the host's channel settings class, whose static fields the plug-in's ChannelConfig
// reads by name. This build's channel blocks no push and has its privacy dialog agreed.
package com.qihoo.browser.util;

public final class ChannelDemand {
    public static Boolean blockOldPush = Boolean.FALSE;
    public static Boolean blockPrivacyDialog = Boolean.TRUE;
}
