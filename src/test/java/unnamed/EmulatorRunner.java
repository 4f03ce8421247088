package unnamed;

import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the emulated phone. The game is started once per test JVM the way the
 * start command starts it (MicroEmulator, com.GameMIDlet, the application descriptor), with the
 * record stores in memory, so every test class begins without a save or a purchase. Each test
 * method then runs on a copy of the test class loaded by the MIDlet's own class loader, so it sees
 * the running game's classes; JUnit reads the annotations from the ordinary copy.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private final Class phoneClass;

    public EmulatorRunner(Class testClass) throws Exception {
        super(testClass);
        phoneClass = load(testClass);
    }

    private static synchronized Class load(Class testClass) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "delegating", "com.GameMIDlet", "--propertiesjad", "GameMIDlet.jad"});
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        loader.addClassURL(testClass.getName());
        return loader.loadClass(testClass.getName());
    }

    protected Object createTest() throws Exception {
        return phoneClass.newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    phoneClass.getMethod(method.getName(), new Class[0]).invoke(test, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
