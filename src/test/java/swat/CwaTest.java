package swat;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;

public class CwaTest
{
    @ClassRule
    public static final StandInDirectory DIRECTORY = new StandInDirectory();

    @Test
    public void authenticatesByEmail()
    {
        assertEquals(cwa.RC_SUCCESS, cwa.authenticate("localhost", "jane.doe@contoso.example", "jane-secret").getCode());
    }

    @Test
    public void sharedMailGivesMultipleEntry()
    {
        assertEquals(cwa.RC_MULTIPLE_ENTRY, cwa.authenticate("localhost", "help@contoso.example", "help-one-secret").getCode());
    }
}
