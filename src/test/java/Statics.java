/*
 * Reflects on GameCanvas as the test's own class loader loads it, so tests need no emulator. Its
 * static state carries over from one test to the next unless a test resets it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reads, writes and calls GameCanvas's static members, for tests that run its methods directly. */
final class Statics {

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // The first method with that name and argument count is invoked with no instance,
                // so only static methods can be called.
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
