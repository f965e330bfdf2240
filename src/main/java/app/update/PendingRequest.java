package app.update;

import java.util.function.Consumer;

/**
 * Holds a queued request's type, key and callback together with the bridge it is bound for.
 */
public final class PendingRequest
{
    public final int                        type;
    public final String              key;
    public final Consumer callback;
    public final WebLoginBridge      target;

    public PendingRequest(int type,String key,Consumer callback,WebLoginBridge bridge)
    {
        this.target=bridge;
        this.type=type;
        this.callback=callback;
        this.key=key;
    }
}
