/*
 * Entry class of the agent. premain, or agentmain for an attach into a running game, finds the
 * game's VersionAdapter through ServiceLoader and hands over to the boot code; the agent argument,
 * when given, names the config file. A start the boot code refuses is logged and the game goes on
 * without Neutron. requestDetach ejects Neutron from the running game; it returns at once and
 * reports a failure to its callback.
 */
package neutron.core;

import java.lang.instrument.Instrumentation;
import java.util.ServiceLoader;
import java.util.function.Consumer;

import neutron.core.adapter.session.SessionBoot;
import neutron.spi.VersionAdapter;

public final class Core {
    /** Detaches the running session; null when none runs. */
    private static AutoCloseable running;

    private Core() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        agentmain(args, instrumentation);
    }

    public static void agentmain(String args, Instrumentation instrumentation) throws Exception {
        VersionAdapter adapter = ServiceLoader.load(VersionAdapter.class).findFirst()
            .orElseThrow(() -> new IllegalStateException("No VersionAdapter for this game"));
        AutoCloseable session;
        try {
            session = SessionBoot.start(instrumentation, adapter, args);
        } catch (Exception refused) {
            System.err.println("[Neutron] Not started, the game goes on without Neutron: " + refused);
            return;
        }
        synchronized (Core.class) {
            running = session;
        }
    }

    public static void requestDetach(Consumer<? super Throwable> onFailure) {
        AutoCloseable session;
        synchronized (Core.class) {
            session = running;
            running = null;
        }
        if (session == null) return;
        // The session is closed off the caller's thread, which is the game's own event thread.
        new Thread(() -> {
            try {
                session.close();
            } catch (Throwable failure) {
                onFailure.accept(failure);
            }
        }, "Neutron detach").start();
    }
}
