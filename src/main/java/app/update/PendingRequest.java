package app.update;

import java.util.function.Consumer;

/**
 * Holds a request's generation, id and callback together with the bridge it is bound for.
 */
public final class PendingRequest
{
    public final int                        generation;
    public final String              id;
    public final Consumer callback;
    public final WebLoginBridge      target;

    public PendingRequest(int generation,String id,Consumer callback,WebLoginBridge bridge)
    {
        this.target=bridge;
        this.generation=generation;
        this.callback=callback;
        this.id=id;
    }
}
