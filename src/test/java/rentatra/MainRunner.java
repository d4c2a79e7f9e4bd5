package rentatra;

import java.lang.reflect.Method;

/**
 * Starts a run as Main.main does after its licence check: reads the configuration into Main.cfg
 * and calls the private Main.run on a new Main (which ends the process with System.exit(0)).
 */
public class MainRunner {
    public static void main(String[] args) throws Exception {
        Main.cfg = new Config(args[0]);
        Method run = Main.class.getDeclaredMethod("run", String[].class);
        run.setAccessible(true);
        // args is cast to Object so it is passed as the single String[] parameter instead of being
        // spread as varargs.
        run.invoke(new Main(), (Object) args);
    }
}
