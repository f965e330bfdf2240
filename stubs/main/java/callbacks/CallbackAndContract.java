// Stand-in for androidx.activity.result.ActivityResultRegistry.CallbackAndContract: the callback
// registered under a key, and the contract (m_2.REQUEST_PERMISSION or m_2.START_ACTIVITY_FOR_RESULT)
// that turns a raw result into the value it receives.
package callbacks;

import app.update.ActivityCallbacks;

public final class CallbackAndContract {
    public final ActivityCallbacks callback;
    public final int contract;

    public CallbackAndContract(ActivityCallbacks callback, int contract) {
        this.callback = callback;
        this.contract = contract;
    }
}
