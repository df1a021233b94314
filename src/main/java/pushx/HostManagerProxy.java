/*
 * Lazily wraps the global binder registered as "local_host_manager" in a process-wide singleton
 * and forwards state queries through it.
 */
package pushx;

import android.os.RemoteException;

import com.qihoo360.replugin.RePlugin;

public class HostManagerProxy {
    private static HostManagerProxy instance;
    private IHostManager binder;

    private HostManagerProxy(IHostManager binder){
        this.binder = binder;
    }

    /**
     * Creation is double-checked under the class lock. If no binder is registered yet, it returns
     * null and caches nothing, so a later call retries.
     */
    public static HostManagerProxy getInstance(){
        if (instance != null){
            return instance;
        }else {
            synchronized (HostManagerProxy.class){
                if (instance != null){
                    return instance;
                }else {
                    IHostManager binder = IHostManager.Stub.asInterface(RePlugin.getGlobalBinder("local_host_manager"));
                    if (binder == null){
                        return null;
                    }else {
                        instance = new HostManagerProxy(binder);
                        return instance;
                    }
                }
            }
        }
    }


    public int queryState(int type){
        try {
            if(binder != null) {
                // Sends the app context along with the type. An absent binder or a RemoteException
                // yields 0.
                return binder.query(type, AppContextProvider.getContext());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
