// Stand-in for the host's messenger library: only its debug switch is read.
package com.qihoo.messenger;

public final class Messenger {
    public static boolean S_DEBUG = Boolean.getBoolean("push.debug");
}
