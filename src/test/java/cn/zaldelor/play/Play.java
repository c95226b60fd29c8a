package cn.zaldelor.play;

import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the game and plays the steps of the file named by
 * -Dsteps, writing screenshots and log.txt to the folder named by -Dout. Not a test of its own:
 * surefire runs it only when asked (-Dtest=Play).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    @Test
    public void play() throws Exception {
        File steps = new File(System.getProperty("steps", "examples/menu.steps"));
        File dir = new File(System.getProperty("out", "out/play"));
        dir.mkdirs();
        PrintStream log = new PrintStream(new FileOutputStream(new File(dir, "log.txt")), true, "UTF-8");
        PrintStream err = System.err;
        // What the game prints (its GameThread prints the errors of a frame) goes to the log too.
        System.setErr(new PrintStream(new Tee(err, log), true, "UTF-8"));
        Throwable crash = null;
        Phone phone = null;
        try {
            phone = Phone.start(new PrintStream(new Tee(System.out, log), true, "UTF-8"));
            int n = 0;
            for (String line : Files.readAllLines(steps.toPath(), StandardCharsets.UTF_8)) {
                n++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                if (phone.ended()) {
                    phone.log("the game has ended: the remaining steps are skipped");
                    break;
                }
                phone.log("> " + line);
                try {
                    step(phone, dir, line);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(steps + " line " + n + ": " + e.getMessage());
                }
            }
            phone.log("steps done");
        } catch (Throwable t) {
            crash = t;
            if (phone != null)
                phone.log("crash: " + t);
            t.printStackTrace();
        } finally {
            if (phone != null)
                phone.end();
            System.setErr(err);
            log.close();
        }
        assertNull("the run crashed: see " + new File(dir, "log.txt"), crash);
    }

    private static void step(Phone p, File dir, String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "key":
                p.key(num(w, 1));
                break;
            case "tap":
                p.tap(num(w, 1), num(w, 2));
                break;
            case "drag":
                p.drag(num(w, 1), num(w, 2), num(w, 3), num(w, 4));
                break;
            case "wait":
                p.waitFrames(num(w, 1));
                break;
            case "shot":
                p.shot(new File(dir, arg(w, 1) + ".png"));
                break;
            case "text":
                // the text is the rest of the line after the field number
                p.text(num(w, 1), line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
                break;
            case "ok":
                p.ok();
                break;
            case "cancel":
                p.cancel();
                break;
            case "focus":
                p.focus(!"off".equals(arg(w, 1)));
                break;
            case "sms":
                p.smsResult("ok".equals(arg(w, 1)));
                break;
            case "intent":
                intent(p, line);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /**
     * intent <class> key=value ...: a whole number is an int extra, anything else a string; a value
     * in double quotes is always a string and may hold spaces; \n is a line break.
     */
    private static void intent(Phone p, String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (char c : (line + " ").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                sb.append(c);
            } else if (Character.isWhitespace(c) && !quoted) {
                if (sb.length() > 0)
                    words.add(sb.toString());
                sb.setLength(0);
            } else
                sb.append(c);
        }
        String cls = words.size() > 1 ? words.get(1) : "";
        if (cls.startsWith("."))
            cls = "cn.zaldelor.game.knightaspiration" + cls;
        Bundle extras = new Bundle();
        for (String kv : words.subList(Math.min(2, words.size()), words.size())) {
            int eq = kv.indexOf('=');
            if (eq < 1)
                throw new IllegalArgumentException("not key=value: " + kv);
            String k = kv.substring(0, eq), v = kv.substring(eq + 1);
            if (v.matches("-?\\d{1,9}"))
                extras.putInt(k, Integer.parseInt(v));
            else
                extras.putString(k, v.replace("\"", "").replace("\\n", "\n"));
        }
        p.startActivity(cls, extras);
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length)
            throw new IllegalArgumentException("missing argument " + i + " of " + w[0]);
        return w[i];
    }

    private static int num(String[] w, int i) {
        try {
            return Integer.parseInt(arg(w, i));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + w[i]);
        }
    }

    /** Writes to two streams. */
    private static class Tee extends OutputStream {
        private final OutputStream a, b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }

        @Override
        public void flush() throws java.io.IOException {
            a.flush();
            b.flush();
        }
    }
}
