// The README's start command, not a test (its name keeps it out of a normal test run): launches the app on a
// Robolectric phone with the school's backend stand-in, then runs the steps given in -Dsteps, separated by ';',
// printing after each one the texts on the screen (activity, then dialogs) and what the app sent to other apps.
package device;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * HELP names every verb run's switch accepts, plus finger-sensor and face-sensor, which start
     * applies before launch; it is appended to the unknown-step error.
     */
    static final String HELP = "steps: tap:<text or id> | long:<text or id> | swipe-left:<text or id> | swipe-right:<text or id>"
            + " | type:<id>=<text> | back | drawer | menu:<id> | grant | deny | pick:<picture file> | finger:ok|fail"
            + " | face:ok|fail | push:<title>|<body> | token:<token> | notification | wait:<ms> | shot:<file.png>"
            + " | relaunch | offline | online | finger-sensor | face-sensor";

    private Device device;

    @Test
    public void start() throws Exception {
        device = new Device();
        // Without -Dsteps, "" splits into one empty step that both loops skip, so the app just
        // launches and its first screen prints.
        String steps = System.getProperty("steps", "");
        // the phone's own settings come before the app is started
        for (String step : steps.split(";")) {
            if (step.trim().equals("finger-sensor")) device.enrollFingerprint();
            if (step.trim().equals("face-sensor")) device.enableFaceUnlock();
        }
        device.launch();
        System.out.println("== start");
        print();
        int n = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            // Sensor steps were applied before launch, so they are skipped here and not numbered:
            // "face-sensor;tap:Login" prints "== step 1: tap:Login".
            if (step.isEmpty() || step.endsWith("-sensor")) continue;
            System.out.println("== step " + (++n) + ": " + step);
            run(step);
            // A shot step prints only its "wrote" line, with no screen listing.
            if (!step.startsWith("shot:")) print();
        }
    }

    @After
    public void end() {
        // device stays null when the Device constructor threw, for example when the backend could
        // not start; otherwise shutDown finishes the activities and restores the security manager.
        if (device != null) device.shutDown();
    }

    private void print() {
        for (String line : device.screen()) System.out.println(line);
    }

    private void run(String step) throws Exception {
        // Only the first colon splits, so the argument may hold colons: "tap:Time: 8:40" gives
        // verb tap and arg "Time: 8:40"; "back" gets arg "".
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap": device.tap(arg); break;
            case "long": device.longPress(arg); break;
            case "swipe-left": device.swipe(arg, true); break;
            case "swipe-right": device.swipe(arg, false); break;
            case "type": {
                // The argument must hold '='; the first one separates id from text, so the text
                // itself may contain '='.
                int eq = arg.indexOf('=');
                device.type(arg.substring(0, eq), arg.substring(eq + 1));
                break;
            }
            case "back": device.back(); break;
            case "drawer": device.openDrawer(); break;
            case "menu": device.menu(arg); break;
            case "grant": device.answerPermissions(true); break;
            case "deny": device.answerPermissions(false); break;
            case "pick": device.pickImage(new File(arg)); break;
            // Only exactly "ok" succeeds; "fail", "OK" or anything else counts as a failed prompt.
            case "finger": device.fingerprint(arg.equals("ok")); break;
            case "face": device.face(arg.equals("ok")); break;
            case "push": {
                // The first '|' separates title from body: "push:Closure|Snow|day" gives title
                // "Closure" and body "Snow|day".
                int bar = arg.indexOf('|');
                device.push(arg.substring(0, bar), arg.substring(bar + 1));
                break;
            }
            case "token": device.newToken(arg); break;
            case "notification": device.tapNotification(); break;
            // Real time passes here, with the app settled about every 20 ms; the argument must
            // parse as a long.
            case "wait": device.waitFor(Long.parseLong(arg)); break;
            case "shot":
                device.shot(arg);
                System.out.println("   wrote " + arg);
                break;
            case "relaunch": device.relaunch(); break;
            case "offline": device.setOnline(false); break;
            case "online": device.setOnline(true); break;
            default: throw new IllegalArgumentException("unknown step '" + step + "'\n" + HELP);
        }
    }
}
