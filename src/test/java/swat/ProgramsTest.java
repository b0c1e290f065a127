package swat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

public class ProgramsTest
{
    @ClassRule
    public static final StandInDirectory DIRECTORY = new StandInDirectory();

    /**
     * These buffers gather everything a run printed and are never reset between runs unless a test
     * does so, as the trace test does with err.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** Runs a program's main with standard output and standard error captured. */

    private void run(Runnable main)
    {
        PrintStream stdout = System.out, stderr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        // The finally block restores the real streams even when main throws, so later output is
        // not written into the buffers.
        try { main.run(); } finally { System.setOut(stdout); System.setErr(stderr); }
    }

    /** The bind properties that the debug trace printed. */

    private String bindTrace()
    {
        // Scans the captured error text line by line and returns the first debug line that carries
        // the bind properties, failing the test when there is none.
        for ( String line : err.toString().split("\n") )
            if ( line.startsWith("[debug] swat.cwa: JNDI_PROPERTIES_FOR_BIND=") ) return line;
        throw new AssertionError("no bind properties in the trace: " + err);
    }

    @After
    public void clearSettings()
    {
        System.clearProperty(cwa.DEBUG);
        System.clearProperty(cwa.SHOW_PASSWORD);
    }

    @Test
    public void sampleGetsInWithGoodValues()
    {
        run(() -> CwaSample.main(new String[] { "-s", "ED", "-h", "localhost", "-m", "jane.doe@contoso.example", "-p", "jane-secret" }));
        assertTrue(out.toString(), out.toString().contains("return code: 0") && out.toString().contains("We're in!"));
    }

    @Test
    public void sampleTraceShowsThePasswordOnlyWhenAsked()
    {
        run(() -> CwaSample.main(new String[] { "-s", "UD", "-h", "localhost", "-m", "asmith01", "-p", "alex-secret", "-d" }));
        assertTrue(out.toString().contains("We're in!"));
        assertFalse(bindTrace().contains("alex-secret"));

        // Clearing err makes bindTrace read the second run's trace; otherwise it would find the
        // first run's line again and pass or fail on stale output.
        err.reset();
        run(() -> CwaSample.main(new String[] { "-s", "UD", "-h", "localhost", "-m", "asmith01", "-p", "alex-secret", "-d", "-w" }));
        assertTrue(bindTrace().contains("java.naming.security.credentials=alex-secret"));
    }

    @Test
    public void copyrightPrintsItsBlock()
    {
        run(() -> Copyright.main(new String[0]));
        assertTrue(out.toString(), out.toString().contains("Package: CWA v3.2 (swat)"));
    }
}
