// Stand-in for the shrunk androidx.activity lambda that hands an already parsed result to the
// registry (ActivityResultRegistry.dispatchResult(int, Object)) for a request code.
package dispatch;

import androidx.activity.m_2;

public final class ResultForwarder {
    public final m_2 receiver;

    public ResultForwarder(m_2 receiver) {
        this.receiver = receiver;
    }
}
