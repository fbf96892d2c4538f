import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs each program's own main in its own JVM on the stand-in brick.
 */
public class ProgramRunTest {

    @Test
    public void ev3SkeletonPrintsItsTurnOfEightyDegreesAtTheWall() throws Exception {
        // With the default heading and the start at the centre, a 1.0 m room puts the wall 0.5 m
        // ahead.
        run("EV3Skeleton", "8\\d\\.0 \\d+\\.0 \\d+\\.0", "-Dev3.room=1.0");
    }

    @Test
    public void oldPrintsItsCorrectedRightTurn() throws Exception {
        // the compass may be a degree off the square: 291 + 90 reads 22
        run("Old", "269\\.0 22\\.0 291\\.0", "-Dev3.room=1.0", "-Dev3.heading=200");
    }

    /**
     * starts the program, presses Enter, waits for a line of its output that matches, then presses Enter again:
     * the program must end with exit code 0
     */
    private static void run(String program, String expected, String... settings) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<String>(Arrays.asList(java, "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(settings));
        command.add(program);
        // Error output joins the stream read below, so a stack trace can neither fill an unread
        // pipe nor go unseen.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // a program that never gets there is stopped
        new Timer(true).schedule(new TimerTask() {

            @Override
            public void run() {
                process.destroy();
            }
        }, 60000);

        Writer input = new OutputStreamWriter(process.getOutputStream());
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        input.write("\n");
        input.flush();
        String line = output.readLine();
        while (line != null && !line.matches(expected)) {
            line = output.readLine();
        }
        assertTrue(program + " printed no line " + expected, line != null);

        input.write("\n");
        input.flush();
        // Reading to the end stops the child from blocking on a full output pipe before it can
        // exit.
        while (output.readLine() != null) {
            // the program goes on printing until it ends
        }
        // waitFor gives false if the program is still running after 10 seconds.
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }
}
