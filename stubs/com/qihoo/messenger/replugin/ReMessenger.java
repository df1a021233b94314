// Stand-in for the host messenger's RePlugin bridge: names the global binder of a messenger server.
package com.qihoo.messenger.replugin;

public final class ReMessenger {
    public static String wrapBinderName(String name) {
        return "messenger_" + name;
    }
}
