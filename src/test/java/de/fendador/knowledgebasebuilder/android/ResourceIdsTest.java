/*
 * Checks under Robolectric that fixed numeric resource ids still point at the expected app
 * resources. If the generated resource table shifts these ids, the test fails. Strings with known
 * text are compared by value, the others by entry name, and two drawables only need to load.
 */
package de.fendador.knowledgebasebuilder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numeric resource ids that the code uses resolve to the resources the code means. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void rawIdsResolveToTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("Yes", res.getString(2131624131));
        assertEquals("No", res.getString(2131624053));
        assertEquals("OK", res.getString(2131624054));
        assertEquals("Cancel", res.getString(2131623981));
        assertEquals("Close", res.getString(2131624075));
        // For these ids only the resource entry name is compared, so the test holds whatever the
        // resource contains.
        assertEquals("title_openimage", res.getResourceEntryName(2131624067));
        assertEquals("anki_no_collection", res.getResourceEntryName(2131624012));
        assertEquals("no_folder_picker", res.getResourceEntryName(2131624079));
        assertEquals("ic_launcher", res.getResourceEntryName(2131558400));
        assertEquals("ic_file", res.getResourceEntryName(2131165281));
        assertEquals("ic_folder", res.getResourceEntryName(2131165283));
        assertNotNull(res.getDrawable(2131165278, null));
        assertNotNull(res.getDrawable(2131558400, null));
    }
}
