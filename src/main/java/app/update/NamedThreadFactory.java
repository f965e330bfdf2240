/*
 * Builds daemon threads for background executors, choosing each thread's name from the kind fixed
 * at construction; being daemons, they never keep the process from exiting.
 */
package app.update;

import java.util.concurrent.ThreadFactory;

/**
 * 按种类为后台执行器创建带固定名称的守护线程（便于在 dump/profiler 中按名字识别）。
 */
public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Selects the name branch in newThread; 0 to 4 have fixed names, and any other value, such as
     * the 5 used by the cookie-flush executor, takes the default branch.
     */
    public final int threadKind;

    public NamedThreadFactory(int threadKind) {
        this.threadKind = threadKind;
    }

    @Override
    public Thread newThread(Runnable r) {
        switch (threadKind) {
            case 0: {
                Thread t = new Thread(r, "app-telemetry");
                t.setDaemon(true);
                return t;
            }
            case 1: {
                Thread t = new Thread(r, "land-device-trust");
                t.setDaemon(true);
                return t;
            }
            case 2: {
                Thread t = new Thread(r, "local-dns-proxy");
                t.setDaemon(true);
                return t;
            }
            case 3: {
                Thread t = new Thread(r, "main-origin-probe");
                t.setDaemon(true);
                return t;
            }
            case 4: {
                // The counter is static on OriginProber, so kind-4 threads from every factory
                // share one sequence: origin-prober-0, then origin-prober-1, and so on.
                final int n = OriginProber.threadCounter.getAndIncrement();
                Thread t = new Thread(r, "origin-prober-" + n);
                t.setDaemon(true);
                return t;
            }
            default: {
                Thread t = new Thread(r, "webview-cookie-flush");
                t.setDaemon(true);
                return t;
            }
        }
    }
}
