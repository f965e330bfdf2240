/*
 * Holds an owner, a registry and a restored flag; the String and list constructors only store
 * their arguments. The activity constructor creates a fresh registry, and performRestore, allowed
 * only while the owner lifecycle's state c is INITIALIZED, passes a Recreator and then an object
 * built around the registry to that lifecycle's a method.
 */
package app.update;

import androidx.savedstate.Recreator;

import java.util.ArrayList;

public final class SavedStateController {
    public final Object owner;
    public boolean restored;
    public final Object registry;

    public SavedStateController(androidx.activity.p_2 owner) {
        this.owner = owner;
        this.registry = new q.d_2();
    }

    public void performRestore() {
        Object owner = this.owner;
        androidx.lifecycle.l_2 lifecycle = ((androidx.activity.p_2) owner).a;
        androidx.lifecycle.Lifecycle.State currentState = lifecycle.c;
        androidx.lifecycle.Lifecycle.State requiredState = androidx.lifecycle.Lifecycle.State.INITIALIZED;
        if (currentState != requiredState) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.a(new Recreator((androidx.activity.p_2) owner));
        q.d_2 registry = (q.d_2) this.registry;
        registry.getClass();
        // b is set below after the second call, so a repeat on the same registry throws here.
        if (registry.b) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        }
        lifecycle.a(new androidx.activity.c_2(2, registry));
        registry.b = true;
        this.restored = true;
    }

    public SavedStateController(String owner, boolean restored, String registry) {
        this.owner = owner;
        this.restored = restored;
        this.registry = registry;
    }

    public SavedStateController(ArrayList owner, ArrayList registry, boolean restored) {
        this.owner = owner;
        this.registry = registry;
        this.restored = restored;
    }
}
