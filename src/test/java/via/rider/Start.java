package via.rider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the stand-in server, the app pointed at it, the launcher activity under Robolectric
 * (the app's host here), the main looper run until the splash has decided, then the screen that shows is printed.
 * It asserts nothing and drives nothing; Surefire runs it only when named: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        AppRunner runner = new AppRunner();
        System.out.println(AppRunner.describe(runner.launch()));
        runner.stop();
    }
}
